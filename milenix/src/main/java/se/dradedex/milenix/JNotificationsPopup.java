package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.component.JNotification;
import se.dradedex.component.VerticalLayout;

/**
 * A popup showing notifications.
 * 
 * 
 */
public class JNotificationsPopup extends JPanel implements PropertyChangeListener {
    /**
     * The notification panel showing the popup containing all notifications.
     */
    private JPanel panel = new JPanel(new VerticalLayout()) {
        
        // The popup is fixed at 350 pixels wide; height follows the notifications.
        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            size.width = 350;
            return size;
        }
    };
    /**
     * The list of notifications to show.
     */
    private List<JNotification> notifications;
    /**
     * The corresponding manager.
     */
    private NotificationManager manager;
    /**
     * Whether the no notifications message should be shown.
     */
    private boolean showMessage = false;
    
    public JNotificationsPopup(NotificationManager manager) {
        this.manager = manager;
        // Shows only notifications the manager keeps as old; dismissing one removes it there via
        // propertyChange.
        this.notifications = manager.getOldNotifications();
        init();
    }
    
    public void updateNotifications() {
        notifications = manager.getOldNotifications();
        // The panel is emptied first because updatePanel only appends.
        panel.removeAll();
        updatePanel();
    }
    
    /**
     * After a notification has been dismissed, it should be removed from the list of old notifications.
     * 
     * @param evt
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        JNotification source = (JNotification) evt.getSource();
        manager.removeOldNotification(source);
    }
    
    /**
     * Shows the popup at the given coordinates relative to the invoker.
     * 
     * @param invoker
     * @param x
     * @param y
     */
    public void show(Component invoker, int x, int y) {
        Window win = SwingUtilities.windowForComponent(invoker);
        if (!(win instanceof JFrame)) {
            throw new RuntimeException("Invoker must be instance of JFrame");
        }
        JFrame frame = ((JFrame) win);
        // map location to the root pane level
        Point invokerLoc = invoker.getLocationOnScreen();
        Rectangle winBounds = frame.getBounds();
        Rectangle rootBounds = frame.getRootPane().getBounds();
        // The invoker's screen position is converted to glass-pane coordinates by removing the
        // frame origin and the root pane offset inside the frame.
        Point p = new Point(invokerLoc.x-winBounds.x-rootBounds.x+x, invokerLoc.y-winBounds.y-rootBounds.y+y);
        Rectangle panelBounds = panel.getBounds();
        // Shifted left so the popup's right edge stays inside the root pane; example: x 300, width
        // 350, root 600 gives x 250.
        if (p.x+panelBounds.width > rootBounds.width) {
            p.x -= (p.x+panelBounds.width)-rootBounds.width;
        }
        panel.setLocation(p.x, p.y);
        // insert into root pane
        frame.setGlassPane(this);
        
        setVisible(true);
        
        // With no notifications, the "no notifications" text is shown once instead of the popup
        // hiding at once.
        if (notifications.isEmpty()) {
            showMessage = true;
        }
        
        // sort out any notifications dismissed
        for (JNotification notification : notifications) {
            // Dismissed notifications are flagged as shown in the popup.
            notification.setShownInPopup(notification.isDismissed());
        }
        
        updatePanel();
    }
    
    private void init() {
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(MileNixColor.controlShadow), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        addKeyListener(new KeyAdapter() {
            
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        setVisible(false);
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            
            @Override
            public void mousePressed(MouseEvent e) {
                // Any click on the glass pane outside the notification panel closes the popup.
                setVisible(false);
            }
        });
        // Null layout so the panel keeps the location set in show().
        setLayout(null);
        add(panel);
        updatePanel();
        setOpaque(false);
    }
    
    private void updatePanel() {
        // showMessage is reset after use, so a later update with an empty list hides the popup
        // instead.
        if (notifications.isEmpty()) {
            if (showMessage) {
                panel.removeAll();
                JLabel label = new JLabel(Msg.get("ui.noNotifications"));
                label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                panel.add(label);
                showMessage = false;
            } else {
                setVisible(false);
            }
        } else {
            for (JNotification notification : notifications) {
                notification.setVisible(true);
                panel.add(notification);
                // make sure we do not get into multiple listeners since the notifications are "cached" across popups
                notification.removePropertyChangeListener("dismissed", this);
                notification.addPropertyChangeListener("dismissed", this);
            }
        }
        panel.validate();
        // Sized by hand because the null layout of the popup never sizes it.
        panel.setSize(panel.getPreferredSize());
    }

    /**
     * Gets the main panel contained in this popup.
     * 
     * @return
     */
    public JPanel getPanel() {
        return panel;
    }
}
