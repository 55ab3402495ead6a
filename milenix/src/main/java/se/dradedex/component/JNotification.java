package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.JHtmlBox;

/**
 * A notification panel with an optional icon and a close button that can be
 * shown and hidden with a vertical roll animation.
 * <p>
 * The content is painted shifted down by a vertical offset, which the
 * animation helper methods change step by step.
 * <p>
 * Notifications can remember when they were last shown or dismissed,
 * also across jvm sessions.
 */
public class JNotification extends JPanel {
    /**
     * Preset look: background color, whether it is drawn as a gradient, and an icon. PLAIN has no
     * icon, so setType removes any icon already shown.
     */
    public static enum Type {

        MILENIX(new Color(100, 230, 100), true, Icons.getIcon("large.frog")),
        SKIN(new Color(228, 183, 105), false, Icons.getIcon("large.skin")),
        TIP(new Color(255, 255, 205), false, Icons.getIcon("big.lightbulb")),
        PLAIN(Color.orange, false, null),
        INFO(new Color(205, 225, 250), false, null),
        WARNING(new Color(255, 220, 130), false, Icons.getIcon("warning")),
        ERROR(new Color(250, 165, 150), false, Icons.getIcon("warning"));

        public final Color color;
        public final boolean gradientBackground;
        public final Icon icon;

        private Type(Color color, boolean gradientBackground, Icon icon){
            this.color = color;
            this.gradientBackground = gradientBackground;
            this.icon = icon;
        }
    };

    public static enum Priority {

        HIGH, NORMAL, LOW
    };
    private JComponent content = new JPanel();
    private JLabel iconLabel = null;
    protected JPlainButton abortButton = new JPlainButton(Icons.getIcon("tiny.close"), Icons.getIcon("tiny.close1"));
    /**
     * Downward shift of the painted content. 0 shows it fully; the panel height moves it out of
     * view below.
     */
    private int yOffset = 0;
    private int expiration = 0;
    private Priority priority = Priority.NORMAL;
    private boolean backgroundGradient = false;

    private Preferences prefs;
    /**
     * Preference child nodes holding one timestamp per notification, keyed by the content's
     * hashCode.
     */
    private static final String LAST_DISMISSED_KEY = "lastDismissedNotification";
    private static final String LAST_SHOWN_KEY = "lastShownNotification";
    
    private boolean rememberDismissed = false;
    private boolean rememberShown = false;

    private boolean dismissed = false;
    private boolean shownInPopup = false;


    /**
     * Constructs a new notification window with content from the provided
     * JComponent.
     *
     * @param content a JComponent to provide content to the notification
     */
    public JNotification(JComponent content) {
        super(new BorderLayout());
        init(content);
    }

    /**
     * Constructs a new notification window with content from the provided
     * JComponent, with a custom color, icon etc.
     *
     * @param content a JComponent to provide content to the notification
     */
    public JNotification(JComponent content, Type type) {
        super(new BorderLayout());
        init(content);
        setType(type);
    }

    /**
     * Constructs a new notification window with HTML formatted text.
     */
    public JNotification(String htmlText) {
        super(new BorderLayout());
        init(new JHtmlBox(htmlText));
    }

    /**
     * Constructs a new notification window with HTML formatted text and a custom color etc.
     */
    public JNotification(String htmlText, Type type) {
        super(new BorderLayout());
        init(new JHtmlBox(htmlText));
        setType(type);
    }

    /**
     * Constructs a new empty notification window.
     */
    public JNotification() {
        super(new BorderLayout());
        init(new JPanel());
    }
    
    /**
     * Removes the node under JNotification's own package. Instances use their runtime class's
     * package (see getPreferences), so the two match only when those packages are the same.
     */
    public static void forgetAllDismissed() throws BackingStoreException {
        Preferences node = Preferences.userNodeForPackage(JNotification.class).node(LAST_DISMISSED_KEY);
        node.removeNode();
    }
    
    public static void forgetAllShown() throws BackingStoreException {
        Preferences node = Preferences.userNodeForPackage(JNotification.class).node(LAST_SHOWN_KEY);
        node.removeNode();
    }

    public void setType(Type type) {
        // Overrides the default background set in init, and replaces or removes the icon.
        setBackground(type.color);
        setBackgroundGradient(type.gradientBackground);
        setIcon(type.icon);
    }

