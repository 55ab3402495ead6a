package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * Stacks visible components from top to bottom, each stretched to the container's inner width at
 * its preferred height.
 */
public class VerticalLayout implements LayoutManager, Serializable {
    /**
     * The vertical gap between the components.
     * @serial
     */
    protected int vgap = 4;

    /**
     * Creates a vertical layout manager with a vgap of four pixels. 
     */
    public VerticalLayout() {
    }

    /**
     * Creates a vertical layout manager with the given vgap. 
     */
    public VerticalLayout(int vgap) {
        this.vgap = vgap;
    }

    /**
     * Not used for this layout manager.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Not used for this layout manager.
     */
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Calculate the sum of preferred size heights plus the sum of vgap:s. 
     */
    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();  
            int x = 0;               
            int y = 0;               
            Component comps[] = target.getComponents();
            if (comps.length == 0) {
                // With no components at all, the size is just the insets.
                return new Dimension(in.right + in.left, in.bottom + in.top);
            }
            int visible = 0;
            for (Component c : comps) {
                if (c.isVisible()) {
                    y += c.getPreferredSize().height + vgap;
                    x = Math.max(x, c.getPreferredSize().width);
                    visible++;
                }
            }
            // This removes the gap after the last visible component. For heights 20 and 30 with
            // vgap 4, the sum is 20+4+30+4-4 = 54.
            if (visible > 0) {
                y -= vgap;
            }
            // The width comes from the widest visible component's preferred width plus the left
            // and right insets.
            return new Dimension(x + in.left + in.right,
                                 y + in.bottom + in.top);
        }
    }

    /**
     * Same as the preferred layout size. 
     */
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    /**
     * Every component gets the inner width of the container and its preferred height.
     */
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int y = in.top;
            int width = target.getWidth() - in.right - in.left;
            for (Component comp : target.getComponents()) {
                if (comp.isVisible()) {
                    comp.setLocation(in.left, y);
                    Dimension pref = comp.getPreferredSize();
                    // Setting the preferred size first fixes the height, and the next call then
                    // widens the component to the inner width.
                    comp.setSize(pref.width, pref.height);
                    comp.setSize(width, comp.getHeight());
                    y += comp.getHeight();
                    // Invisible components take no space and add no gap.
                    y += vgap;
                }
            }
        }
    }
    
}
