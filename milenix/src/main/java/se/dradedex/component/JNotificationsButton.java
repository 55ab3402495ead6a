/*
 * Toolbar button with a megaphone icon that draws a red rounded badge with the notification count
 * at its top-right corner, but only when the count is above zero. The count is a static field, so
 * setNotifications on one instance changes what every instance paints, though only that instance
 * is repainted. updateUI sets the icon again so a look and feel change picks the right margin.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Action;

import se.dradedex.milenix.Icons;
import se.dradedex.util.Platform;

public class JNotificationsButton extends JToolBarButton {

	static int notifications = 0;

	public JNotificationsButton(Action action) {
		super(action, false);
		setIcon();
	}

	@Override
	public void updateUI() {
		super.updateUI();
		setIcon();
	}

	public void setNotifications(int numberOfNotifications) {
		JNotificationsButton.notifications = numberOfNotifications;
		repaint();
	}

	private void setIcon() {
		// Put in the margin only for non-Aqua look and feels.
		setIcon(("com.apple.laf.AquaButtonUI".equals(getUI().getClass().getName()))
				? Icons.small("megaphone")
				: new MarginIcon(new Insets(0, 0, 0, 8), Icons.small("megaphone")));
	}

	public int getNotifications() {
		return notifications;
	}

	@Override
	public void paintBorder(Graphics g2d) {
		super.paintBorder(g2d);

		Graphics2D g = (Graphics2D) g2d.create();
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		if (!Platform.isMac())
			g.setFont(new Font("SansSerif", Font.BOLD, 11));
		else
			g.setFont(new Font("Helvetica", Font.BOLD, 12));
		FontMetrics metrics = g.getFontMetrics();

		int fh = metrics.getHeight();
		int fw = metrics.stringWidth("" + notifications);
		int h = fh;
		// The badge is at least as wide as the font is tall, so a single digit gives a round
		// badge. For example, with font height 14 and "12" 14 wide, w becomes 20, then 19 off Mac,
		// and h becomes 13.
		int w = Math.max(fh, fw);
		if (notifications > 9)
			w += 6;

		if (Platform.isMac()) {
			w += 1;
			h += 1;
		} else { // Linux, Windows
			w -= 1;
			h -= 1;
		}

		if (notifications > 0) {
			g.setColor(new Color(0, 0, 0, 100));
			// Three layers: a dark shadow shifted 2 pixels right and down, a white rim, then the
			// red gradient inset by 1 pixel inside the rim.
			fillSemi(g, getWidth() - w - 1, 2, w + 1, h + 1);
			g.setColor(Color.white);
			fillSemi(g, getWidth() - w - 3, 0, w + 1, h + 1);

			// Draw inner background
			GradientPaint gradient = new GradientPaint(0, 0, new Color(0xff8888), 0, 10, Color.RED, false);
			g.setPaint(gradient);

			fillSemi(g, getWidth() - w - 2, 1, w - 1, h - 1);

			g.setColor(Color.white);
			if (Platform.isMac())
				g.translate(-1, -0.5);
			else
				// Linux, Windows
				g.translate(-1, -1);
			// Centres the digits within the badge, which spans from getWidth() - w - 2 to
			// getWidth() - 2.
			g.drawString("" + notifications, getWidth() - 2 - (w + fw) / 2, h - 2);
			g.dispose();

		}
	}

	private void fillSemi(Graphics2D g, int x, int y, int width, int height) {
		// An arc equal to the height makes both ends full semicircles.
		g.fillRoundRect(x, y, width, height, height, height);
	}
}
