/*
 * Draws a step marker over another component (relativeComp): a ring with the step number centred
 * in it, placed in the coordinates of that window's layered pane. getRealBounds works out the
 * ring's square from the target's current location on every call. The text measurement behind it
 * is cached in stringBounds until setStep clears it. The alpha level becomes the paint composite,
 * and showing a hidden marker resets it to fully transparent.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.dradedex.util.LaF;

/**
 * One step in a flowchart of dialogs.
 */
public class JWorkFlowStep extends JComponent {

	private int step;

	private JComponent relativeComp;

	private float alpha = 1.0f;

	private Rectangle2D stringBounds;

	/**
	 * The path is like a.b.c meaning a chain of field names
	 */
	public JWorkFlowStep(final int step, final Object start, final String path) {
		// The chain is resolved at once, so every field along it must already hold its value here.
		this(step, walkPath(start, path));
	}

	public JWorkFlowStep(final int step, final JComponent relativeComp) {
		this.step = step;
		this.relativeComp = relativeComp;
		setFont(new Font("Lucida Grande", Font.BOLD, 36));
		setForeground(LaF.isDark() ? new Color(0xe6, 0xe6, 0x00) : new Color(0x00, 0xc8, 0x00));
		setDoubleBuffered(false);
	}

	/**
	 * Each name is looked up with getDeclaredField on the runtime class of the current value, so
	 * inherited fields are not found; a null part way along fails in getClass, and a
	 * non-JComponent end fails the cast.
	 */
	private static JComponent walkPath(final Object start, final String path) {
		Object current = start;
		String[] fieldNames = path.split("\\.");
		for (String fieldName : fieldNames) {
			try {
				Class<?> clazz = current.getClass();
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				current = field.get(current);
			} catch (NoSuchFieldException ex) {
				throw new RuntimeException("No such field: " + fieldName + " in " + path);
			} catch (SecurityException | IllegalArgumentException | IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}
		return (JComponent) current;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(final float alpha) {
		this.alpha = alpha;
		// getRealBounds needs a Graphics to measure the text, so no repaint is requested before
		// one exists.
		if (getGraphics() != null) {
			repaint(getRealBounds());
		}
	}

	@Override
	public void setVisible(final boolean visible) {
		if (isVisible() && visible) {
			return;
		}
		if (visible) {
			alpha = 0.0f;
		}
		super.setVisible(visible);
	}

	public int getStep() {
		return step;
	}

	public void setStep(final int step) {
		this.step = step;
		stringBounds = null;
		repaint();
	}

	Rectangle getRealBounds() {
		if (stringBounds == null) {
			Graphics g = getGraphics();
			FontMetrics metrics = g.getFontMetrics();
			stringBounds = metrics.getStringBounds("" + step, g);
			g.dispose();
		}
		double w = Math.max(stringBounds.getWidth(), stringBounds.getHeight());

		// The side is 1.2 times the larger text dimension, and the square is centred on the
		// target: text 20 by 42 gives side 50, and a target at (100, 200) sized 80 by 30 gives a
		// square at (115, 190).
		int side = (int) (w * 1.2);
		Point compLoc = getLocationRelativeLayeredPane(relativeComp);
		Dimension compSize = relativeComp.getSize();
		return new Rectangle(compLoc.x + (compSize.width - side) / 2, compLoc.y + (compSize.height - side) / 2, side, side);
	}

	@Override
	protected void paintComponent(final Graphics g2d) {
		super.paintComponent(g2d);
		Graphics2D g = (Graphics2D) g2d.create();
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		if (!relativeComp.isShowing()) {
			g.dispose();
			return;
		}

		Rectangle bounds = getRealBounds();
		Rectangle2D sb = stringBounds;
		int side = bounds.width;

		g.translate(bounds.x, bounds.y);

		AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		g.setComposite(composite);

		if (step > 0) {
			// Subtracting the bounds' origin turns the centred box into a baseline point, since
			// string bounds start at the negative ascent above the baseline.
			float xs = (float) ((side - sb.getWidth()) / 2.0 - sb.getX());
			float ys = (float) ((side - sb.getHeight()) / 2.0 - sb.getY());
			g.drawString("" + step, xs, ys);
		}

		// Ring thickness scales with the font: the 36-point default gives a 4.5-pixel stroke.
		g.setStroke(new BasicStroke(getFont().getSize2D() / 8f));
		g.drawOval(0, 0, side, side);

		g.dispose();
	}

	Point getLocationRelativeLayeredPane(final JComponent comp) {
		Component layeredPane = JWorkFlow.getLayeredPane(SwingUtilities.getWindowAncestor(comp));
		return SwingUtilities.convertPoint(comp.getParent(), comp.getLocation(), layeredPane);
	}

}
