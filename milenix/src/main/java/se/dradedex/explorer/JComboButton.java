package se.dradedex.explorer;

import net.milenix.component.HasIcon;

import se.dradedex.component.JPlainButton;
import se.dradedex.util.Multilingual;

/**
 * A button that cycles through its items when clicked.
 */
public class JComboButton<E> extends JPlainButton implements Multilingual {
	
	private final E[] items;
	private int selectedIndex;
	
	protected boolean showLabel = true;
	
	/**
	 * Construct a combo button.
	 *
	 * @param items The objects.
	 */
	public JComboButton(E[] items) {
		this(items, true);
	}
	
	/**
	 * Construct a combo button that shows the selected item either
	 * as text or as a tooltip.
	 *
	 * @param items The objects.
	 * @param showLabel Whether to show the selected item as text.
	 */
	public JComboButton(E[] items, boolean showLabel) {	
		this.items = items;
		this.showLabel = showLabel;
		addActionListener(ae -> next());
		// setSelectedIndex reads the old item first, so items must not be empty.
		setSelectedIndex(0);
	}

	/**
	 * Get the selected item.
	 *
	 * @return The selected item.
	 */
	public E getSelectedItem() {
		return items[selectedIndex];
	}

	/**
	 * Set the selected item.
	 *
	 * @param selected The item.
	 */
	public void setSelectedItem(E selected) {
		for (int i = 0; i < items.length; i++) {
			// The first equal item wins. With no match the selection stays unchanged, and a null
			// item in the array throws.
			if (items[i].equals(selected)) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Set the selected index.
	 *
	 * @param index The index.
	 */
	public void setSelectedIndex(int index) {
		E oldSelectedItem = getSelectedItem();
		selectedIndex = index;
		if (showLabel) {
			setText(items[index].toString());
		} else {
			setText(null);
			setToolTipText(items[index].toString());
		}
		// Only HasIcon items replace the icon; otherwise the previous icon stays.
		if (items[index] instanceof HasIcon) {
			setIcon(((HasIcon)items[index]).getIcon());
		}
		firePropertyChange("selectedItem", oldSelectedItem, getSelectedItem());
	}

	// Action
	
	/**
	 * Show the next item.
	 */
	public void next() {
		int i = selectedIndex + 1;
		if (i >= items.length) {
			i = 0;
		}
		setSelectedIndex(i);
	}
	
	@Override
	public void languageUpdated() {
		// Reapplying the index refreshes the translated text. No change event fires because old
		// and new items are equal.
		setSelectedIndex(selectedIndex);
	}

	@Override
	public boolean isShowLabel() {
		 return showLabel;
	}
	
	@Override
	public void setShowLabel(boolean showLabel) {
		// The new mode takes effect at the next selection change.
		this.showLabel = showLabel;
	}
}
