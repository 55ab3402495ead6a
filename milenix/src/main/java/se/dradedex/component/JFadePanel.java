/*
 * Transparent panel that fades its children in over 250 ms each time it goes from hidden to shown,
 * and can draw them at half strength while dimmed. The alpha field is shared by the animation
 * callback, which raises it from 0 to 1, and paintChildren, which applies it as a composite. The
 * panel itself paints no background, only the faded children.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.milenix.util.Animator;

public class JFadePanel extends JPanel {
    /**
     * Kept in 0..1; starts at 1 so a panel shown without going through setVisible(true) paints
     * fully.
     */
    private float alpha= 1f;
    private boolean dimmed;
    
    public JFadePanel() {
        setLayout(new BorderLayout());
        setOpaque(false);
    }
    
    public JFadePanel(JComponent content) {
        this();
        
        add(content);
    }

    /**
     * Creates a non-opaque fade panel using the given layout manager.
     * 
     * @param mgr the layout manager
     */
    public JFadePanel(LayoutManager mgr) {
        super(mgr);
        setOpaque(false);
    }
    
    public boolean isDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean dimmed) {
        boolean oldDimmed= this.dimmed;
        this.dimmed= dimmed;
        repaint();
        // Listeners of the "dimmed" property hear of the change after the repaint is requested.
        firePropertyChange("dimmed", oldDimmed, dimmed);
    }

    @Override
    public void setVisible(boolean visible) {
        // An already visible panel returns here, so showing it again does not restart the fade.
        if (isVisible()&&visible) {
            return;
        }
        
        if (visible) {
            // Reset before showing so the first paint is transparent instead of flashing fully
            // opaque.
            alpha= 0;
        }

        super.setVisible(visible);

        if (visible) {
            Animator.getInstance().playFor(250, ctrl -> {
                // Hiding the panel mid-fade stops the animation; alpha stays partial until the
                // next show resets it.
                if (!isVisible()) {
                    ctrl.abort();
                    return;
                }

                alpha= ctrl.getCurrentTimeNormalized();
                repaint();
            });
        }
    }

    @Override
    protected void paintChildren(Graphics g2d) {
        Graphics g= (Graphics2D)g2d;
        // Example: dimmed at alpha 0.8 draws at 0.4; dimmed after a finished fade draws at 0.5.
        float a= (dimmed) ? alpha*.5f : alpha;
        Composite composite= AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a);
        ((Graphics2D)g).setComposite(composite);
        super.paintChildren(g);
    }

    /**
     * Paints the children with the current fade alpha applied.
     * 
     * @param g2d the graphics to paint on
     */
    public void doPaintChildren(Graphics g2d) {
        paintChildren(g2d);
    }
}
