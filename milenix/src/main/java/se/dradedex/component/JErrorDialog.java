/*
 * Reports a Throwable in a dialog: an error icon beside the message, with a collapsible details
 * panel holding the stack trace in a read-only monospaced text area. The trace can be copied to
 * the system clipboard, and the OK action hides the dialog. Constructors resolve the owning window
 * and a title, store message and error, then init builds the layout and packs. Expanding or
 * collapsing the details repacks the dialog and pulls it back inside the screen.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.dradedex.milenix.Msg;
import se.dradedex.util.Platform;

public class JErrorDialog extends JSmartDialog {
    private JLabel iconLabel= new JLabel(UIManager.getIcon("OptionPane.errorIcon"));
    private String message;
    private Throwable theError;

    private JPanel contentPanel= new JPanel(new BorderLayout());
    private JPanel centerPanel= new JPanel(new RiverLayout());
    private JCollapsiblePanel errorDetailsPanel= new JCollapsiblePanel(Msg.get("skinError.detailsPanel"), new BorderLayout());

    /**
     * Filled by init with the stack trace text that the copy action reads.
     */
    private JTextArea codeArea= null;

    private Action copyToClipboardAction= new AbstractAction(Msg.get("ui.copyToClipboard")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            Clipboard clipboard= Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(codeArea.getText()), null);
        }
    };

    private Action closeAction= new AbstractAction(Msg.get("ok")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    public JErrorDialog(Component owner, Throwable theError) {
        // Uses the error's toString as message, the default title and application modality.
        this(owner, theError.toString(), null, theError, Dialog.ModalityType.APPLICATION_MODAL);
    }

    public JErrorDialog(Component owner, String message, Throwable theError) {
        this(owner, message, null, theError, Dialog.ModalityType.APPLICATION_MODAL);
    }

    public JErrorDialog(Component owner, String message, String title, Throwable theError, ModalityType mt) {
        // A null title falls back to the localized error title.
        super(windowAncestor(owner), title!=null ? title : Msg.get("ui.errorOccured"), mt);

        this.theError= theError;
        this.message= message;

        // Must run after the fields are set, since init reads theError and message.
        init();
    }

    private static Window windowAncestor(Component comp) {
        // A Window is used directly; any other component maps to its nearest window ancestor,
        // which is null if it is not inside a window.
        return comp instanceof Window ? (Window)comp : SwingUtilities.getWindowAncestor(comp);
    }

    private void init() {
        setLayout(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        
        StringWriter sw= new StringWriter();
        // The trace is printed into a string buffer; closing the writer flushes it before sw is
        // read.
        PrintWriter err= new PrintWriter(sw);

        try {
            theError.printStackTrace(err);
            err.close();

            codeArea= new JSmartTextArea(sw.toString(), 20, 120);
            codeArea.setEditable(false);
            codeArea.setLineWrap(true);
            codeArea.setWrapStyleWord(true);
            codeArea.setFont(new Font("Courier new", Font.PLAIN, 12));

            JScrollPane sp= new JScrollPane(codeArea);
            errorDetailsPanel.add(sp);

            // Resize on expand/collapse and keep the dialog within the screen
            errorDetailsPanel.addPropertyChangeListener("expanded", (evt) -> {
                pack();

                // Example: screen width 1920 and a 600 wide dialog at x 1500 gives 2100 > 1920, so
                // x becomes 1320; the same clamp applies vertically.
                Rectangle screen= getGraphicsConfiguration().getBounds();
                Rectangle bounds= getBounds();

                if (bounds.x+bounds.width>screen.width) {
                    bounds.x= screen.width-bounds.width;
                }

                if (bounds.y+bounds.height>screen.height) {
                    bounds.y= screen.height-bounds.height;
                }

                setLocation(bounds.getLocation());
            });

        } catch (Throwable t) {
            // A failure while building the details is only printed to stderr; the dialog is still
            // built with its message and icon.
            t.printStackTrace(System.err);
        }

        centerPanel.add("br", new JLabel(message));
        // The message goes on its own line, with the details panel below it filling the remaining
        // space.
        centerPanel.add("p hfill vfill", errorDetailsPanel);

        JPanel iconPanel= new JPanel();
        if (Platform.isMac()) {
            // Extra horizontal padding around the icon on macOS only.
            iconPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        }
        iconPanel.add(iconLabel);

        contentPanel.add(iconPanel, BorderLayout.LINE_START);
        contentPanel.add(centerPanel, BorderLayout.CENTER);
        add(contentPanel, BorderLayout.CENTER);

        addAction(copyToClipboardAction);
        registerActions(closeAction);

        // Sizes the dialog to its content with the details panel in its initial state.
        pack();

    }
}
