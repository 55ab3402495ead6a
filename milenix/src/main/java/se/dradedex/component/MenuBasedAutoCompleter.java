package se.dradedex.component;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Shows a list of suggestions in a popup under a text component, refreshed as the user types.
 * The arrow keys move in the list, Enter or a click accepts an item and Escape closes the popup.
 * Subclasses fill the list in updateListData and act on the accepted item in acceptedListItem.
 */
public abstract class MenuBasedAutoCompleter<T> {

	private static final int MAX_VISIBLE_ROWS = 10;

	protected final JTextComponent textComp;
	protected final JList<T> list = new JList<>();
	protected final JPopupMenu popup = new JPopupMenu();
	private final JScrollPane scrollPane = new JScrollPane(list);

	public MenuBasedAutoCompleter(JTextComponent textComp) {
		this.textComp = textComp;
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setFocusable(false);
		scrollPane.setBorder(null);
		scrollPane.getVerticalScrollBar().setFocusable(false);
		popup.setFocusable(false);
		popup.add(scrollPane);

		textComp.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});

		// A key listener runs before the key bindings, so the keys handled here do not reach
		// the text component or an open menu.
		textComp.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_DOWN:
					if (popup.isVisible()) {
						moveSelection(1);
					} else {
						showPopup();
					}
					e.consume();
					break;
				case KeyEvent.VK_UP:
					if (popup.isVisible()) {
						moveSelection(-1);
						e.consume();
					}
					break;
				case KeyEvent.VK_ENTER:
					if (popup.isVisible() && list.getSelectedValue() != null) {
						accept(e);
						e.consume();
					}
					break;
				case KeyEvent.VK_ESCAPE:
					if (popup.isVisible()) {
						popup.setVisible(false);
						e.consume();
					}
					break;
				default:
				}
			}
		});

		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int index = list.locationToIndex(e.getPoint());
				if (index >= 0) {
					list.setSelectedIndex(index);
					accept(e);
				}
			}
		});
	}

	private void textChanged() {
		// The document may not be read consistently while it notifies its listeners.
		SwingUtilities.invokeLater(() -> {
			if (textComp.isShowing() && textComp.hasFocus()) {
				showPopup();
			}
		});
	}

	private void moveSelection(int delta) {
		int size = list.getModel().getSize();
		if (size == 0) {
			return;
		}
		int index = Math.max(0, Math.min(size - 1, list.getSelectedIndex() + delta));
		list.setSelectedIndex(index);
		list.ensureIndexIsVisible(index);
	}

	private void accept(InputEvent e) {
		T selected = list.getSelectedValue();
		popup.setVisible(false);
		if (selected != null) {
			acceptedListItem(e, selected);
		}
	}

	/**
	 * Refreshes the list data and shows the popup under the text component, or hides it when
	 * there is nothing to show. Call on the event dispatch thread.
	 */
	protected void showPopup() {
		if (!textComp.isShowing() || !updateListData() || list.getModel().getSize() == 0) {
			popup.setVisible(false);
			return;
		}
		int size = list.getModel().getSize();
		list.setVisibleRowCount(Math.min(size, MAX_VISIBLE_ROWS));
		scrollPane.setPreferredSize(null);
		Dimension d = scrollPane.getPreferredSize();
		d.width = Math.max(d.width, textComp.getWidth());
		scrollPane.setPreferredSize(d);
		popup.pack();
		popup.show(textComp, 0, textComp.getHeight());
	}

	/**
	 * Fills the list from the current text.
	 *
	 * @return false if the popup should not be shown
	 */
	protected abstract boolean updateListData();

	/**
	 * Called when the user accepts an item. By default the item's text replaces the text.
	 *
	 * @param e the key or mouse event that accepted it
	 */
	protected void acceptedListItem(InputEvent e, T selected) {
		textComp.setText(String.valueOf(selected));
	}
}
