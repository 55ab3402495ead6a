/*
 * Draws a flat toolbar button whose rounded background appears only while the pointer is over it,
 * with an optional rounded outline otherwise. A mouse listener set up in init keeps the mouseOver
 * and mousePressed flags current and requests repaints, and paintComponent reads those flags to
 * choose fill, outline or nothing before the standard text and icon are drawn. When showLabel is
 * false, setText sends the text to the tooltip instead.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.ButtonUI;

import se.dradedex.milenix.MileNixColor;

/**
 * A tool bar button that with a more fancy behavior
 * that also handles anti aliasing etc.
 *
 */
public class JSiteButton extends JButton {
	protected boolean showLabel = true;
	protected boolean mouseOver = false;
	protected boolean mousePressed = false;
	private boolean borderPainted = true;
	private int borderRadius = 4;

	private boolean uiSet;

	public JSiteButton() {
		super();
		init();
	}

	public JSiteButton(String text, Icon icon) {
		super(null, icon);
		init();
		setText(text);
	}

	public JSiteButton(Action a) {
		this(a, true);
	}

	/**
	 * showLabel is assigned before setAction so that text taken from the action already goes to
	 * the tooltip when labels are hidden.
	 */
	public JSiteButton(Action a, boolean showLabel) {
		this.showLabel = showLabel;
		setAction(a);
		init();
	}

	public JSiteButton(String text) {
		init();
		super.setText(text);
	}
	
	public JSiteButton(Icon icon) {
		super(icon);
		init();
	}
	
	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	/**
	 * JButton's constructor installs the first UI through this method; uiSet has no initializer,
	 * so the true it sets then survives field initialization and later look-and-feel updates are
	 * ignored.
	 */
	public void setUI(ButtonUI newUI) {
		if (!uiSet) {
    	// Only the first UI is accepted
    	super.setUI(newUI);
    	uiSet = true;
    }
	}

	public boolean isBorderPainted() {
		return borderPainted;
	}

	public void setBorderPainted(boolean b) {
		borderPainted = b;
		repaint();
	}

	/**
	 * Swing's own border painting is turned off so any outline comes from paintComponent; the
	 * empty border pads 4 px above and below and 6 px at the sides.
	 */
	private void init() {
		super.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
		setContentAreaFilled(false);
		super.setBorderPainted(false);
		setFocusable(false);
		setOpaque(false);
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				mouseOver = false;
				repaint();
			}

			public void mousePressed(MouseEvent e) {
				mousePressed = true;
			}

			public void mouseReleased(MouseEvent e) {
				mousePressed = false;
				repaint();
			}

			public void mouseEntered(MouseEvent e) {
				mouseOver = true;
				repaint();
			}

			public void mouseExited(MouseEvent e) {
				mouseOver = false;
				repaint();
			}
		});
	}

	protected void paintComponent(Graphics g2d) {
		Graphics2D g = (Graphics2D) g2d;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
		
		if (isEnabled()) {
      // While pressed, the fill colour is the background darkened by 10 through
      // MileNixColor.darken.
      g.setColor(mousePressed ? MileNixColor.darken(getBackground(),10) : getBackground());
		} else {
		  g.setColor(SystemColor.textInactiveText);
		}

    // Arcs take a diameter, so the default radius of 4 gives arcs of 8; the -1 keeps the right and
    // bottom edges inside the component.
    if (mouseOver && isEnabled())
      g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1,	borderRadius*2, borderRadius*2);
		else if (borderPainted)
			g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1,
					borderRadius*2, borderRadius*2);
		// Called last so the text and icon sit over the fill or outline.
		super.paintComponent(g);
	}

	public int getBorderRadius() {
		return borderRadius;
	}

	public void setBorderRadius(int borderRadius) {
		this.borderRadius = borderRadius;
	}

	public void setText(String text) {
		if (showLabel)
			super.setText(text);
		else
			setToolTipText(text);
	}
}
