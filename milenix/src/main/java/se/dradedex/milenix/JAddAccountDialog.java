/*
 * Builds and runs the publish wizard's Add Account dialog. OK either adds a blank AccountProfile
 * to the owner's accounts step, or, in MyMileNix mode, posts the user name, password, language and
 * a confirmed flag as a form to an activation URL. It then reads the reply's result, message,
 * htmlMessage, account and requireConfirmation elements. A successful reply can show messages, ask
 * for confirmation and post again, and finally add a profile built from the account element and
 * trigger the accounts step's connect action. The owner must be a JPublishWizard, since several
 * methods cast getOwner() to it.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import us.monoid.web.RobustResty;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;

/**
 * Dialog for adding a publishing account. It can add a blank profile for an existing account, or
 * activate a MyMileNix account on the server from a user name and password. It opens in MyMileNix
 * mode because init ends by clicking that button.
 */
public class JAddAccountDialog extends JSmartDialog {
    /**
     * Tracks which radio button is active; both listeners compare against it so that clicking the
     * already active button does nothing, and okAction branches on it.
     */
    private boolean isExisting = true;
    private boolean altActivationUrl; // Use the alternative (test) activation URL
    private MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
    private JLabel tipLabel = new JLabel(Msg.get("ui.signupTipLabel"));
    private JRadioButton addExisting = new JRadioButton(Msg.get("publish.useExisting"));
    private JRadioButton addMyMileNix = new JRadioButton(Msg.get("publish.useMyMileNix"));
    /**
     * The anonymous subclass's initializer groups both buttons so only one can be selected, and
     * preselects addExisting to match isExisting; init later clicks addMyMileNix, which deselects
     * it.
     */
    private ButtonGroup addType = new ButtonGroup() {
        {
            add(addExisting);
            add(addMyMileNix);
            addExisting.setSelected(true);
        }
    };

    // MyMileNix
    ControlPanel myjalbumPanel = new ControlPanel(Msg.get("publish.myMileNixAccount"));
    JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
    JTextField userName = new JSmartTextField(16);
    JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
    JPasswordField password = new JPasswordField(16);
    JTextPane moreInfoPane = new JTextPane();

