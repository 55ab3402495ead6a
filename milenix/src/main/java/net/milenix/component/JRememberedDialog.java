/*
 * Builds a JDialog that hands each instance to WindowUtilities.loadBounds right after construction
 * and to WindowUtilities.saveBounds whenever it is hidden. Most constructors also choose the
 * starting graphics configuration by passing the class found by getAnnotatedWindowClass to
 * WindowUtilities.getLastScreen. The constructors that take a GraphicsConfiguration skip that
 * lookup, as do the Window-owner ones that take a title or a modality type. The lookup has to be a
 * static call inside the super arguments, because the instance does not exist yet.
 */
package net.milenix.component;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

import se.dradedex.util.WindowUtilities;

/**
 * An extension of the JDialog class that "remembers" where the user
 * last moved the dialog.
 * 
 */
public class JRememberedDialog extends JDialog {


    // Construction
    public JRememberedDialog() {
        // The cast selects the Frame overload of the JDialog constructor, since a bare null would
        // be ambiguous between the Frame, Dialog and Window owner overloads.
        super((JFrame)null, null, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        // Every constructor ends with this call after super, so loadBounds always acts on a fully
        // built dialog.
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Frame owner) {
        super(owner, null, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Frame owner, boolean modal) {
        super(owner, null, modal, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Frame owner, String title) {
        super(owner, title, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Dialog owner) {
        super(owner, null, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Dialog owner, boolean modal) {
        super(owner, null, modal, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Dialog owner, String title) {
        super(owner, title, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Window owner) {
        // MODELESS is passed explicitly so this constructor matches the non-modal default of the
        // other single-owner constructors while still doing the screen lookup.
        super(owner, null, Dialog.ModalityType.MODELESS, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Window owner, Dialog.ModalityType modalityType) {
        // This constructor and the two below it give JDialog no graphics configuration, so
        // getLastScreen is not consulted for them.
        super(owner, modalityType);
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Window owner, String title) {
        super(owner, title);
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Window owner, String title, Dialog.ModalityType modalityType) {
        super(owner, title, modalityType);
        WindowUtilities.loadBounds(this);
    }
    public JRememberedDialog(Window owner, String title, Dialog.ModalityType modalityType, GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);
        WindowUtilities.loadBounds(this);
    }

    // Public interface
    @Override
    public void setVisible(boolean visible) {
        // Bounds are saved only when hiding, and before super.setVisible, so the call sees the
        // dialog while it is still showing; showing the dialog saves nothing.
        if (!visible) {
            WindowUtilities.saveBounds(this);
        }
        super.setVisible(visible);
    }

    // Walks the call stack to find the subclass annotated with RememberedName
    // that is being constructed, as the instance can't be used while the
    // super constructor arguments are evaluated
    private static Class getAnnotatedWindowClass() {
        // The array starts at getStackTrace's own frame and runs outward to the callers, so the
        // class returned is the one whose frame is nearest the top.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) { 
            try { 
                Class<?> clazz = Class.forName(element.getClassName()); 
                // Classes outside the JRememberedDialog hierarchy are skipped, and so is the base
                // class, whose own constructor frame is always on the stack here.
                if (!JRememberedDialog.class.isAssignableFrom(clazz)) continue; 
                if (clazz == JRememberedDialog.class) continue;
                RememberedName rn = clazz.getAnnotation(RememberedName.class);
                if (rn == null) continue;
                return clazz;
            } catch (ClassNotFoundException e) { 
                // A class name that cannot be loaded is printed, and the walk goes on with the
                // next frame.
                e.printStackTrace(System.out);
            } 
        } 
        // Null is returned when no annotated subclass is on the stack, for example when
        // JRememberedDialog itself is constructed; getLastScreen then receives null.
        return null;
    } 


}
