/*
 * Lays out list cells in rows, left to right, starting a new row when the next cell's preferred
 * width would pass the list's width. Every geometric query (painting, hit testing, cell bounds and
 * preferred size) builds a fresh FlowingLayout and replays the cells from index 0 through the
 * renderer, so they all agree on positions without any caching. getPreferredSize first sizes the
 * list to the width of its nearest sized ancestor, because FlowingLayout wraps against the list's
 * current width. Selection changes trigger a full repaint, since the selected flag is passed to
 * the renderer.
 */
package se.dradedex.component.tags;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicListUI;

/**
 * List UI that lays out its cells left to right, wrapping to a new row when the width is used up.
 */
public class FlowListUI extends BasicListUI implements ListSelectionListener {

	/**
	 * Returns the width of c, or of the nearest ancestor with a positive width; returns 0 when
	 * nothing up the chain has one.
	 */
	private int getAncestorWidth(Component c) {
    	int width = c.getWidth();
    	if (width > 0) {
    		return width;
    	}
    	if (c.getParent() != null) {
    		return width + getAncestorWidth(c.getParent());
    	}
    	return 0;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        int ancestorWidth = getAncestorWidth(list);
        if (list.getWidth() != ancestorWidth) {
        	// This must happen before the getCellBounds call below, which wraps cells against
        	// list.getWidth().
        	list.setSize(ancestorWidth, list.getHeight());
        }
        // The model size passed as index2 is clamped by the i < size test, so this spans the first
        // cell to the last, and its height reaches the bottom of the last row. An empty model
        // yields an empty rectangle.
        Rectangle bounds = getCellBounds(list, 0, list.getModel().getSize());
        Dimension pref = bounds.getSize();
        pref.width = ancestorWidth;
        return pref;
    }

    @Override
    public void uninstallUI(JComponent c) {
        list.removeListSelectionListener(this);
        super.uninstallUI(c);
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        list.addListSelectionListener(this);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ListModel model = list.getModel();
        ListCellRenderer renderer = list.getCellRenderer();
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform backup = g2d.getTransform();
        FlowingLayout fl = new FlowingLayout(c); 
        
        for (int i = 0; i < model.getSize(); i++) {
            Object o = model.getElementAt(i);
            Component stamp = renderer.getListCellRendererComponent(list, o, i, list.isSelectedIndex(i), false);
            Dimension dim = stamp.getPreferredSize();
            Rectangle bounds = fl.next(dim);
            stamp.setBounds(bounds);
            // Each stamp paints at its own origin, and the transform is restored after every cell
            // so the offsets do not add up.
            g2d.translate(bounds.x, bounds.y);
            stamp.paint(g2d);
            g2d.setTransform(backup);
        }
    }

    @Override
    public int locationToIndex(JList list, Point location) {
        FlowingLayout fl = new FlowingLayout(list); 
        ListModel model = list.getModel();
        ListCellRenderer renderer = list.getCellRenderer();
        for (int i = 0; i < model.getSize(); i++) {
            Object o = model.getElementAt(i);
            Component stamp = renderer.getListCellRendererComponent(list, o, i, list.isSelectedIndex(i), false);
            Dimension dim = stamp.getPreferredSize();
            Rectangle bounds = fl.next(dim);
            if (bounds.contains(location)) {
                return i;
            }
        }
        // Returns -1 when the point lies in no cell, including the gap at the end of a row.
        return -1;
    }

    @Override
    public Point indexToLocation(JList list, int index) {
        Rectangle bounds = getCellBounds(list, index, index);
        return bounds.getLocation();
    }

    @Override
    public Rectangle getCellBounds(JList list, int index1, int index2) {
        if (index2 < index1) {
            int temp = index2;
            index2 = index1;
            index1 = temp;
        }
        FlowingLayout fl = new FlowingLayout(list); 
        ListModel model = list.getModel();
        int size = model.getSize();
        ListCellRenderer renderer = list.getCellRenderer();
        Rectangle bounds1 = new Rectangle();
        int i;
        for (i = 0; (i <= index1) && (i < size); i++) {
            Object o = model.getElementAt(i);
            Component stamp = renderer.getListCellRendererComponent(list, o, i, list.isSelectedIndex(i), false);
            Dimension dim = stamp.getPreferredSize();
            bounds1 = fl.next(dim);
        }
        // next returns its own rectangle and mutates it on every call, so the first cell's bounds
        // are copied before the loop continues.
        bounds1 = new Rectangle(bounds1);
        Rectangle bounds2 = new Rectangle(bounds1);
        while ((i <= index2) && (i < size)) {
            Object o = model.getElementAt(i);
            Component stamp = renderer.getListCellRendererComponent(list, o, i, list.isSelectedIndex(i), false);
            Dimension dim = stamp.getPreferredSize();
            bounds2 = fl.next(dim);
            i++;
        }
        return bounds1.union(bounds2);
    }

    public void valueChanged(ListSelectionEvent e) {
        list.repaint();
    }
    
    /**
     * A cursor over a row-wrapping layout. r holds the last cell placed, and next returns it
     * without copying.
     */
    private class FlowingLayout {
        private Component c;
        private Rectangle r = new Rectangle();

        public FlowingLayout(Component c) {
            this.c = c;
        }

        public Rectangle next(Dimension dim) {
            return next(dim.width, dim.height);
        }

        public Rectangle next(int width, int height) {
        	// Example with width 100 and three cells 40 wide and 20 high: x becomes 0, then 40.
        	// For the third cell, 40 + 40 + 40 > 100, so it goes to x 0, y 20. The row step uses
        	// the new cell's height.
        	if (r.x + r.width + width > c.getWidth()) {
        		r.x = 0;
        		r.y += height;
        	} else {
        		r.x += r.width;
        	}
            r.width = width;
            r.height = height;
            return r;
        }
    }
}
