package net.milenix.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel shown like a popup on top of other components.
 * It uses JFrame's {@link javax.swing.JLayeredPane} to be able to be drawn on top
 * of other components.
 */
public class JPopupPanel extends JPanel {

    /**
     * Registered on the layered pane while shown, and kept so it can be removed later.
     */
    private ComponentListener listener;

    /**
     * Uninstalls this popup panel from its layered pane and removes the listener added to the container.
     */
    public void uninstall() {
        // The parent must be a layered pane, as set by install or show. With no parent, nothing
        // happens.
        JLayeredPane pane = (JLayeredPane) getParent();
        if (pane != null) {
            pane.removeComponentListener(listener);
            pane.remove(this);
            listener = null;
            pane.validate();
            pane.repaint();
        }
    }

    /**
     * Installs this popup panel to the component. Does no sizing and doesn't set any location.
     *
     * @throws RuntimeException If the invoker component's window is not a JFrame
     * @param invoker The component to get frame and layered pane from.
     */
    public void install(Component invoker) {
        Window win = SwingUtilities.windowForComponent(invoker);
        if (!(win instanceof JFrame))
            throw new RuntimeException("Invoker must be instance of JFrame");
        JFrame frame = (JFrame)win;

        JLayeredPane pane = frame.getLayeredPane();
        pane.remove(this); // Be on the safe side so the panel is not accidentally added twice
        setVisible(true);
        pane.add(this, JLayeredPane.PALETTE_LAYER);
    }

    /**
     * Places the panel with its lower-right corner at (x,y) in the invoker's coordinates. If
     * already showing, it is only moved.
     */
    public void show(final Component invoker, final int x, final int y) {
        Window win = SwingUtilities.windowForComponent(invoker);
        if (!(win instanceof JFrame))
            throw new RuntimeException("Invoker must be instance of JFrame");
        JFrame frame = (JFrame)win;

        adjustLocation(invoker, x, y);

        if (isShowing()) {
            // Point the resize listener at the new coordinates as well.
            if (listener != null) {
                frame.getLayeredPane().removeComponentListener(listener);
                listener = createListener(invoker, x, y);
                frame.getLayeredPane().addComponentListener(listener);
            }
            return;
        }

        // Removes the previous resize listener so listeners do not pile up across show calls.
        if (listener != null)
            frame.getLayeredPane().removeComponentListener(listener);

        JLayeredPane pane = frame.getLayeredPane();
        pane.remove(this); // Be on the safe side so the panel is not accidentally added twice
        setVisible(true);
        pane.add(this, JLayeredPane.PALETTE_LAYER);

        Dimension ps = getPreferredSize();
        setSize(ps);

        // Placed again now that the size is set, since the location depends on width and height.
        adjustLocation(invoker, x, y);

        listener = createListener(invoker, x, y);
        frame.getLayeredPane().addComponentListener(listener);

        requestFocusInWindow();
    }

    private ComponentListener createListener(final Component invoker, final int x, final int y) {
        return new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                // Adjust later on the event dispatch thread
                SwingUtilities.invokeLater(() -> adjustLocation(invoker, x, y));
            }
        };
    }

    /**
     * A window that is not a JFrame fails the cast. For example, point (500,300) with size 200x100
     * gives location (300,200).
     */
    public void adjustLocation(Component rel, int x, int y) {
        JFrame frame = (JFrame) SwingUtilities.windowForComponent(rel);
        if (frame != null) {
            Point newLocation = SwingUtilities.convertPoint(rel, x, y, frame.getLayeredPane());
            // Place the panel with lower right corner at the given location
            setLocation(newLocation.x - getWidth(), newLocation.y - getHeight());
        }
    }

}
