package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button drawn as a translucent dark rounded pane, for use on top of images. A discrete glass
 * button shows its pane only while the mouse is over it.
 */
public class JGlassButton extends JButton {

	private int borderRadius = 6;
	private float borderOpacity = 0.25f;
	private boolean discrete = false;

	public JGlassButton(Action action) {
		super(action);
		init();
	}

	public JGlassButton(Icon icon) {
		super(icon);
		init();
	}

	private void init() {
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setRolloverEnabled(true);
		setForeground(Color.white);
	}

	public void setBorderRadius(int borderRadius) {
		this.borderRadius = borderRadius;
		repaint();
	}

	/**
	 * The opacity of the pane, 0 to 1; it gets more opaque while hovered and pressed.
	 */
	public void setBorderOpacity(float borderOpacity) {
		this.borderOpacity = borderOpacity;
		repaint();
	}

	/**
	 * Takes effect at the next paint; the edit panel switches it around each paint of its overlay,
	 * so asking for a repaint here would paint without end.
	 */
	public void setDiscrete(boolean discrete) {
		this.discrete = discrete;
	}

	@Override
	protected void paintComponent(Graphics g) {
		ButtonModel m = getModel();
		if (!discrete || m.isRollover() || m.isPressed()) {
			float opacity = borderOpacity;
			if (m.isPressed()) {
				opacity *= 2;
			} else if (m.isRollover()) {
				opacity *= 1.5f;
			}
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(new Color(0, 0, 0, Math.min(255, Math.round(opacity * 255))));
			g2.fillRoundRect(0, 0, getWidth(), getHeight(), borderRadius * 2, borderRadius * 2);
			g2.dispose();
		}
		super.paintComponent(g);
	}
}
