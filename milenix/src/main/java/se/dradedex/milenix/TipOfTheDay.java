package se.dradedex.milenix;

import javax.swing.JComponent;

import se.dradedex.component.JNotification;

/**
 * The TipOfTheDay class is used to display tips that are shown once and then
 * never again.
 * 
 * Consider using the {@link JNotification} class instead.
 * 
 * @see JNotification
 */
public class TipOfTheDay {
    /** The pending tip notifier */
    private static Thread pendingNotifier;

    /** Hide constructor */
    private TipOfTheDay() {
    }

    /**
     * Determine if a notifier is pending
     */
    public static boolean isPendingNotification() {
        return pendingNotifier != null && pendingNotifier.isAlive();
    }

    /**
     * Determine if a notifier is currently being shown
     */
    public static boolean isShowingNotification() {
        JComponent n = MileNixContext.getInstance().getFrame().albumExplorer
            .getNotification();
        // False both when no notification exists and when one exists but is hidden.
        return n != null && n.isVisible();
    }

    /**
     * If a notifier is pending, interrupt it.
     */
    public static void interruptPendingNotification() {
        // Interrupting during the sleep ends the thread without showing anything.
        if (pendingNotifier != null && pendingNotifier.isAlive()) {
            pendingNotifier.interrupt();
        }
    }
    
    /**
     * Show a notification in the background
     */
    public static void showInBackground(final JNotification n) {
        if (!Config.getConfig().isShowTipOfTheDay()) {
            return;
        }
        
        // We need to remove any pending tips, since after this one,
        // we don't know what the state will be
        interruptPendingNotification();

        // The 1.5 second delay is the window in which a later call can cancel this tip by
        // interrupting the sleep. The field is replaced without waiting for the old thread.
        pendingNotifier = new Thread("TipOfTheDay thread") {
            @Override
            public void run() {
                try {
                    sleep(1500L);
                    // Only the sleep is interruptible, so an interrupt that arrives after it no
                    // longer stops the notification.
                    MileNixContext.getInstance().getFrame().showNotification(n);
                } catch (InterruptedException ex) {
                    // just leave
                }
            }
        };
        pendingNotifier.start();
    }

    /**
     * Show a tip, if it has not been shown before, and let the tip expire
     * after 6 seconds.
     * 
     * @param message
     *            the tip text
     */
    public static void showInBackground(String message) {
        if (!Config.getConfig().isShowTipOfTheDay()) {
            return;
        }

        // The default lifetime is 6 seconds.
        showInBackground(message, 6);
    }

    /**
     * Show a tip, if it has not been shown before, and let the tip expire
     * after <code>seconds</code> seconds.
     * 
     * @param message
     *            the tip text
     * @param seconds
     *            the expiration time
     */
    public static void showInBackground(String message, int seconds) {
        if (!Config.getConfig().isShowTipOfTheDay()) {
            return;
        }

        JNotification n = new JNotification(message, JNotification.Type.TIP);
        n.setPriority(JNotification.Priority.HIGH);

        // A tip already shown once is skipped; setRememberShown marks this one so it is not shown
        // again.
        if (!n.isShownBefore()) {
            n.setRememberShown(true);
            n.setExpiration(seconds);
            showInBackground(n);
        }
    }
}