    /**
     * @return the expiration time in seconds. 0 means that the notification
     * lives until it's dismissed.
     */
    public int getExpiration() {
        return expiration;
    }

    /**
     * Sets the display duration of this notification window. 0 seconds results
     * in the notification being alive until it's dismissed.
     *
     * @param secs Display duration in seconds
     */
    public void setExpiration(int secs) {
        this.expiration = secs;
    }

    /**
     * Retrieves the priority of this notification window.
     */
    public Priority getPriority() {
        return priority;
    }

    /**
     * Sets the priority of this notification.
     *
     * @param priority the priority of the notification
     */
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * @return true if the background color is applied with a gradient (non flat).
     */
    public boolean isBackgroundGradient() {
        return backgroundGradient;
    }

    /**
     * Specifies whether the background color of this notification should be a
     * gradient (non flat).
     *
     * @param gradientBackground true makes the background non flat.
     */
    public void setBackgroundGradient(boolean gradientBackground) {
        this.backgroundGradient = gradientBackground;
    }

    /**
     * @return true, if the notifications knows it was dismissed before, even if it was in another jvm session.
     */
    public boolean isRememberDismissed() {
        return rememberDismissed;
    }

    public void setRememberDismissed(boolean rememberDismissed) {
        this.rememberDismissed = rememberDismissed;
    }
    
    /**
     * @return true, if the notifications knows it was shown before, even if it was in another jvm session.
     */
    public boolean isRememberShown() {
        return rememberShown;
    }

    public void setRememberShown(boolean rememberShown) {
        this.rememberShown = rememberShown;
    }
    
    public long getLastShown() {
        Preferences p = getPreferences().node(LAST_SHOWN_KEY);
        // 0 means no time was ever recorded.
        return p.getLong(String.valueOf(content.hashCode()), 0);
    }
    
    public boolean isShownBefore() {
        return getLastShown() > 0;
    }
    
    public boolean isDismissedBefore() {
        return getLastDismissed() > 0;
    }
    
