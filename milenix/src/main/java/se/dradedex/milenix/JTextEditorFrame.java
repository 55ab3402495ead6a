/*
 * A small editor window that loads a text file into a syntax-highlighting area and saves it back
 * via a toolbar button or the menu shortcut plus S. It can also start an empty document and return
 * its text component to the caller. openDocument and newDocument share one text area and the file
 * field, so whichever ran last decides what saving writes.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.fife.ui.rtextarea.RTextScrollPane;

import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * The text editor that the program installs in TextEditor: it opens web pages of an album and
 * the skin templates that fail, and saves them back.
 */
public class JTextEditorFrame extends JFrame implements TextEditor.Editor {
    private JSmartSyntaxTextArea text = new JSmartSyntaxTextArea(30, 80);
    /**
     * The file being edited, or null for a new document.
     */
    private File file;

    /**
     * Writes the whole text to the current file and shows any error over this window instead of
     * throwing it.
     */
    Action saveAction = new AbstractAction(Msg.get("ui.save")) {
        public void actionPerformed(ActionEvent e) {
            try {
                IO.writeTextFile(text.getText(), file);
            } catch (IOException ex) {
                Debug.showErrorDialog(JTextEditorFrame.this, ex);
            }
        }
    };

    public JTextEditorFrame() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new JButton(saveAction));
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(new RTextScrollPane(text), BorderLayout.CENTER);
        // The platform menu key (Ctrl or Command) bound at root-pane level fires anywhere in this
        // frame, running the same action as the button, including its disabled state.
        KeyStroke ctrlS = KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlS, "save");
        getRootPane().getActionMap().put("save", saveAction);
        pack();
        setLocationRelativeTo(MileNix.mainFrame);
    }

    public void openDocument(File f) {
        try {
            // Reading comes first, so a failed read leaves the previous text, file and title
            // unchanged.
            text.setText(IO.readTextFile(f));
            text.setCaretPosition(0);
            file = f;
            saveAction.setEnabled(true);
            setTitle(f.getPath());
            setVisible(true);
            toFront();
        } catch (IOException ex) {
            Debug.showErrorDialog(MileNix.mainFrame, ex);
        }
    }

    public JTextComponent newDocument() {
        text.setText("");
        file = null;
        // With no file there is nowhere to save, so saving stays off until openDocument sets one.
        saveAction.setEnabled(false);
        setTitle("");
        setVisible(true);
        return text;
    }

    public JTextComponent getCurrentEditorComponent() {
        return text;
    }
}
