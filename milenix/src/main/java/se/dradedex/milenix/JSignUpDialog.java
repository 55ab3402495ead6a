/*
 * Collects the user's name, user name, password, email, newsletter choice and acceptance of the
 * terms in a modal form, and registers the account with the site. A SwingWorker posts the form in
 * the background and then parses the XML reply on the event thread. The sign-up button can only be
 * used while the terms box is checked. An "ok" result sets signupOk, may show an HTML message and
 * hides the dialog. Otherwise each error is marked on its field through the ErrorReporter, or a
 * general message is shown in an error dialog. Callers read isSignupOk after the modal
 * setVisible(true) returns.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import us.monoid.web.RobustResty;
import us.monoid.web.XMLResource;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.errorreporting.ErrorReporter;
import se.dradedex.component.errorreporting.Failable;
import se.dradedex.util.Debug;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;

public class JSignUpDialog extends JSmartDialog
{    
    JLabel logo = new JLabel(Icons.get("share-milenix", 64));
    
    JLabel nameLabel = new JLabel(Msg.get("ui.fullName"));
    @Failable("name") JTextField name = new JTextField(12);
    
    JLabel usernameLabel = new JLabel(Msg.get("ui.userName"));
    @Failable("userName") JTextField userName = new JTextField(12);
    
    JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
    @Failable("password") JPasswordField password = new JPasswordField(12);
    
    JLabel emailLabel = new JLabel(Msg.get("ui.email"));
    @Failable("email") JTextField email = new JTextField(15);
    
    /**
     * Starts unchecked; unchecking it later asks the user to confirm.
     */
    JCheckBox newsletter = new JCheckBox(Msg.get("ui.newsletter"), false);
    JCheckBox terms = new JCheckBox();
    JLinkLabel termsLabel =  
            new JLinkLabel(
                    MileNixSite.getInstance().getTermsURL(),
                    Msg.get("ui.termsAndConditions"));
        
    /**
     * Wrapped around the lowercased user name to build the posted hash value.
     */
    private static final String SALT = "SIGNUP_SALT_PLACEHOLDER";
            
    ErrorReporter errorReporter = new ErrorReporter(this);
    
    /**
     * Reset each time the dialog is shown and set true only on an "ok" reply.
     */
    private boolean signupOk = false;

    public JSignUpDialog(Window parent) throws HeadlessException
    {
        // Application-modal, so setVisible(true) blocks the caller until the dialog is hidden.
        super(parent, Msg.get("ui.signUpTitle"), Dialog.ModalityType.APPLICATION_MODAL);
        init();
    }
    
    public boolean isSignupOk()
    {
        return signupOk;
    }

    private void init()
    {
        setResizable(false);
        
        nameLabel.setLabelFor(name);
        usernameLabel.setLabelFor(userName);
        passwordLabel.setLabelFor(password);
        emailLabel.setLabelFor(email);
        
        JPanel logoPanel = new JPanel();
        logoPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 0, 8));
        logoPanel.add(logo);
        
        add(logoPanel, "West");
        
        // Keeps the sign-up action's enabled state equal to the terms checkbox whenever it
        // changes.
        new StateMonitor()
        {
            @Override
            public void onChange()
            {
                signUpAction.setEnabled(terms.isSelected());
            }
        }.add(terms).done();
        
        newsletter.addActionListener(e ->
        {
            // Only unchecking asks for confirmation. Any answer but Yes, including closing the
            // prompt, checks the box again.
            if (!newsletter.isSelected())
            {
                int answer = JOptionPane.showConfirmDialog(
                        this, 
                        new JLabel("<html>" + Msg.get("ui.newsletterInfo") + "</html>"), 
                        "", // Title
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);      
                
                if (answer != JOptionPane.YES_OPTION)
                {
                    newsletter.setSelected(true);
                }
            }
        });
        
        // Prefills the user name and email from the current account status if one exists; a
        // missing key gives an empty string.
        if (userName.getText().length()==0)
        {
            AccountManager.AccountStatus accountStatus = SignInManager.getInstance().getAccountStatus();
            if (accountStatus != null)
            {
                userName.setText(accountStatus.get("username", ""));
                email.setText(accountStatus.get("email", ""));
            }
        }
        
        ControlPanel form = new ControlPanel();
        
        form.add("p",nameLabel);
        form.add("tab", name);
        
        form.add("br", usernameLabel);
        form.add("tab", userName);
        
        form.add("br",passwordLabel);
        form.add("tab", password);
        
        form.add("br",emailLabel);
        form.add("tab", email);
        
        // An empty label on its own line adds a blank row between the email field and the
        // checkboxes.
        form.add("br", new JLabel(""));
        
        form.add("br", newsletter);
        
        JPanel termsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        termsPanel.add(terms);
        termsPanel.add(termsLabel);
        form.add("br", termsPanel);
        
        add(form, "East");
        
        registerActions(signUpAction, cancelAction);
        
        pack();
    }
    
    @Override
    public void setVisible(boolean flag)
    {
        // This runs before super.setVisible because, for a modal dialog, that call does not return
        // until the dialog is hidden. That way a success from an earlier showing is cleared, and
        // the name field asks for focus before the dialog appears.
        if (flag)
        {
            signupOk = false;
            name.requestFocusInWindow();
        }
        super.setVisible(flag);
    }

    private Action cancelAction =
    new AbstractAction(Msg.get("cancel"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Clears error marks so the next showing starts without them.
            errorReporter.resetAll();
            setVisible(false);
        }
    };
    
    private Action signUpAction =
    new AbstractAction(Msg.get("ui.signUp"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Old error marks are cleared before each attempt, so only the new reply's errors are
            // shown.
            errorReporter.resetAll();                              
            
            signUpAction.setEnabled(false);
            // enabled here is this action's own field, which the previous line just set to false,
            // so cancel is also disabled until done() runs.
            cancelAction.setEnabled(enabled);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The post runs off the event thread; done() runs back on it to update the components.
            new SwingWorker<XMLResource, Object>()
            {
                @Override
                protected XMLResource doInBackground() throws Exception
                {
                    RobustResty resty = new RobustResty();
                 // Post form
                    Map<String, String> data = new HashMap<>();
                    data.put("userName", userName.getText());
                    data.put("password", new String(password.getPassword()));
                    data.put("name", name.getText());
                    data.put("email", email.getText());
                    // Sent as the string "true" or "false".
                    data.put("newsletter", "" + newsletter.isSelected());
                    // The hash uses the lowercased name. "Ann" and "ann" both give md5(SALT +
                    // "ann" + SALT).
                    data.put("hash", DigestUtil.md5(SALT + userName.getText().toLowerCase() + SALT));
                    data.put("lang", Config.getConfig().getInterpretedLanguage());
                    data.put("test", "false");
                    
                    try
                    {
                        // Optional file in the program's system folder. Its entries are added
                        // after all others, so a key such as "test" in it replaces the value set
                        // above. If the file cannot be read, the error is printed and the post
                        // goes ahead without the extras.
                        File signupFile = new File(Config.getConfig().progDir, "system/signup.properties");
                        if (signupFile.exists())
                        {
                            Map<String, String> extra = (Map) IO.readPropertyFile(signupFile);
                            data.putAll(extra);
                        }
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace(System.err);
                    }
                    
                    // Keep the password out of the log
                    Map<String, String> loggedData = new HashMap<>(data);
                    // Only the copy is masked; data still carries the real password for the post.
                    loggedData.put("password", "***");
                    System.out.println("Data to post: " + loggedData);
                    
                    // Any failure here reaches done() as an ExecutionException from get().
                    return resty.xml(
                        MileNixSite.getInstance().getSignUpAPIUrl(),
                        RobustResty.form(data));
                }

                @Override
                protected void done()
                {
                    // Controls and cursor are restored before parsing, whatever the outcome.
                    signUpAction.setEnabled(true);
                    cancelAction.setEnabled(true);
                    setCursor(Cursor.getDefaultCursor());
                    
                    // Parse reply (XML)
                    try
                    {
                        // Rethrows a background failure wrapped in an ExecutionException, which
                        // the outer catch shows in an error dialog.
                        XMLResource xmlRes = get();

                        try
                        {
                            String result = xmlRes.get("/reply/result", String.class);
                                
                            // Found anywhere in the reply, not only directly under reply.
                            String htmlMessage = xmlRes.get("//htmlMessage", String.class);
                            
                            // Compared in lowercase, so "OK" also counts as success.
                            if ("ok".equals(result.toLowerCase()))
                            {
                                signupOk = true;
                                Tracer.getInstance().trace("signup", "userName:" + userName.getText());
                                
                                if (htmlMessage != null && htmlMessage.length() > 0)
                                {
                                    JHyperTextDialog dialog = 
                                        new JHyperTextDialog(
                                            JSignUpDialog.this, 
                                            Msg.get("ui.signUpTitle"),
                                            htmlMessage,
                                            JOptionPane.INFORMATION_MESSAGE);
                                    dialog.setVisible(true);
                                }
                                
                                // Hiding the dialog lets the caller's modal setVisible(true)
                                // return, with signupOk now true.
                                setVisible(false);
                            }
                            else
                            {
                                // Holds the component of the first error whose field name
                                // errorReporter can map, so focus lands there.
                                Component failable = null;
                                
                                // Fill in error messages
                                NodeList nl = xmlRes.get("//errors/error", NodeList.class);
                                
                                // Evaluates the attribute paths relative to each error node.
                                XPath xpath = XPathFactory.newInstance().newXPath();
                                
                                for (int i = 0; i < nl.getLength(); i++)
                                {
                                    Node n = nl.item(i);
                                    
                                    // With XPathConstants.STRING, a missing attribute evaluates to
                                    // an empty string.
                                    String field = (String)xpath.evaluate("@field", n, XPathConstants.STRING);
                                    String message = (String)xpath.evaluate("@message", n, XPathConstants.STRING);
                                    
                                    errorReporter.putFailed(field, message);
                                    // If the first error names an unknown field, the lookup
                                    // returns null, so later errors are tried until one maps.
                                    if (failable == null)
                                    {
                                        failable = errorReporter.getFailable(field);
                                    }
                                }
                                if (failable != null)
                                {
                                    failable.requestFocusInWindow();
                                }
                                
                                // Some other error occurred
                                if (htmlMessage != null && nl.getLength()==0)
                                {
                                    throw new ExecutionException(new Exception(htmlMessage));
                                }
                            }
                        }
                        catch (ExecutionException executionEx)
                        {
                            // Rethrown unchanged so it reaches the outer handler. Other parsing
                            // exceptions are wrapped in RuntimeException, which no handler here
                            // catches.
                            throw executionEx;
                        }
                        catch (Exception ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        // Do nothing
                    }
                    catch (ExecutionException ex)
                    {
                        // getCause gives either the background exception or the Exception that
                        // carries the server's HTML message.
                        Debug.showErrorDialog(JSignUpDialog.this, ex.getCause());
                    }
                }
            }.execute();
        
        }
    };
}
