/*
 * Overlay that shows a large text and fades it out over about two seconds on top of a reference
 * component. install adds it to the window's layered pane in the drag layer, sized to cover the
 * window; the first paint starts the animation, which lowers alpha from 1 to 0 and repaints only
 * the square around the text, centred on refComp. When the run is done the overlay hides,
 * uninstalls itself and repaints refComp. The text's bounds are measured lazily once a graphics
 * context exists.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import net.milenix.util.Animator;

import se.dradedex.milenix.MileNixColor;

public class JFadingText extends JComponent {
    private String text;
    private JComponent refComp;
    private float alpha= 1.f;
    private Animator.Control animControl;
    /**
     * Shared label used only to obtain the default label font.
     */
    private static JLabel dummyLabel= new JLabel();
    /**
     * Null until the first getRealBounds call, then reused for every later call.
     */
    private Rectangle2D stringBounds;
    private ComponentAdapter resizeListener;
    
    public JFadingText(String text, JComponent refComp) {
        // The padding spaces make the rounded background reach past the glyphs.
        this.text= " "+text+" ";
        this.refComp= refComp;

        // The default label font, plain, at 40 points.
        setFont(dummyLabel.getFont().deriveFont(Font.PLAIN, 40f));
        setForeground(MileNixColor.textText);
        setBackground(MileNixColor.control);
        setDoubleBuffered(false);
    }
    
    public float getAlpha() {
        return alpha;
    }
    
    public void setAlpha(float alpha) {
        this.alpha= alpha;
        
        /**
         * We may get called from within the animation loop
         * before being installed, and thus not shown yet.
         * So we make sure that we have a graphics object before
         * trying to repaint.
         */
        if (getGraphics()!=null) {
            repaint(getRealBounds());
        }
    }
    
    /**
     * Example: string bounds 200 by 50 give side = 200 * 1.2 = 240; refComp at (100, 80) sized 300
     * by 100 yields the square (130, 10, 240, 240).
     */
    Rectangle getRealBounds() {
        /**
         * The square is made larger than the string bounding
         * rectangle so the text is completely included.
         * 
         * The string bounds are computed lazily from the
         * component's graphics object.
         */
        if (stringBounds==null) {
            // Needs a graphics object, so this must not run before the overlay is displayable;
            // setAlpha checks for that.
            Graphics g= getGraphics();
            FontMetrics metrics= g.getFontMetrics();
            stringBounds= metrics.getStringBounds(text, g);
        }
        
        double w= Math.max(stringBounds.getWidth(), stringBounds.getHeight());
        int side= (int)(w*1.2);
        
        // refComp's location in layered pane coordinates, which match the overlay's own since it
        // covers the pane from its origin.
        Point compLoc= getLocationRelativeLayeredPane(refComp);
        Dimension compSize= refComp.getSize();
        
        return new Rectangle(compLoc.x+(compSize.width-side)/2,
                             compLoc.y+(compSize.height-side)/2,
                             side,
                             side);
    }

    private void animate() {
        // Aborts any earlier run so only one animation drives alpha.
        if (animControl!=null) {
            animControl.abort();
        }

        // Nothing starts unless both overlay and refComp are showing; animControl then stays null
        // or aborted, so a later paint tries again.
        if (isShowing()&&refComp.isShowing()) {
            animControl= Animator.getInstance().playFor(2000, ctrl -> {
                // Stopping here leaves the control aborted, which lets paintComponent start a new
                // run on a later paint.
                if (!isVisible()||!refComp.isShowing()) {
                    ctrl.abort();
                    return;
                }

                // Alpha falls linearly with time, e.g. a quarter of the way through it is 0.75.
                setAlpha(1.0f-ctrl.getCurrentTimeNormalized());

                Rectangle bounds= getRealBounds();
                repaint(bounds);
            }).setCycleCount(1);

            animControl.onDone(() -> {
                setVisible(false);
                uninstall();
                refComp.repaint();
            });
        }
    }

    /**
     * Painting animation.
     * @param g2d
     */
    @Override
    protected void paintComponent(Graphics g2d) {
        super.paintComponent(g2d);

        /**
         * Start the animation if it is not running.
         */
        if (animControl==null||animControl.isAborted()) {
            animate();
        }
        
        Graphics2D g= (Graphics2D)g2d.create();

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Draws nothing while refComp is hidden, disposing the graphics copy before returning.
        if (!refComp.isShowing()) {
            g.dispose();
            return;
        }
        
        /**
         * See comments in getRealBounds for that one.
         */
        Rectangle bounds= getRealBounds();
        // The bounds cached by the getRealBounds call just above.
        Rectangle2D sb= stringBounds;

        // Drawing below is relative to the square's top left corner.
        g.translate(bounds.x, bounds.y);

        AlphaComposite composite= AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
        g.setComposite(composite);

        g.setColor(getBackground());
        // A pill sized to the string bounds, centred in the square; arc equals height, and since
        // the square's width equals its height both axes centre the same way.
        g.fillRoundRect((int)((bounds.width-sb.getWidth())/2-sb.getX()),
                        (int)((bounds.width-sb.getHeight())/2),
                        (int)sb.getWidth(),
                        (int)sb.getHeight(),
                        (int)sb.getHeight(),
                        (int)sb.getHeight());

        g.setColor(getForeground());
        
        // getY of the bounds is minus the ascent, so the baseline lands one ascent below the
        // centred box top; with side 240, height 50 and y -40 it is at 95 + 40 = 135.
        g.drawString(text,
                     (float)((bounds.width-sb.getWidth())/2-sb.getX()),
                     (float)((bounds.height-sb.getHeight())/2-sb.getY()));

        g.dispose();
    }

    Point getLocationRelativeLayeredPane(JComponent comp) {
        Component layeredPane= JWorkFlow.getLayeredPane(SwingUtilities.getWindowAncestor(comp));
        return SwingUtilities.convertPoint(comp.getParent(), comp.getLocation(), layeredPane);
    }
    
    public void install(Window window) {
        // The window's local bounds start at 0,0, so the overlay spans the whole layered pane.
        setBounds(SwingUtilities.getLocalBounds(window));
        /**
         * Keep covering the whole window when it is resized.
         */
        resizeListener= new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                setBounds(SwingUtilities.getLocalBounds(window));
            }
        };
        window.addComponentListener(resizeListener);

        // The drag layer keeps the overlay above the window's normal content; validate lays it out
        // at once.
        getLayeredPane(window).add(this, JLayeredPane.DRAG_LAYER);
        getLayeredPane(window).validate();
    }
    
    public void uninstall() {
        // Finds the window through refComp, so refComp must still be in the window the overlay was
        // installed on.
        Window window= SwingUtilities.getWindowAncestor(refComp);
        window.removeComponentListener(resizeListener);
        getLayeredPane(window).remove(this);
        getLayeredPane(window).validate();
    }

    static JLayeredPane getLayeredPane(Window window) {
        if (window instanceof JFrame) {
            return ((JFrame)window).getLayeredPane();
        } else if (window instanceof JDialog) {
            return ((JDialog)window).getLayeredPane();
        } else {
            // Only JFrame and JDialog windows are supported; any other window throws.
            throw new IllegalArgumentException("window not of Swing type");
        }
    }
}
