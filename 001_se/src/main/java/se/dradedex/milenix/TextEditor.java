package se.dradedex.milenix;

import java.io.File;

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
