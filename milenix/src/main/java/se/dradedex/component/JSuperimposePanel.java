package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RepaintManager;

/**
 * A card-layout panel that cross-fades between cards. It renders into an offscreen buffer and
 * draws the previous buffer over it with falling alpha.
 */
public class JSuperimposePanel extends JPanel {

	/**
	 * The buffer image where we render the panel.
	 */
	protected Image buf;

	/**
	 * The buffer image from where we fade away. Usually set to <code>buf</code>
	 * before rendering a new panel in it.
	 */
	protected Image fromBuf;
	
	/**
	 * The alpha of the transition
	 */
	protected volatile float alpha;
	
	protected Component lastVisibleComponent;

	/**
	 * The thread driving the current transition; only this one may change alpha or end it.
	 */
	private volatile Thread animator;

	private static class SuperimposeRepaintManager extends RepaintManager {

		@Override
		public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
			// Any repaint below a JSuperimposePanel is widened to that whole panel, since children
			// are only seen through its buffer. The outermost such panel wins. Nothing is queued
			// under a hidden ancestor.
			for (Container parent = c.getParent(); parent instanceof JComponent; parent = parent.getParent()) {
				if (!parent.isVisible()) {
					// If the component is invisible then we must not repaint it
					return;
				}
				if (parent instanceof JSuperimposePanel) {
					c = (JComponent)parent;
					Rectangle bounds = c.getBounds();
					x = bounds.x;
					y = bounds.y;
					w = bounds.width;
					h = bounds.height;
				}
			}
			super.addDirtyRegion(c, x, y, w, h);
		}
	}

	public JSuperimposePanel(CardLayout cl) {
		// Not double-buffered, because the panel keeps its own buffer.
		super(cl, false);
		setOpaque(false); // We paint the contained panels to the buffer ourselves
	}

	public JSuperimposePanel() {
		this(new CardLayout());
	}

	public CardLayout getCardLayout() {
		return (CardLayout)getLayout();
	}

	public Component getVisibleComponent() {
		for (Component c : getComponents()) {
			if (c.isVisible()) {
				return c;
			}
		}
		// paint needs at least one visible card, so it throws on an empty panel.
		throw new RuntimeException("No visible components");
	}

	/**
	 * We draw the current component to a buffer image first, then mix with the
	 * old image and transfer to this graphics object. If the buffer is trashed,
	 * we re-create it.
	 */
	@Override
	public void paint(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		
		// Check if current visible panel has changed. If so, the old panel goes into
		// the fromBuf, and the new panel is rendered to the buf (we are going
		// to paint to buf in this method)
		Component visibleComponent = getVisibleComponent();
		// A card switch is detected at paint time. The very first paint has no buffer, so it does
		// not fade.
		if (visibleComponent != lastVisibleComponent && buf != null) {
			synchronized (this) {
				fromBuf = buf;
				buf = null;
				alpha = 1;
				if (animator != null) {
					animator.interrupt();
				}
				// Alpha steps 1, 0.84, 0.68 and so on every 30 ms, giving about seven repaints over
				// roughly 210 ms. It ends at -0.12.
				animator = new Thread("animator") {
					@Override
					public void run() {
						try {
							synchronized (JSuperimposePanel.this) {
								if (animator == this) {
									alpha = 1;
								}
							}
							while (alpha >= 0f && animator == this) {
								sleep(30);
								JSuperimposePanel.this.repaint();
								synchronized (JSuperimposePanel.this) {
									if (animator == this) {
										alpha -= 0.16f;
									}
								}
							}
						} catch (InterruptedException ex) {
						}
						synchronized (JSuperimposePanel.this) {
							if (animator == this) {
								// Clearing fromBuf ends the transition, and later paints take the plain path.
								JSuperimposePanel.this.fromBuf = null;
								animator = null;
							}
						}
					}
				};
				animator.start();
			}
		}
		lastVisibleComponent = visibleComponent;
		
		// See if we have a buffer
		Graphics2D bufG;
		
		int w = getWidth();
		int h = getHeight();
		
		// The buffer is recreated when the size changes; otherwise it is cleared and reused.
		if (buf == null || buf.getWidth(null) != w || buf.getHeight(null) != h) {
			// re-create buffer
			buf = createImage(w, h);
			bufG = (Graphics2D) buf.getGraphics();
		} else {
			bufG = (Graphics2D) buf.getGraphics();
			bufG.clearRect(0, 0, w, h);
		}

		if (fromBuf != null) {
			// Render new component below
			super.paint(bufG);

			// Render old component above
			if (alpha < 0) {
				alpha = 0;
			}
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			bufG.setComposite(composite);
			bufG.drawImage(fromBuf, 0, 0, null);
		} else {
			// No transition in progress, simply paint panel
			super.paint(bufG);
		}

		bufG.dispose();

		// Paint buffer to the graphics object
		g.drawImage(buf, 0, 0, null);
	}
	
	/**
	 * Demo: shows the red card, then after two seconds switches to green to show the fade.
	 */
	public static void main(String[] args) throws InterruptedException {
		JFrame f = new JFrame("Superimposed panels");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JSuperimposePanel panels = new JSuperimposePanel();
		
		Font bigFont = new Font("Dialog", Font.BOLD, 48);
		
		JPanel redPanel = new JPanel();
		redPanel.setBackground(Color.red);
		JLabel red = new JLabel("Red");
		red.setFont(bigFont);
		red.setForeground(Color.black);
		redPanel.add(red, BorderLayout.CENTER);
		
		JPanel greenPanel = new JPanel();
		greenPanel.setBackground(Color.green);
		JLabel green = new JLabel("Green");
		green.setFont(bigFont);
		green.setForeground(Color.black);
		greenPanel.add(green, BorderLayout.CENTER);
		
		panels.add(redPanel, "red");
		panels.add(greenPanel, "green");
		
		f.add(panels, BorderLayout.CENTER);
		
		f.setSize(300, 300);
		f.setLocationRelativeTo(null);
		f.setVisible(true);

		Thread.sleep(2000);
		
		panels.getCardLayout().show(panels, "green");
	}
}
