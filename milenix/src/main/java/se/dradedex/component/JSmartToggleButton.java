/*
 * A toggle button that can show its text either as a label or only as a tooltip, with an optional
 * different text while selected. setText routes text by showLabel, and the getText and
 * getToolTipText overrides swap in selectedText when selected.
 */
package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JToggleButton;

public class JSmartToggleButton extends JToggleButton {
	
	/**
	 * Field initializers run after the superclass constructor, so during super(action) this still
	 * reads false and the action's text goes to the tooltip; init then applies the name again with
	 * the final flag.
	 */
	private boolean showLabel = true;
	private Action action;
	/**
	 * Shown instead of the text while selected, if set.
	 */
	private String selectedText;
	
	public JSmartToggleButton() {
		super();
		init();
	}
	
	public JSmartToggleButton(Action action) {
		super(action);
		this.action = action;
		init();
	}
	
	public JSmartToggleButton(Action action, boolean showLabel) {
		super(action);
		this.action = action;
		this.showLabel = showLabel;
		init();
	}
	
	private void init() {
		if (action != null) {
			setText((String)action.getValue(Action.NAME));
		}
		// Toggling changes the displayed text and so its size, hence the relayout as well as the
		// repaint.
		addItemListener(e -> {
			if (selectedText != null) {
				revalidate();
				repaint();
			}
		});
	}

	/**
	 * Sets the text shown, as label or tooltip like the text, while the button is selected.
	 */
	public void setSelectedText(String selectedText) {
		this.selectedText = selectedText;
		revalidate();
		repaint();
	}

	@Override
	public String getText() {
		if (showLabel && selectedText != null && isSelected()) {
			return selectedText;
		}
		return super.getText();
	}

	@Override
	public String getToolTipText() {
		if (!showLabel && selectedText != null && isSelected()) {
			return selectedText;
		}
		return super.getToolTipText();
	}

	@Override
	public void setText(String text) {
		if (showLabel) {
			super.setText(text);
		} else {
			setToolTipText(text);
		}
	}
}
