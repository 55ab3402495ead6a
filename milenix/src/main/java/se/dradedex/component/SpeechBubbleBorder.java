package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.border.Border;

/**
 * Draw speech bubble frame around text areas and keep the padding between text
 * and border thick enough to put a tip. The bubble sides are rotated by use of
 * quadrants in the interval {@code 0..3}.
 */
public class SpeechBubbleBorder implements Border {

	private enum Side {
		TOP,
		RIGHT,
		BOTTOM,
		LEFT
	}

	private enum TipPosition {
		FIRST,
		CENTERED,
		LAST
	}

	/**
	 * Location for which side the tip will be located.
	 */
	private Side tipSide = Side.TOP;
	
	/**
	 * Location for where on the side the tip will be located (first, last or in the middle).
	 */
	private TipPosition tipPosition = TipPosition.LAST;
	
	/**
	 * The radius of rounded corners.
	 */
	private int r = 6;
	
	/**
	 * Padding around text
	 */
	private int padding = 12;
	
	private int tipHeight = 8;
	private int outlineThickness = 2;
	private Color outlineColor = Color.black;
	
	public SpeechBubbleBorder(Hour tip) {
		// Maps v = tip.value() to a side and position. For example, v=0 gives TOP/CENTERED, v=1
		// gives TOP/LAST, v=2 gives RIGHT/FIRST and v=11 gives (12/3)%4 = TOP with 12%3 = FIRST.
		tipSide = Side.values()[((tip.value() + 1) / 3) % 4];
		tipPosition = TipPosition.values()[(tip.value() + 1 - tipSide.ordinal() * 3) % 3];
	}
	
	/* Adds one side to the path */
	private void appendSide(GeneralPath path, int length, int rotations) {
		GeneralPath sidePath = new GeneralPath();
		sidePath.moveTo(0f, 0f);
		int tipDistance = 0;
		if (rotations == tipSide.ordinal()) {
			switch (tipPosition) {
			case FIRST:
				/* Tip starts one tipHeight from the start of the side */
				tipDistance = tipHeight;
				break;
			case CENTERED:
				/* Tip centered on the side */
				tipDistance = (length / 2) - tipHeight;
				break;
			case LAST:
			default:
				/* Tip ends one tipHeight before the rounded corner */
				tipDistance = length - 3 *tipHeight - r;
				break;
			}
			sidePath.lineTo(tipDistance, 0f);
			sidePath.lineTo(tipDistance + tipHeight, -tipHeight);
			sidePath.lineTo(tipDistance + 2 * tipHeight, 0);
		}
		sidePath.lineTo(length - r, 0f);
		sidePath.curveTo(length - r, 0, length, 0, length, r);
		Point2D origin = path.getCurrentPoint();
		AffineTransform transform = AffineTransform.getTranslateInstance(origin.getX(), origin.getY());
		// Each side is drawn along +x with the tip toward -y, then turned a quarter per rotation
		// and moved to the path's end.
		transform.concatenate(AffineTransform.getQuadrantRotateInstance(rotations, 0, 0));
		/* The path starts from 0,0 in the current normalized coordinates, but we're appending to the main path */
		path.append(sidePath.createTransformedShape(transform), true);
	}
	
	/**
	 * @return pixels from component's border to the first tip
	 */
	int getTipOffset() {
		// With the defaults: 2 + 6 + 8 + 8 = 24.
		return outlineThickness + r + tipHeight + tipHeight;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2d = (Graphics2D) g;
		RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHints(qualityHints);
		
		g2d.setPaint(c.getBackground());
		AffineTransform backup = g2d.getTransform();
		int w = width - outlineThickness;
		int h = height - outlineThickness;
		g2d.translate(outlineThickness / 2, outlineThickness / 2);
		// A tip on TOP or LEFT points into negative coordinates, so the drawing shifts by
		// tipHeight.
		if (tipSide == Side.TOP) {
			g2d.translate(0, tipHeight);
		}
		if (tipSide == Side.LEFT) {
			g2d.translate(tipHeight, 0);
		}
		int[] sides = new int[] {w, h, w, h};
		// The two sides next to the tip side are shortened by tipHeight so that the tip fits
		// inside the component bounds.
		sides[(tipSide.ordinal() + 1) % 4] -= tipHeight;
		sides[(tipSide.ordinal() + 3) % 4] -= tipHeight;

		GeneralPath path = new GeneralPath();
		path.moveTo(r, 0f);
		for (int i = 0; i < 4; i++) {
			int length = sides[i];
			// Each side starts after the previous corner curve, which is why the path starts at
			// (r, 0).
			appendSide(path, length - r, i);
		}
		path.closePath();
		
		g2d.fill(path);
		g2d.setPaint(outlineColor);
		Stroke strokeBackup = g2d.getStroke();
		g2d.setStroke(new BasicStroke(outlineThickness));
		g2d.draw(path);
		g2d.setStroke(strokeBackup);
		
		path.toString();
		
		g2d.setTransform(backup);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		int[] paddings = new int[] {padding, padding, padding, padding};
		paddings[tipSide.ordinal()] += tipHeight;
		// Insets take top, left, bottom, right, while the array follows Side order. A TOP tip
		// gives 20, 12, 12, 12.
		return new Insets(paddings[0], paddings[3], paddings[2], paddings[1]);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}

}
