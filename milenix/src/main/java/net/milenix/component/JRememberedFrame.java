package net.milenix.component;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.JFrame;

import se.dradedex.milenix.Config;
import se.dradedex.util.WindowUtilities;

/**
 * An extension of the JFrame class that "remembers" where the user
 * last moved the frame.
 * 
 */
public class JRememberedFrame extends JFrame {


    // Construction
    public JRememberedFrame() throws HeadlessException {
        super(WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    /**
     * Constructors taking a GraphicsConfiguration skip the last-screen lookup but still load the
     * saved bounds.
     */
    public JRememberedFrame(GraphicsConfiguration gc) {
        super(gc);
        WindowUtilities.loadBounds(this);
    }
    
    public JRememberedFrame(String title) throws HeadlessException {
        super(title, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }
    
    public JRememberedFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
        WindowUtilities.loadBounds(this);
    }
    

    // Static init
    static {
        // Registered once, when this class is initialized. At JVM exit it saves the bounds of
        // every open window, including plain dialogs and frames. It does this only if the config
        // enables remembering bounds, and it runs on the shutdown thread.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (Config.getConfig().isRememberWindowBounds()) {
                onExit();
            }
        }));
    }

    // Public interface
    @Override
    public void setVisible(boolean visible) {
        // Only calls through setVisible(false) save bounds. They are saved before the frame is
        // hidden.
        if (!visible) {
            WindowUtilities.saveBounds(this);
        }
        super.setVisible(visible);
    }
    
    // Walks the call stack to find the subclass annotated with RememberedName
    // that is being constructed, as the instance can't be used while the
    // super constructor arguments are evaluated
    private static Class getAnnotatedWindowClass() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) { 
            try { 
                Class<?> clazz = Class.forName(element.getClassName()); 
                if (!JRememberedFrame.class.isAssignableFrom(clazz)) continue; 
                if (clazz == JRememberedFrame.class) continue;
                RememberedName rn = clazz.getAnnotation(RememberedName.class);
                if (rn == null) continue;
                return clazz;
            } catch (ClassNotFoundException e) { 
                e.printStackTrace(System.out);
            } 
        } 
        return null;
    }

    /**
     * Window.getWindows() returns every window of the application, including hidden ones.
     */
    public static void onExit() {
        for (Window win : Window.getWindows()) {
            WindowUtilities.saveBounds(win);
        }
    }

}