    /**
     * In existing mode OK adds a profile named by the publish.NewAccount message and closes at
     * once; in MyMileNix mode activateAccount decides, and the dialog stays open unless the server
     * returns an account.
     */
    Action okAction = new AbstractAction(Msg.get("ok")) {
        public void actionPerformed(ActionEvent e) {
            if (isExisting) {
                ((JPublishWizard) getOwner()).accountsStep.addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
                setVisible(false);
            } else {
                activateAccount();
            }
        }
    };
    Action cancelAction = new AbstractAction(Msg.get("cancel")) {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    /**
     * The flag is stored before init runs, because init reads it to add the test suffix to the
     * title.
     */
    public JAddAccountDialog(JPublishWizard parent, boolean modal, boolean altActivationUrl) throws ElementException, IOException {
        super(parent, modal);
        this.altActivationUrl = altActivationUrl;
        if (altActivationUrl) {
            System.out.println("Using alt signup URL at " + MileNixSite.getTrueInstance().getMyMileNixAltActivationUrl());
        }
        init(parent);
    }

    // Posts the form data to the given URL and handles the server's reply
    private void postPage(final URL url, final Map data) throws Throwable {
    // The post runs inside a SlowOperation: operation sends data as a form to url with RobustResty
    // and stores the reply text with setResult, which is read back through getResult below.
    SlowOperation activateOp = new SlowOperation() {
        @Override
        public void operation() throws Throwable {
            RobustResty r = new RobustResty();
            String result = r.text(url.toURI(), RobustResty.form(data)).toString();
            setResult(result);
        }

        @Override
        public void abort() {
        }

    };

        // launch shows a progress label with the accounts step's server icons; when it returns
        // false, the whole reply handling below is skipped and nothing is shown.
        boolean done = activateOp.launch(this,
                new JLabel(Msg.get("publish.communicating") + " " + "...",
                        ((JPublishWizard) getOwner()).accountsStep.serverIcon, 10),
                ((JPublishWizard) getOwner()).accountsStep.serverConnectionIcon,
                Msg.get("publish.myMileNixHosting"));

        if (done) {
            String doc = (String) activateOp.getResult();
            if (altActivationUrl) {
                System.out.println("Result from server:\n" + doc);
            }
            // A reply without a result element becomes an exception carrying the whole reply text;
            // activateAccount catches it and shows that text in an error dialog.
            String result = Elements.contentOfElement("result", doc);
            if (result == null) {
                // Troligen html-fel-sida
                throw new Exception("Script error. Please contact hosting@photohost.example:\n" + doc);
            }
            String message = Elements.contentOfElement("message", doc);
            String htmlMessage = Elements.contentOfElement("htmlMessage", doc);
            Element account = Elements.getElementByName("account", doc, false);
            String confirmationText = Elements.contentOfElement("requireConfirmation", doc);

            // Only the values ok and fail are handled; any other result value ends the call with
            // nothing shown.
            if (result.equals("ok")) {
                if (message != null) {
                    JOptionPane.showMessageDialog(this, message, Msg.get("wiz.signupOkTitle"), JOptionPane.INFORMATION_MESSAGE);
                }
                if (htmlMessage != null) {
                    JHyperTextDialog dialog = new JHyperTextDialog(this, Msg.get("publish.myMileNixHosting"), htmlMessage, -1,
                            confirmationText);
                    dialog.setVisible(true);
                    // A second post happens only when the reply asked for confirmation and the
                    // user pressed OK. The recursive call handles its own reply completely,
                    // including any account, before this call reaches its own account check.
                    if (dialog.isOkPressed() && confirmationText != null) {
                        // De bekräftade, så posta igen
                        data.put("confirmed", "true");
                        postPage(url, data);
                    }
                }
                if (account != null) {
                    // Vi har ett konto att jobba med
                    Map attributes = account.getAttributes();

                    // Lägg till kontoprofilen
                    AccountProfile newProfile = new AccountProfile((String) attributes.get("ftpServer"));
                    // The ftpServer attribute names the new profile, then BeanBinder applies the
                    // account element's attributes to the profile's properties.
                    BeanBinder.setProperties(newProfile, attributes);
                    JPublishWizard publishWizard = (JPublishWizard) getOwner();
                    publishWizard.accountsStep.addAccount(newProfile);
                    // The dialog is hidden before connectAction is invoked directly with a null
                    // event, so that action must not rely on its event argument.
                    setVisible(false);
                    // Simulerar att man vill ansluta till kontot
                    publishWizard.accountsStep.connectAction.actionPerformed(null);
                }
            } else if (result.equals("fail")) {
                if (message != null) {
                    JOptionPane.showMessageDialog(this, message, Msg.get("publish.myMileNixHosting"), JOptionPane.ERROR_MESSAGE);
                } else {
                    // With no plain message, the fail reply's htmlMessage is shown instead,
                    // without any confirmation text.
                    JHyperTextDialog dialog = new JHyperTextDialog(this, Msg.get("publish.myMileNixHosting"), htmlMessage, 0);
                    dialog.setVisible(true);
                }
            }
        }
    }


    /**
     * confirmed starts as false; postPage switches it to true only for a confirmed second post.
     * Any Throwable from building the URL, posting or handling the reply ends here as an error
     * dialog with its message, leaving the dialog open for another try.
     */
    private void activateAccount() {
        try {
            URL url = new URL(altActivationUrl ?
                MileNixSite.getTrueInstance().getMyMileNixAltActivationUrl() :
                MileNixSite.getTrueInstance().getMyMileNixActivationUrl());
            Map<String, String> data = new HashMap<String, String>();
            data.put("userName", userName.getText());
            // getPassword returns a char array, so it is turned into a String for the form map.
            data.put("password", new String(password.getPassword()));
            data.put("language", Config.getConfig().getInterpretedLanguage());
            data.put("confirmed", "false");

            postPage(url, data);
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(this, t.getMessage(), Msg.get("publish.myMileNixHosting"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void manageDisabling() {
        // OK is enabled only when the user name and the password each have at least two
        // characters. This is checked again on every key release and whenever the dialog switches
        // into MyMileNix mode.
        okAction.setEnabled(userName.getText().length() > 1 && password.getPassword().length > 1);
    }

    /**
     * Wires the mode switches, key listeners and info pane, lays out the common part, then
     * switches into MyMileNix mode.
     */
    private void init(JDialog parent) throws IOException, ElementException {
        setTitle(Msg.get("publish.addAccount"));
        if (altActivationUrl) {
            setTitle(getTitle() + " - Test");
        }

        // Initialisera
        tipLabel.setIcon(icons.tipIcon);
        // Leaving MyMileNix mode removes the credentials panel and re-enables OK unconditionally,
        // since adding a blank profile needs no input; pack shrinks the dialog to fit.
        addExisting.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isExisting)
                    return;
                isExisting = true;
                JComponent c = (JComponent) getContentPane();
                c.remove(myjalbumPanel);
                pack();
                okAction.setEnabled(true);
            }
        });
        // Entering MyMileNix mode appends the panel on a new horizontally filling row, resizes,
        // focuses the user name and reapplies the length rule to OK.
        addMyMileNix.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!isExisting)
                    return;
                isExisting = false;
                JComponent c = (JComponent) getContentPane();
                c.add("br hfill", myjalbumPanel);
                pack();
                userName.requestFocusInWindow();
                manageDisabling();
            }
        });

        // The rule is checked on key release, when the field's text already includes the typed
        // character.
        userName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                manageDisabling();
            }
        });
        password.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                manageDisabling();
            }
        });

        // The localized info text is rendered as HTML with no background and no editing, so only
        // its links respond to the user.
        moreInfoPane.setContentType("text/html");
        moreInfoPane.setOpaque(false);
        moreInfoPane.setEditable(false);
        String info = Msg.get("publish.moreInfo", MileNixSite.getTrueInstance().getMyMileNixInfoUrl());
        moreInfoPane
                .setText("<html><body><font face=\"sansserif\" size=3>" + info + "</font></body></html>");
        // Only ACTIVATED events open the link, in the system browser through BrowserLauncher; an
        // IOException is shown in a dialog instead of propagating.
        moreInfoPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    try {
                        BrowserLauncher.openURL(e.getURL().toExternalForm());
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(JAddAccountDialog.this, ex.getMessage(), Msg.get("wiz.openFailed"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        // Layout
        JComponent c = (JComponent) getContentPane();
        // RiverLayout constraint strings place each component: br starts a new line, p starts a
        // new paragraph and tab aligns at a tab stop.
        c.setLayout(new RiverLayout());

        c.add("br", tipLabel);
        c.add("p", addExisting);
        c.add("br", addMyMileNix);

        myjalbumPanel.add("br", userNameLabel);
        myjalbumPanel.add("tab", userName);
        myjalbumPanel.add("br", passwordLabel);
        myjalbumPanel.add("tab", password);
        myjalbumPanel.add("p", moreInfoPane);

        registerActions(okAction, cancelAction);

        // The dialog is packed before the click, and the click handler packs again after adding
        // the MyMileNix panel.
        pack();
        // isExisting starts true, so this click fires the listener and switches the dialog into
        // MyMileNix mode.
        addMyMileNix.doClick();
    }

}
