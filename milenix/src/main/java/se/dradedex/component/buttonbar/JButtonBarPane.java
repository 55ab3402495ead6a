package se.dradedex.component.buttonbar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabs shown one at a time under a bar of icon buttons, one button per tab. The buttons and the
 * tab components have the same order in getButtonBar and getTabHolder.
 */
public class JButtonBarPane extends JPanel {

	private final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 2));
	private final CardLayout cards = new CardLayout();
	private final JPanel tabHolder = new JPanel(cards);
	private ButtonGroup group = new ButtonGroup();
	private Component selected;

	public JButtonBarPane() {
		super(new BorderLayout());
		add(buttonBar, BorderLayout.NORTH);
		add(tabHolder, BorderLayout.CENTER);
	}

	public JPanel getButtonBar() {
		return buttonBar;
	}

	public JPanel getTabHolder() {
		return tabHolder;
	}

	/**
	 * Adds a tab with its button last. The first tab added is shown.
	 */
	public void addTab(String title, Icon icon, Component comp) {
		JToggleButton button = new JToggleButton(title, icon);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setFocusable(false);
		button.addActionListener(e -> show(comp));
		group.add(button);
		buttonBar.add(button);
		tabHolder.add(comp, cardName(comp));
		if (selected == null) {
			show(comp);
		}
		revalidate();
	}

	private static String cardName(Component comp) {
		return String.valueOf(System.identityHashCode(comp));
	}

	/**
	 * @return the index of the tab, or -1 if it is not a tab here
	 */
	public int indexOfTab(Component comp) {
		for (int i = 0; i < tabHolder.getComponentCount(); i++) {
			if (tabHolder.getComponent(i) == comp) {
				return i;
			}
		}
		return -1;
	}

	public void setTitleAt(int index, String title) {
		((AbstractButton) buttonBar.getComponent(index)).setText(title);
	}

	public Component getSelectedComponent() {
		return selected;
	}

	/**
	 * Shows the given tab and selects its button.
	 */
	public void show(Component comp) {
		int index = indexOfTab(comp);
		if (index < 0) {
			return;
		}
		((AbstractButton) buttonBar.getComponent(index)).setSelected(true);
		cards.show(tabHolder, cardName(comp));
		if (selected != comp) {
			selected = comp;
			fireStateChanged();
		}
	}

	/**
	 * Removes a tab with its button. When the shown tab goes, the first remaining one is shown.
	 */
	@Override
	public void remove(Component comp) {
		int index = indexOfTab(comp);
		if (index < 0) {
			super.remove(comp);
			return;
		}
		AbstractButton button = (AbstractButton) buttonBar.getComponent(index);
		group.remove(button);
		buttonBar.remove(index);
		tabHolder.remove(index);
		if (selected == comp) {
			selected = null;
			if (tabHolder.getComponentCount() > 0) {
				show(tabHolder.getComponent(0));
			} else {
				fireStateChanged();
			}
		}
		revalidate();
		repaint();
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
			l.stateChanged(e);
		}
	}
}
