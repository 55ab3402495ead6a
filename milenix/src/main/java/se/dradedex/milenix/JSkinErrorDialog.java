/*
 * Shows a non-modal dialog for an error raised while a skin is in use, offering ways to deal with
 * it next to the stack trace. init writes a header line with the program version, the skin name
 * and the installed skin version, then puts the trace in a read-only area inside a collapsible
 * details panel. The choices follow. If the repository has a newer skin version, an update is
 * offered; otherwise a report button points to the skin's support forum, home page or the site's
 * default bug-report address. An edit button appears when the error carries a file location, and
 * trying another skin is always suggested. The actions share codeArea and supportUrl, which init
 * fills in.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.ContextualException;
import se.dradedex.util.Debug;
import se.dradedex.util.VersionNumber;

/**
 * Dialog that appears when a skin error occurs. Differs from a traditional error dialog
 * in that the user may choose options to remedy the situation.
 *
 */
public class JSkinErrorDialog extends JSmartDialog
{
    /**
     * Supplies the engine, from which the skin name and skin properties are read.
     */
    private MileNixContext context;
    JLabel sadFrog = new JLabel(Icons.getIcon("decorations.dorconfused"));
    Throwable theError;
    
    JPanel contentPanel = new JPanel(new BorderLayout());
    JPanel centerPanel = new JPanel(new RiverLayout());
    
    JLabel introLabel;
    
    JLabel whatToDoLabel = new JLabel(Msg.get("skinError.whatToDo"));
    JCollapsiblePanel errorDetailsPanel = new JCollapsiblePanel(Msg.get("skinError.detailsPanel"), new BorderLayout());
    