    /**
     * Zero or negative removes the record, so isShownBefore returns false. The key is the
     * content's hashCode, so a record matches in a later session only if that hash is the same
     * there. The record is flushed at once; a store failure surfaces as a RuntimeException.
     */
    public void setLastShown(long time) {
        Preferences p = getPreferences().node(LAST_SHOWN_KEY);
        String key = String.valueOf(content.hashCode());
        if(time>0) {
            p.putLong(key, time);
        } else {
            p.remove(key);
        }
        try {
            p.flush();
        } catch(BackingStoreException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same rules as setLastShown, applied to the dismissed node.
     */
    public void setLastDismissed(long time) {
        Preferences p = getPreferences().node(LAST_DISMISSED_KEY);
        String key = String.valueOf(content.hashCode());
        if(time>0) {
            p.putLong(key, time);
        } else {
            p.remove(key);
        }
        try {
            p.flush();
        } catch(BackingStoreException ex) {
            throw new RuntimeException(ex);
        }
    }

    public long getLastDismissed() {
        Preferences p = getPreferences().node(LAST_DISMISSED_KEY);
        return p.getLong(String.valueOf(content.hashCode()), 0);
    }

    private Preferences getPreferences() {
        if(prefs == null) {
            // The node follows the runtime class's package, so a subclass in another package keeps
            // separate records. It is synced once on first use to pick up values written by other
            // sessions.
            prefs = Preferences.userNodeForPackage(getClass());
            try {
                prefs.sync();
            } catch(BackingStoreException ex) {
                throw new RuntimeException(ex);
            }
        }
        return prefs;
    }

    private void init(JComponent content) {
        setContent(content);
        setBackground(new Color(240, 155, 44));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        abortButton.setRealBorder(BorderFactory.createEmptyBorder(0, 1, 1, 0));
        abortButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDismissed(true);
            }
        });
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.setOpaque(false);
        eastPanel.add(abortButton, BorderLayout.NORTH);
        add(eastPanel, BorderLayout.EAST);
        setContent(content);
    }

    private int getIntendedHeight() {
        // Before the first layout the height is still 0, so the preferred height is used instead.
        int height = getHeight();
        if (height == 0) {
            height = getPreferredSize().height;
        }
        return height;
    }

    @SuppressWarnings("SleepWhileInLoop")
    public void jumpDown() {
        // Moves the content fully out of view at once, ready for rollUp.
        yOffset = getIntendedHeight();
        repaint();
    }

    @SuppressWarnings("SleepWhileInLoop")
    public void rollUp() {
        try {
            for (int y = getIntendedHeight(); y >= 0; y -= 5) {
                yOffset = (y >= 0) ? y : 0;
                repaint();
                Thread.sleep(20);
            }
            // The steps may not land on 0: starting from 103, the last step is 3.
            yOffset = 0;
            repaint();
        } catch (InterruptedException ex) {
        }
    }

    @SuppressWarnings("SleepWhileInLoop")
    public void rollDown() {
        try {
            int height = getIntendedHeight();
            for (int y = 0; y <= height; y += 5) {
                yOffset = (y <= height) ? y : height;
                repaint();
                Thread.sleep(20);
            }
            // The steps may stop short of the height: for 103, the last step is 100.
            yOffset = height;
            repaint();
        } catch (InterruptedException ex) {
        }
    }

    public JComponent getContent() {
        return content;
    }

    public void setContent(JComponent content) {
        if (this.content != null) {
            remove(this.content);
        }
        // Made non-opaque so this panel's background or gradient shows through the content.
        content.setOpaque(false);
        this.content = content;
        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
    }

    public void setIcon(Icon icon) {
        // Any previous label is removed so that only one occupies the WEST slot.
        if (iconLabel != null) {
            remove(iconLabel);
            iconLabel = null;
        }
        if (icon != null) {
            iconLabel = new JLabel(icon);
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
            add(iconLabel, BorderLayout.WEST);
        }
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * Dismissing hides the notification, records the time if asked and fires "dismissed" from
     * false to true, which reaches listeners on every call.
     */
    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
        if (dismissed) {
            setVisible(false);
            if(rememberDismissed) setLastDismissed(System.currentTimeMillis());
            firePropertyChange("dismissed", false, true);
        }
    }

    public boolean isShownInPopup() {
        return shownInPopup;
    }

    /**
     * Marks the notification as one shown again in the popup of earlier notifications.
     */
    public void setShownInPopup(boolean shownInPopup) {
        this.shownInPopup = shownInPopup;
    }

    /**
     * Handles clicks on the links of HTML text content, instead of opening them in the browser.
     */
    public void onLinkClicked(Consumer<HyperlinkEvent> handler) {
        if (content instanceof JHtmlBox) {
            ((JHtmlBox) content).onLinkClicked(handler);
        }
    }

    /**
     * Sets the tool tip to be shown on the close button.
     */
    public void setCloseButtonToolTipText(String toolTip) {
        abortButton.setToolTipText(toolTip);
    }

    /**
     * Overridden to remember shown time, if so requested.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Every call that makes the panel visible updates the stored shown time when rememberShown
        // is on.
        if(visible && rememberShown) {
            setLastShown(System.currentTimeMillis());
        }
    }

    /**
     * Overridden to paint the panel shifted down by the current vertical offset.
     */
    @Override
    public void paint(Graphics g) {
        // Draws on a copy so the translation does not carry over to the caller's graphics.
        Graphics g2 = g.create();
        if (getParent() != null) {
            // Clear the whole area with the parent's background color.
            g2.setColor(getParent().getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        // Everything, background included, moves down by yOffset. What falls below the bounds is
        // not seen, leaving the parent's color filled above.
        g2.translate(0, yOffset);
        super.paint(g2);
        g2.dispose();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        // Flat mode keeps the normal painting. Gradient mode runs from a brighter shade at the top
        // to the background color at the bottom, over the full area because the insets are all
        // zero.
        if (!backgroundGradient) {
            super.paintComponent(g);
            return;
        }
        Graphics2D g2 = (Graphics2D) g;

        // fills the background
        Insets in = new Insets(0, 0, 0, 0);
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        Color topColor = getBackground().brighter();
        Color bottomColor = getBackground();
        GradientPaint gradient = new GradientPaint(in.left, in.top, topColor,
                in.left, h, bottomColor, false);

        g2.setPaint(gradient);
        g2.fillRect(in.left, in.top, w, h);
    }

    @Override
    public boolean equals(Object obj) {
        // Compared by the content's hashCode, the same value that keys the stored times.
        return obj instanceof JNotification && hashCode() == obj.hashCode();
    }
    
    @Override
    public int hashCode() {
        return content.hashCode();
    }

}
