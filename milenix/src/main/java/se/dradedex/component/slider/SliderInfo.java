/*
 * Shows the slider's current value in a small popup just below the slider while the mouse button
 * is held on it. The constructor registers the instance as the slider's mouse and motion listener,
 * so creating it is all a caller has to do. A press or drag calls showToolTip, which refreshes the
 * label text and shows or moves the popup, and a release hides it.
 */
package se.dradedex.component.slider;

import java.awt.Color;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.UIManager;

import se.dradedex.milenix.MileNixColor;

/**
 * Use as convenience to neatly extend an existing JSlider.
 * <pre>
 * JSlider js = new JSlider(0, 100);
 * js.setUI(new FlatSliderUI(js));
 * new SliderInfo(js);
 * </pre>
 */
public class SliderInfo implements MouseMotionListener, MouseListener {

    protected final JSlider slider;
    protected final JPopupMenu pop = new JPopupMenu();
    protected final JLabel item = new JLabel();
    /*
     * Vertical distance of the value popup below the slider.
     */
    private static final int Y_OFFSET = 28;

	public SliderInfo(JSlider slider) {
		this.slider = slider;
		init();
	}

	private void init() {
        slider.addMouseMotionListener(this);
        slider.addMouseListener(this);
        // Takes the tooltip colours from the current look and feel; setOpaque(true) further down
        // is what lets a JLabel paint this background at all.
        item.setBackground(
                (Color) UIManager.getLookAndFeelDefaults().get("ToolTip.background"));
        item.setForeground(
                (Color) UIManager.getLookAndFeelDefaults().get("ToolTip.foreground"));
        item.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pop.setBorder(BorderFactory.createLineBorder(MileNixColor.controlDkShadow, 1));
        item.setOpaque(true);
        pop.add(item);
        pop.setDoubleBuffered(false);
	}
	
	/**
	 * Subclasses may override this to show other text; the default is the plain integer value.
	 */
	protected String getInfoText() {
		return slider.getValue() + "";
	}

    protected void showToolTip(MouseEvent me) {
        item.setText(getInfoText());

        int x = me.getX();

        // The first show places the popup relative to the slider. After that it is moved in screen
        // coordinates, which is why the other branch adds the slider's screen position.
        if (!pop.isShowing()) {
            pop.show(me.getComponent(), x - 5, Y_OFFSET);
        } else {
            try {
                Point p = me.getComponent().getLocationOnScreen();
                // Move the popup in steps of 10 pixels
                p.translate((x - 5) / 10 * 10, Y_OFFSET);
                pop.setLocation(p);
            } catch (IllegalComponentStateException icse) {
            }
        }

    }

    public void mouseDragged(MouseEvent me) {
        showToolTip(me);
    }

    public void mouseMoved(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
        showToolTip(me);
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
        pop.setVisible(false);
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }
}
