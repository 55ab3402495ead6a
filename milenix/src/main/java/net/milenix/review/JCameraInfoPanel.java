/*
 * Shows camera details for one album object as white text over a smoke-glass panel. Collapsed, it
 * shows the name followed by dots; expanded, it shows the printed metadata as HTML with one entry
 * per line. Hovering expands it and leaving collapses it unless it is pinned. A click toggles the
 * pin and sets the expanded state to match, and a pinned panel paints a pin icon in its top-right
 * corner.
 */
package net.milenix.review;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.CameraMetadataPrinter;
import se.dradedex.milenix.Icons;

public class JCameraInfoPanel extends JSmokeGlassPanel {
	private static final Icon PIN_ICON = Icons.toolbar("pin");
	private AlbumObject ao;
	private JLabel content = new JLabel();
	private boolean expanded = false;
	private boolean pinned;

	public JCameraInfoPanel() {
		content.setFont(content.getFont().deriveFont(16f));
		content.setForeground(Color.white);
		content.setOpaque(false);
		add(content);

		setFocusable(false);
		content.setFocusable(false);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				// Collapses only if the pointer really left; the point is tested in this panel's
				// own coordinates.
				if (!pinned && !contains(e.getPoint())) {
					setExpanded(false);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				setExpanded(true);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				setPinned(!pinned);
				// Expansion follows the new pin state, so unpinning collapses the panel even while
				// the pointer is still over it.
				setExpanded(pinned);
			}
		});
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (pinned) {
			// Right-aligned with an 8-pixel margin from the right and top edges.
			PIN_ICON.paintIcon(this, g, getWidth() - PIN_ICON.getIconWidth() - 8, 8);
		}
	}

	public void setAO(AlbumObject ao) {
		this.ao = ao;
		if (ao != null) {
			if (!expanded) {
				content.setText(ao.getName() + "  ...");
			} else {
				CameraMetadataPrinter printer = new CameraMetadataPrinter();
				content.setText("<html>" + printer.printMetadata(ao, "<br>\n") + "</html>");
			}
		} else {
			content.setText("");
		}
		// The label's size changes with its text, so the parent is revalidated; this needs the
		// panel to have a parent.
		getParent().validate();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		boolean oldExpanded = this.expanded;
		if (expanded != oldExpanded) {
			this.expanded = expanded;
			// Rebuilds the label text for the current object in the new mode; a call with an
			// unchanged value does nothing.
			setAO(ao);
		}
	}
}
