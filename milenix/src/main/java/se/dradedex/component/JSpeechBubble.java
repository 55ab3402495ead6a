package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNixUtilities;

/**
 * A green, self-placing hint bubble that lives in the window's layered pane and is anchored to a
 * component; it is removed by a click on the bubble or on that component, or when its expiration
 * runs out.
 */
public class JSpeechBubble extends JPanel {

    private JLabel textLabel = new JLabel();
    private static int OVERLAP = 12;
    private int expiration = 0;
    private JComponent comp;
    private SpeechBubbleBorder border;
    /**
     * One listener instance is shared by the bubble and the anchored component, so uninstall can
     * detach it from the component again.
     */
    private final MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            uninstall();
        }
    };
    
    private ComponentListener listener;

    /**
     * Remove event handlers and the bubble from both the original component and the bubble layer.
     */
    public void uninstall() {
        // The parent is the layered pane once shown; before show it is null and only the component
        // cleanup runs.
        JLayeredPane pane = (JLayeredPane) getParent();
        if (pane != null) {
            pane.removeComponentListener(listener);
            pane.remove(this);
            listener = null;
            pane.validate();
            pane.repaint();

        }
        if (comp != null) {
            comp.removeMouseListener(mouseListener);
            comp = null;
        }
    }

    /**
     * The message goes into a JLabel, so "<html>" text is rendered as HTML; the static show
     * methods rely on this for centering.
     */
    public JSpeechBubble(String message) {

        setLayout(new BorderLayout());
        setOpaque(false);
        textLabel.setText(message);
        textLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        setBackground(Color.decode("#a8d560"));
        textLabel.setForeground(Color.decode("#181818"));
        add(textLabel);
        validate();
        // The size is set up front because a component in a JLayeredPane is not laid out by a
        // layout manager and would otherwise stay 0x0.
        setSize(getPreferredSize());
        addMouseListener(mouseListener);
    }

    public int getExpiration() {
        return expiration;
    }

    /**
     * Set the expiration in seconds. Set to 0 for no expiration.
     * 
     * @param expiration
     */
    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    /**
     * 
     * @param comp
     * @param relativePosition Display the bubble at that relative position of the comp. For example:
     * Hour#NORTH_EAST means the bubble is North East of the comp.
     */
    public void show(JComponent comp, Hour relativePosition) {
        // Only the last anchored component is remembered; a second show without uninstall leaves
        // the first component's mouse listener attached.
        this.comp = comp;
        comp.addMouseListener(mouseListener);
        if (expiration > 0) {
            // The timer starts as the bubble appears, not after painting; a value of 0 or less
            // never schedules removal.
            MileNixUtilities.schedule(() -> uninstall(), expiration, TimeUnit.SECONDS);
        }
        // The border's tip points back toward the component, hence the opposite hour.
        border = new SpeechBubbleBorder(relativePosition.getOpposite());
        setBorder(border);
        // The preferred size is taken after the border is set so the insets are included in the
        // size used for placement below.
        Dimension ps = getPreferredSize();
        setSize(ps);

        int x = 0;
        int y = 0;
        // The first switch picks the side: below for 5-7, right for 2-4, above for 1, 11 and 12,
        // left for 8-10.
        switch (relativePosition.value()) {
        case 5, 6, 7:
            y = comp.getHeight();
            break;
        case 2, 3, 4:
            x = comp.getWidth();
            break;
        case 1, 11, 12:
            y = -getHeight();
            break;
        case 8, 9, 10:
            x = -getWidth();
            break;
        }
        // The second switch sets the other axis. Diagonal positions line the tip up with the
        // component's centre, e.g. a width of 100 and a tip offset of 10 give x = 40 for hour 1.
        // Hours 3, 6, 9 and 12 centre the bubble.
        switch (relativePosition.value()) {
        case 1, 5:
            x = comp.getWidth() / 2 - border.getTipOffset();
            break;
        case 2, 10:
            y = comp.getHeight() / 2 - getHeight() + border.getTipOffset();
            break;
        case 3, 9:
            y = (comp.getHeight() - getHeight()) / 2;
            break;
        case 4, 8:
            y = comp.getHeight() / 2 - border.getTipOffset();
            break;
        case 6, 12:
            x = (comp.getWidth() - getWidth()) / 2;
            break;
        case 7, 11:
            x = comp.getWidth() / 2 - getWidth() + border.getTipOffset();
            break;
        }
        show(comp, x, y);
    }

    /**
     * Shows the bubble in the layered pane of the invoker's window, at (x, y) relative to the invoker,
     * and keeps it there when the layered pane is resized.
     * 
     * @param invoker The component to attach the bubble to
     * @param x X-coordinate relative to invoker
     * @param y Y-coordinate relative to invoker
     */
    private void show(Component invoker, int x, int y) {
        // This assumes the invoker is inside a Swing window; the cast fails for a plain AWT
        // window, and a null window makes win.getLayeredPane() throw.
        RootPaneContainer win = (RootPaneContainer) SwingUtilities.windowForComponent(invoker);
        adjustLocation(invoker, x, y);
        // An already showing bubble is only moved. Otherwise any stale resize listener and old
        // parenting are removed first, so repeated shows never stack listeners.
        if (!isShowing()) {
            if (listener != null) {
                win.getLayeredPane().removeComponentListener(listener);
            }
            JLayeredPane pane = win.getLayeredPane();
            pane.remove(this);
            setVisible(true);
            pane.add(this, JLayeredPane.PALETTE_LAYER);
            Dimension ps = getPreferredSize();
            setSize(ps);
            // The location is set again after adding, because converting the point only works
            // against the pane the bubble now sits in.
            adjustLocation(invoker, x, y);
            listener = new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // The move is deferred so it runs after the resize has laid out the invoker's
                    // new position.
                    SwingUtilities.invokeLater(() -> adjustLocation(invoker, x, y));
                }
            };
            win.getLayeredPane().addComponentListener(listener);
            requestFocusInWindow();
        }

    }

    /**
     * Adjust the location of the bubble for the <code>rel</code> component. This method may be used by a ComponentListener.
     * @param rel
     */
    public void adjustLocation(Component rel, int x, int y) {
        // A rel that is no longer in a window is ignored rather than moved.
        RootPaneContainer win = (RootPaneContainer) SwingUtilities.windowForComponent(rel);
        if (win != null) {
            Point newLocation = SwingUtilities.convertPoint(rel, x, y, win.getLayeredPane());
            setLocation(newLocation.x, newLocation.y);
        }
    }

    /**
     * Display a message bubble next to a component, after a delay of 500ms.
     * @param comp
     * @param relativePos
     * @param message
     */
    public static void show(JComponent comp, Hour relativePos, String message) {
        show(comp, relativePos, message, 500);
    }

    /**
     * Display a message bubble next to a component, after a delay of <code>delayMillis</code> milliseconds. The
     * message bubble will expire after 8 seconds.
     * 
     * @param comp
     * @param relativePos
     * @param message
     * @param delayMillis
     */
    public static void show(JComponent comp, Hour relativePos, String message, int delayMillis) {
        show(comp, relativePos, message, delayMillis, 8);
    }

    /**
     * Display a message bubble next to a component, after a delay of <code>delayMillis</code> milliseconds. The
     * message bubble will expire in <code>expirationSecs</code> seconds.
     * 
     * @param comp
     * @param relativePos
     * @param message
     * @param delayMillis
     * @param expirationSecs
     */
    public static void show(JComponent comp, Hour relativePos, String message, int delayMillis, int expirationSecs) {
        MileNixUtilities.schedule(() -> {
            // The HTML wrapper makes a multi-line message wrap and centre inside the label.
            JSpeechBubble sb = new JSpeechBubble("<html><center>" + message + "</center></html>");
            sb.setExpiration(expirationSecs);
            sb.show(comp, relativePos);
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
