/*
 * Panel with a clickable title row that shows or hides a content panel. Every add overload is
 * redirected to the content panel, so callers fill the content while the outer BorderLayout holds
 * only the title (NORTH), the content (CENTER) and a bottom rule (SOUTH). Content and rule are
 * attached only while expanded. The title carries its own underline only while collapsed.
 * setExpanded keeps the layout, the label's triangle and an "expanded" property change in step.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;

/**
 * Collapsible panel with a clickable title.
 * 
 */
public class JCollapsiblePanel extends JPanel implements JComponentHolder {
	/**
	 * Content panel type that also implements JComponentHolder.
	 */
	private static class JComponentHolderPanel extends JPanel implements JComponentHolder {}

	/**
	 * Empty fixed-size icon. It reserves room for the triangle, which is
	 * painted by JTriangleLabel itself.
	 */
	private static ImageIcon collapsedTriangle = new ImageIcon(
			new BufferedImage(9,9,BufferedImage.TYPE_4BYTE_ABGR));

	private static ImageIcon expandedTriangle = 
		new ImageIcon(JCollapsiblePanel.class.getResource("images/triangle1-dark.png"));

	/**
	 * Uses JPanel's default FlowLayout unless a constructor sets another layout before init.
	 */
	private JPanel contentPanel = new JComponentHolderPanel();

	/**
	 * Internal layout code calls super.add, because these overrides send every child to the
	 * content panel.
	 */
	@Override
	public void add(Component comp, Object constraints, int index) {
		contentPanel.add(comp, constraints, index);
	}

	@Override
	public void add(Component comp, Object constraints) {
		contentPanel.add(comp, constraints);
	}

	@Override
	public Component add(Component comp, int index) {
		return contentPanel.add(comp, index);
	}

	@Override
	public Component add(String name, Component comp) {
		return contentPanel.add(name, comp);
	}

	@Override
	public Component add(Component comp) {
		return contentPanel.add(comp);
	}

	/**
	 * The empty 9x9 icon sizes the label. JTriangleLabel draws the triangle into that space.
	 */
	private JTriangleLabel titleLabel = new JTriangleLabel(collapsedTriangle);

	private JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));

	private Border titleBorder = 
		BorderFactory.createMatteBorder(0,0,1,0,SystemColor.lightGray);

	private JPanel bottomPanel = new JPanel();

	/**
	 * Starts collapsed, so the content panel is not attached until the first expand.
	 */
	private boolean expanded = false;

	public JCollapsiblePanel() {
		init(null);
	}

	public JCollapsiblePanel(LayoutManager layout) {
		contentPanel.setLayout(layout);
		init(null);
	}

	public JCollapsiblePanel(String title) {
		init(title);
	}

	public JCollapsiblePanel(String title, LayoutManager layout) {
		contentPanel.setLayout(layout);
		init(title);
	}

	private void init(String title) {
		// The outer layout is fixed, and the caller's layout goes to the content panel. All parts
		// are non-opaque so the parent's background shows through.
		super.setLayout(new BorderLayout());
		super.setOpaque(false);
		titlePanel.setOpaque(false);
		contentPanel.setOpaque(false);
		bottomPanel.setOpaque(false);

		titlePanel.setBorder(titleBorder);

		titleLabel.setText(title);

		// When the "mrj.version" system property is set, the title font is made one point smaller.
		if (System.getProperty("mrj.version")!=null) {
			Font f = titleLabel.getFont();
			titleLabel.setFont(f.deriveFont(f.getSize2D()-1f));
		}

		titlePanel.add(titleLabel);
		super.add(titlePanel, BorderLayout.NORTH);

		// Clicks anywhere on the title row toggle the panel. The hand cursor is set on this outer
		// panel.
		titlePanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setExpanded(!expanded);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(Cursor.getDefaultCursor());
			}            
		});

		bottomPanel.setBorder(
				BorderFactory.createMatteBorder(0,0,1,0,SystemColor.lightGray));
	}

	public JLabel getLabel() {
		return titleLabel;
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	/**
	 * When expanded, the new panel replaces the old one in the layout right away. When collapsed,
	 * it is attached on the next expand. Later add calls go to the new panel either way.
	 */
	public void setContentPanel(JPanel contentPanel) {
		if (expanded) {
			super.remove(this.contentPanel);
			super.add(contentPanel, BorderLayout.CENTER);
			invalidate();
		}

		this.contentPanel = contentPanel;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		// An unchanged state returns early, so components are never added twice and no event
		// fires.
		if (this.expanded == expanded) return;

		this.expanded=expanded;
		titleLabel.setExpanded(expanded);

		if (expanded) {
			super.add(contentPanel, BorderLayout.CENTER);
			titlePanel.setBorder(null);
			super.add(bottomPanel, BorderLayout.SOUTH);
		} else {
			titlePanel.setBorder(titleBorder);
			super.remove(contentPanel);
			super.remove(bottomPanel);
		}

		// Invalidating and then validating the parent makes the container relayout for the changed
		// height.
		invalidate();

		if (getParent()!=null)
			getParent().validate();

		// The old value is just the negation, which is right because an unchanged state has
		// already returned.
		firePropertyChange("expanded", !expanded, expanded);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public String getTitle() {
		return titleLabel.getText();
	}

	/**
	 * Keeps its own expanded flag, which the outer setExpanded updates, and draws the triangle
	 * relative to the icon size.
	 */
	class JTriangleLabel extends JLabel {
		private boolean expanded = false;

		public JTriangleLabel(Icon image) {
			super(image);
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		@Override
		protected void paintComponent(Graphics g2) {
			Graphics2D g = (Graphics2D) g2;            

			// Set before super.paintComponent, so the title text and triangle are both drawn at
			// 75% opacity.
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.75f);
			g.setComposite(composite);

			super.paintComponent(g);

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			g.setColor(getForeground());
			
			Insets in = getInsets();
			Icon icon = getIcon();
			AffineTransform backup = g.getTransform();

			// Half-pixel nudges differ by platform to line the triangle up with the text.
			if (Platform.isWindows())
				g.translate(0,0.5);

			if (Platform.isMac())
				g.translate(0.5,0);
			
			int yOff = getHeight()/2;
			
			// The origin moves to the left inset and the vertical center, so triangle y values are
			// relative to the middle.
			g.translate(in.left,yOff);
			// With the 9x9 icon, expanded gives points (4,4), (0,-3), (9,-3), which point down.
			// Collapsed gives (9,0), (1,4), (1,-4), which point right.
			if (expanded) {
				g.fillPolygon(
						new int[] {icon.getIconWidth()/2,0,icon.getIconWidth()},
						new int[] {icon.getIconHeight()/2,1-icon.getIconHeight()/2,1-icon.getIconHeight()/2},
						3);
			} else {
				g.fillPolygon(
						new int[] {icon.getIconWidth(),1,1},
						new int[] {0,icon.getIconHeight()/2,-icon.getIconHeight()/2},
						3);					
			}
			// Restores the transform so translations do not leak into later painting.
			g.setTransform(backup);	
		}
	}
}