    /**
     * Stays null until addStackTrace runs; init's catch checks it so the trace is added only once.
     */
    JTextArea codeArea = null;
    
   
    
    Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Copies the whole details text, including the header line with the versions.
            clipboard.setContents(new StringSelection(codeArea.getText()), null);
        }
    };    
        
    Action closeAction = new AbstractAction(Msg.get("close"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            JSkinErrorDialog.this.setVisible(false);
        }
    };
    
    Action updateSkinAction = new AbstractAction(Msg.get("skinError.updateSkin1"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The dialog is closed first, then the same skin is installed again from the site's
            // download URL for its name.
            closeAction.actionPerformed(null);
            String skinName = context.getEngine().getSkin();
            SkinManager sm = new SkinManager();
            try
            {
                sm.installSkin(skinName, new URL(MileNixSite.getInstance().getSkinDownloadUrl(skinName)), null);
            }
            catch (MalformedURLException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    };
    
    /**
     * Set in init only when no update choice is offered.
     */
    String supportUrl = null;
    
    Action reportErrorAction = new AbstractAction(Msg.get("skinError.report1"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // The trace is put on the clipboard and the user is told before the browser opens,
                // so it can be pasted into the report.
                copyToClipboardAction.actionPerformed(null);
                JOptionPane.showMessageDialog(JSkinErrorDialog.this, Msg.get("skinError.reportInfo"), Msg.get("skinError.report1"), JOptionPane.INFORMATION_MESSAGE);
                BrowserLauncher.openURL(supportUrl);
            }
            catch (IOException ex)
            {
                Debug.showFriendlyErrorDialog(JSkinErrorDialog.this, ex);
            }
        }
    };
    
    Action editSkinAction = new AbstractAction(Msg.get("ui.editToolTip"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Acts only when the error carries a non-null file; otherwise the button does nothing.
            if (theError instanceof ContextualException)
            {
                ContextualException ex = (ContextualException)theError;
                File f = ex.getFile();
                
                if (f != null)
                {                
                    closeAction.actionPerformed(e);
                    
                    // Deferred so the editor opens after the dialog has been hidden, at the
                    // error's line and column with its message.
                    SwingUtilities.invokeLater(() -> TextEditor.openDocument(
                                f,
                                ex.getLineNumber(), ex.getColumnNumber(),
                                ex.getMessage()));
                }
            }
        }
    };    
        
    
    public JSkinErrorDialog(JDialog owner, MileNixContext context, Throwable theError)
    {
        // Non-modal; the two constructors differ only in the owner window.
        super(owner, Msg.get("ui.unexpectedErrorOccured"), false);
        this.context = context;
        this.theError = theError;
        init();
    }
    
    public JSkinErrorDialog(MileNixContext context, Throwable theError)
    {
        super(context.getFrame(), Msg.get("ui.unexpectedErrorOccured"), false);
        this.context = context;
        this.theError = theError;
        init();
    }
    
    
    
    private void init()
    {
        setLayout(new BorderLayout());
        
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        
        
        
        introLabel = new JLabel(Msg.get("skinErrror.intro", context.getEngine().getSkin()));
        introLabel.setFont(introLabel.getFont().deriveFont(Font.BOLD));
        StringWriter sw = new StringWriter();
        PrintWriter err = new PrintWriter(sw);
        
        String skinName = context.getEngine().getSkin();
        // Header line, for example "Stack trace for mileNix <version> using skin Foo". If the skin
        // has a version "2.1", " 2.1" follows, and addStackTrace then adds the colon and the
        // trace.
        err.print("Stack trace for mileNix " + AlbumBean.getInternalVersion() + " using skin " + skinName);
        
        try
        {
            // Everything that reads skin properties is inside the try. Any Throwable skips the
            // remaining choices, and the catch still adds the trace under the header written so
            // far.
            SkinProperties skinProps = context.getEngine().getSkinProperties();
            VersionNumber installedSkinVersion = null;
            
            String iv = skinProps.getProperty("version");
            if (iv != null)
            {
                installedSkinVersion = new VersionNumber(iv);
                err.print(" " + iv);
            }
            addStackTrace(sw, err);
            
            // Repacks when the details panel expands or collapses, so the dialog grows or shrinks
            // with it.
            errorDetailsPanel.addPropertyChangeListener("expanded", evt ->
                    {
                        pack();
                    });
                   
          
            
            centerPanel.add("p", introLabel);
            
            centerPanel.add("p", whatToDoLabel);
            
            // Counts the remedies offered; it decides whether the report choice and the "or" line
            // appear.
            int choiceCount = 0;
            if (installedSkinVersion != null)
            {
                try
                {
                    SkinProperties.RepositoryProperties repProps = skinProps.getRepositoryProperties();
                    
                    // A positive compareTo means the repository holds a newer version. With 2.1
                    // installed and 2.2 current, the update is offered. If the repository cannot
                    // be read, the error is printed and no update is offered.
                    if (repProps.getCurrentVersion().compareTo(installedSkinVersion) > 0)
                    {
                        centerPanel.add("br", new JLabel("\u2022"));
                        centerPanel.add(new JButton(updateSkinAction));
                        centerPanel.add(new JLabel(Msg.get("skinError.updateSkin2", repProps.getCurrentVersion(), repProps.getFormattedLastUpdated())));
                        choiceCount++;
                    }
                }
                catch (IOException ex)
                {
                    System.err.println(ex);
                }
                
            }
            
            // The report choice appears only when no update was offered.
            if (choiceCount == 0)
            {
                // Tries supportForum, then homePage, then the site's default bug-report URL.
                supportUrl = skinProps.getProperty("supportForum", skinProps.getProperty("homePage", MileNixSite.getInstance().getSkinBugReportUrl()));
                if (supportUrl != null)
                {
                    centerPanel.add("br", new JLabel("\u2022"));
                    centerPanel.add(new JButton(reportErrorAction));
                    centerPanel.add(new JLabel(Msg.get("skinError.report2")));                        
                    choiceCount++;
                }
            }
            
            if (theError instanceof ContextualException)
            {
                // Added with no constraint, so the button follows the last component on the
                // current row.
                centerPanel.add(new JButton(editSkinAction));
            }
                       
            // "or" appears only if at least one remedy is listed before the suggestion to try
            // another skin.
            if (choiceCount > 0)
            {
                centerPanel.add("br", new JLabel(Msg.get("skinError.or")));
            }
            
            centerPanel.add("br", new JLabel("\u2022"));
            centerPanel.add(new JLabel(Msg.get("skinError.tryAnotherSkin")));
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.err);
            // Adds the trace only if the failure happened before addStackTrace ran in the try.
            if (codeArea == null)
            {
                addStackTrace(sw, err);
            }
        }
         
        
        // The details panel goes last and fills the remaining space.
        centerPanel.add("p hfill vfill", errorDetailsPanel);
        
        JPanel frogPanel = new JPanel();
        frogPanel.add(sadFrog);
        
        // Places the image on the leading side of the content.
        contentPanel.add(frogPanel, BorderLayout.BEFORE_LINE_BEGINS);
        
        contentPanel.add(centerPanel, BorderLayout.CENTER);
        
        add(contentPanel, BorderLayout.CENTER);
        
        
        
        registerActions(copyToClipboardAction, closeAction);
        
        pack();
    }
    
    /**
     * Ends the header line with the stack trace and shows the text in the details panel.
     */
    private void addStackTrace(StringWriter sw, PrintWriter err)
    {
        // println after ":\n" leaves one blank line between the header and the trace.
        err.println(":\n");
        theError.printStackTrace(err);
        // Closing the writer means this method can only fill the text once; the codeArea
        // assignment below records that it has run.
        err.close();
        // Sized at 20 rows and 54 columns, read-only, and wrapped at word boundaries.
        codeArea = new JSmartTextArea(sw.toString(), 20, 54);
        codeArea.setEditable(false);
        codeArea.setLineWrap(true);
        codeArea.setWrapStyleWord(true);
        codeArea.setFont(new Font("Courier new", Font.PLAIN, 12));
        errorDetailsPanel.add(new JScrollPane(codeArea));
    }
    
    
}
