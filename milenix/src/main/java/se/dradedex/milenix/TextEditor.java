package se.dradedex.milenix;

import java.io.File;

import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * This class provides access to the installed text editor.
 */
public class TextEditor {

    /**
     * The true text editor has to implement this interface in order to be used.
     */
    public static interface Editor {
        public void openDocument(File f);

        public JTextComponent newDocument();

        public JTextComponent getCurrentEditorComponent();
    }

    /**
     * Reference to the installed editor implementation.
     */
    private static Editor theEditor;

    /**
     * Utility constructor to avoid instantiation.
     */
    private TextEditor() {

    }

    /**
     * Returns false, without opening anything, when no editor is installed.
     */
    public static boolean openDocument(File f) {
        if (theEditor != null) {
            theEditor.openDocument(f);
            return true;
        }
        return false;
    }

    /**
     * Opens the document and puts the caret at the given line and column (both counted from
     * 1). Returns false, without opening anything, when no editor is installed.
     */
    public static boolean openDocument(File f, int line, int column, String message) {
        if (!openDocument(f)) {
            return false;
        }
        JTextComponent tc = getCurrentEditorComponent();
        if (tc != null && line > 0) {
            Element root = tc.getDocument().getDefaultRootElement();
            Element row = root.getElement(Math.min(line, root.getElementCount()) - 1);
            tc.setCaretPosition(Math.min(row.getStartOffset() + Math.max(column - 1, 0), row.getEndOffset() - 1));
        }
        return true;
    }

    /**
     * Returns null when no editor is installed.
     */
    public static JTextComponent getCurrentEditorComponent() {
        if (theEditor != null) {
            return theEditor.getCurrentEditorComponent();
        } else {
            return null;
        }
    }

    /**
     * Returns null when no editor is installed.
     */
    public static JTextComponent newDocument() {
        if (theEditor != null) {
            return theEditor.newDocument();
        }
        return null;
    }

    /**
     * Check if any editor is installed.
     * 
     * @return <code>true</code> if installed, <code>false</code> otherwise.
     */
    public static boolean isInstalled() {
        return theEditor != null;
    }

    /**
     * Let the true editor implementation register itself. From this moment the
     * editor is available through this class.
     * 
     * @param editor
     *            the real editor that should be available
     */
    public static void install(Editor editor) {
        theEditor = editor;
    }

}
