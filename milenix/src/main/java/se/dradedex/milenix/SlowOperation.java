/*
 * Runs a long task on its own daemon thread while a modal dialog shows a message label and offers
 * an abort action. launch builds the dialog, starts the thread, then blocks in setVisible until
 * run hides the dialog once operation returns or throws. The Throwable is then rethrown to the
 * launcher, unless the user aborted. If the label has an icon, a second daemon thread swaps it
 * with an alternate icon every half second while the operation is alive. Subclasses supply
 * operation and abort, and may pass a value back through setResult.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import se.dradedex.component.JSmartDialog;

public abstract class SlowOperation extends Thread {

    private JLabel label;
    private Icon icon, altIcon;
    private String title;
    /**
     * Cleared by run when the operation ends; the blinker loop reads it to stop.
     */
    private boolean alive = true;
    /**
     * Set by the abort action; it makes launch return false and drop any throwable.
     */
    private boolean aborted = false;
    private Object result;
    private Throwable throwable;
    protected JSmartDialog dialog;

    public SlowOperation() {
        super();
        // Daemon, so an operation that is still running does not keep the JVM from exiting.
        setDaemon(true);
    }
    /**
     * Marks the run aborted, then calls the subclass's abort. The dialog only closes once
     * operation then returns and run hides it.
     */
    protected Action abortAction = new AbstractAction(Msg.getString("abort")) {

        public void actionPerformed(ActionEvent e) {
            aborted = true;
            abort();
        }
    };

    /** Launch operation with a blank image as alternate icon */
    public boolean launch(Dialog parent, JLabel messageLabel, String title) throws Throwable {
        // Passing null lets the dialog build a blank transparent image of the icon's size, so the
        // icon blinks on and off.
        return launch(parent, messageLabel, null, title);
    }

    /** Launch operation with a blinking icon */
    public boolean launch(Dialog parent, JLabel messageLabel, Icon altIcon, String title) throws Throwable {
        label = messageLabel;
        this.altIcon = altIcon;
        this.title = title;
        dialog = new JSlowOperationDialog(parent);
        start();
        dialog.pack();
        // The dialog is modal, so this call blocks the launcher until run hides it.
        dialog.setVisible(true);
        // An aborted operation returns false even if it threw.
        if (throwable != null && !aborted) {
            throw throwable;
        }
        return !aborted;
    }

    /** Launch operation showing a message, with a blank image as alternate icon */
    public boolean launch(Frame parent, String message, String title) throws Throwable {
        return launch(parent, new JLabel(message), null, title);
    }

    /** Launch operation with a blinking icon */
    public boolean launch(Frame parent, JLabel messageLabel, Icon altIcon, String title) throws Throwable {
        label = messageLabel;
        this.altIcon = altIcon;
        this.title = title;
        dialog = new JSlowOperationDialog(parent);
        start();
        dialog.pack();
        dialog.setVisible(true);
        if (throwable != null && !aborted) {
            throw throwable;
        }
        return !aborted;
    }

    public JLabel getMessageLabel() {
        return label;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    @Override
    public void run() {
        try {
            operation();
        } catch (Throwable t) {
            throwable = t;
        }
        alive = false;
        // Runs on the operation thread after alive is cleared, so the blinker stops and the
        // launcher's modal setVisible returns.
        dialog.setVisible(false);
        dialog.dispose();
    }

    public abstract void operation() throws Throwable;

    public abstract void abort();

    private void startBlinker() {
        // Start a little thread to simulate a blinking icon
        Thread blinkerThread = new Thread("Blinker thread") {

            @Override
            public void run() {
                try {
                    while (alive) {
                        // Each cycle shows altIcon for 500 ms and then the saved icon, so the icon
                        // flashes once a second. alive is checked only between cycles.
                        sleep(500);
                        label.setIcon(altIcon);
                        sleep(500);
                        label.setIcon(icon);
                    }
                } catch (InterruptedException ex) {
                }
            }
        };
        blinkerThread.setDaemon(true);
        blinkerThread.start();
    }

    class JSlowOperationDialog extends JSmartDialog {

        public JSlowOperationDialog(Dialog d) {
            super(d, true);
            setTitle(title);
            JComponent c = (JComponent) getContentPane();
            c.setLayout(new BorderLayout());
            c.setBorder(new EmptyBorder(20, 20, 14, 20));
            c.add(label, BorderLayout.CENTER);
            registerActions(abortAction);

            // The icon the label had when the dialog was built is the one restored on each blink.
            icon = label.getIcon();
            if (icon != null) {
                if (altIcon == null) {
                    // Create a blank transparent image of the icon's size
                    BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                    altIcon = new ImageIcon(bi);
                }
                startBlinker();
            }
        }

        public JSlowOperationDialog(Frame f) {
            super(f, true);
            setTitle(title);
            JComponent c = (JComponent) getContentPane();
            c.setLayout(new BorderLayout());
            c.setBorder(new EmptyBorder(20, 20, 14, 20));
            c.add(label, BorderLayout.CENTER);
            registerActions(abortAction);

            icon = label.getIcon();
            if (icon != null) {
                if (altIcon == null) {
                    // Create a blank transparent image of the icon's size
                    BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                    altIcon = new ImageIcon(bi);
                }
                startBlinker();
            }
        }
    }
}
