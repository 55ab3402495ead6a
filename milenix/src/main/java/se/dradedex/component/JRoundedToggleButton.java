/*
 * A toggle button that shows its text through a child JLabel and paints a pill-shaped highlight
 * when selected. Listeners on its ToggleAction keep the label color, the label text and the
 * enabled state in step with the action.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

import se.dradedex.milenix.MileNixColor;

/**
 *
 * A toggle button painted with a rounded highlight when selected.
 * 
 */
public class JRoundedToggleButton extends JToggleButton {

	private JLabel label;

	public JRoundedToggleButton(ToggleAction action) {
		super(action);
		// Runs before init, so label is still null here, which the override allows.
		setEnabled(action.isEnabled());
		init();
		// Any property change of the action re-syncs the label color with the selection state.
		action.addPropertyChangeListener(evt -> synkLabelColor());
		synkLabelColor();
		action.addPropertyChangeListener((PropertyChangeEvent evt) -> {
			if ("Name".equals(evt.getPropertyName())) {
				label.setText((String)evt.getNewValue());
			} else if ("enabled".equals(evt.getPropertyName())){
				setEnabled((Boolean)evt.getNewValue());
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (label != null) {
			label.setEnabled(enabled);
		}
	}

	private void synkLabelColor() {
		label.setForeground(isSelected() ? MileNixColor.textHighlightText :
			MileNixColor.textText);
	}

	private void init() {
		label = new JLabel(getText());
		label.setOpaque(false);
		label.setEnabled(isEnabled());
		add(label);
		setBorderPainted(false);
		setBorder(BorderFactory.createEmptyBorder(1, 6, 2, 6));
	}

	@Override
	protected void paintComponent(Graphics g2d) {
		Graphics2D g = (Graphics2D)g2d;
		// super.paintComponent is not called, so the button's own text and icon are not drawn; the
		// child label shows the text.
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		if (isSelected()) {
			g.setColor(MileNixColor.textHighlight);
			// An arc equal to the height gives semicircular ends.
			g.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
		}
	}

}
