/*
 * Lets the group-name button act both as a toggle and as a press-drag-release menu over the
 * panel's tree. A press toggles expansion and, when that opens the panel, stamps pressedTime;
 * while the stamp is nonzero, drags reported by the toolkit-wide listener add the tree path under
 * the pointer to the selection, and release clears the stamp. During drag-and-drop, hovering over
 * the button schedules an automatic expansion, which leaving or dropping cancels.
 */
package net.milenix.projectgroups;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import se.dradedex.util.IdleExecutor;

public class MenuSelector implements MouseListener, MouseMotionListener {

    private JProjectGroupsPanel panel;
    /**
     * Press time in milliseconds, or 0 when no press-drag selection is under way; isMenuSelecting
     * relies on that 0.
     */
    private long pressedTime;
    /**
     * Configured with a 1200 ms delay for the hover expansion scheduled in dragEnter.
     */
    private IdleExecutor expansionTrigger = new IdleExecutor(1200, TimeUnit.MILLISECONDS);
    private boolean autoExpanded;

    public MenuSelector(JProjectGroupsPanel panel) {
        this.panel = panel;
        panel.groupNameButton.addMouseListener(this);
        new DropTarget(panel.groupNameButton, new DropTargetListener() {

            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                // Only a collapsed panel is scheduled to open, and autoExpanded records that this
                // opening came from a drag hover rather than a press.
                if (!panel.isExpanded()) {
                    expansionTrigger.onIdle(() -> {
                        panel.setExpanded(true);
                        autoExpanded = true;
                    });
                }
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
                expansionTrigger.cancel();
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                expansionTrigger.cancel();
            }
        });
        // Registered with the whole toolkit so drags keep arriving after the pointer leaves the
        // button for the tree; the button itself gets only a MouseListener, so drag events reach
        // mouseDragged through this listener.
        Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    AWTEventListener mouseListener = new AWTEventListener() {
        @Override
        public void eventDispatched(AWTEvent event) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                switch (mouseEvent.getID()) {
                    case MouseEvent.MOUSE_MOVED:
                        mouseMoved((MouseEvent) event);
                        break;
                    case MouseEvent.MOUSE_DRAGGED:
                        mouseDragged((MouseEvent) event);
                        break;
                }
            }
        }
    };

    boolean isMenuSelecting() {
        return pressedTime != 0L;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        panel.setExpanded(!panel.isExpanded());
        if (panel.isExpanded()) {
            autoExpanded = false;
            pressedTime = System.currentTimeMillis();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // A quick click leaves the panel open, while a hold longer than 350 ms counts as a
        // drag-select and closes it on release: pressed at 1000 and released at 1200 it stays
        // open, released at 1500 it closes. When the press closed the panel, pressedTime is 0, so
        // the difference is huge and the panel stays closed.
        if (System.currentTimeMillis() - pressedTime > 350) {
            panel.setExpanded(false);
        }
        pressedTime = 0L;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (isMenuSelecting()) {
            // Event coordinates are relative to whichever component reported the drag, so they are
            // converted into the tree's space before the bounds test; points outside the tree
            // select nothing.
            Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), panel.tree);
            Rectangle treeBounds = new Rectangle(panel.tree.getSize());
            if (treeBounds.contains(p)) {
                panel.tree.addSelectionPath(panel.tree.getClosestPathForLocation(p.x, p.y));
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

}
