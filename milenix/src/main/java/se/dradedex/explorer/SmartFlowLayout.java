package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A FlowLayout whose preferred size follows the rows it wraps into. A plain FlowLayout asks for
 * one long row, so in a scroll pane it never wraps; this one asks for the width available (the
 * viewport's width inside a scroll pane) and the height of the wrapped rows.
 */
public class SmartFlowLayout extends FlowLayout {

    /**
     * The gaps, kept here too for readers in this package.
     */
    int hgap;
    int vgap;

    public SmartFlowLayout() {
        super();
        hgap = super.getHgap();
        vgap = super.getVgap();
    }

    public SmartFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
        this.hgap = hgap;
        this.vgap = vgap;
    }

    @Override
    public void setHgap(int hgap) {
        super.setHgap(hgap);
        this.hgap = hgap;
    }

    @Override
    public void setVgap(int vgap) {
        super.setVgap(vgap);
        this.vgap = vgap;
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = layoutSize(target, false);
        minimum.width -= hgap + 1;
        return minimum;
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            // The width to wrap at: the viewport's in a scroll pane, else the container's own,
            // else that of the nearest sized ancestor.
            int targetWidth;
            if (target.getParent() instanceof JViewport) {
                targetWidth = target.getParent().getWidth();
            } else {
                Container c = target;
                while (c.getWidth() == 0 && c.getParent() != null) {
                    c = c.getParent();
                }
                targetWidth = c.getWidth();
            }
            if (targetWidth == 0) {
                targetWidth = Integer.MAX_VALUE;
            }

            Insets insets = target.getInsets();
            int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component m : target.getComponents()) {
                if (!m.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
                    addRow(dim, rowWidth, rowHeight);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                if (rowWidth > 0) {
                    rowWidth += hgap;
                }
                rowWidth += d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            addRow(dim, rowWidth, rowHeight);

            dim.width += insets.left + insets.right + hgap * 2;
            dim.height += insets.top + insets.bottom + vgap * 2;
            return dim;
        }
    }

    private void addRow(Dimension dim, int rowWidth, int rowHeight) {
        dim.width = Math.max(dim.width, rowWidth);
        if (dim.height > 0) {
            dim.height += vgap;
        }
        dim.height += rowHeight;
    }
}
