/*
 * Edits an ordered list of string key/value pairs in a two-column table whose last row is always
 * blank and is used to add entries. The shared items list holds the data: MapModel presents it,
 * and setData and getData convert it to and from Parameters. Cut, copy, paste, insert and delete
 * work on the selected row range through the popup menu, and the Delete key also deletes. Cut and
 * copy put MapClip objects on the system clipboard, while paste accepts that flavor or plain text.
 * MapModel becomes the table's model once setHeaderNames installs it, as the two-label constructor
 * does.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.milenix.util.Parameters;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;

/**
 * A map editor using a table.
 *
 */
public class JParametersTable extends JTable implements ClipboardOwner {

	static Icon cutIcon = Icons.small("cut");

	static Icon copyIcon = Icons.small("copy");

	static Icon pasteIcon = Icons.small("paste");

	static Icon removeSelectionIcon = Icons.small("close");

	static Icon insertRowIcon = Icons.small("insert-row");

	/**
	 * The system clipboard is shared with other applications, and cut and copy register this table
	 * as its owner.
	 */
	private Clipboard clipboard = Toolkit.getDefaultToolkit()
			.getSystemClipboard();

	private boolean editable = true;

	/**
	 * The single backing list. Each MapModel reads it directly, so swapping in a new model keeps
	 * the rows.
	 */
	private ArrayList<Map.Entry<String, String>> items = new ArrayList<>();

	private MapModel theModel = new MapModel();

	private Color oddColor;

	Action cutAction = new AbstractAction(Msg.get("edit.cut"), cutIcon) {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Selection is one interval, so the first and last selected indices bound the range.
			// deleteRows clamps that range to stored entries, so the blank row is never removed.
			int[] rows = JParametersTable.this.getSelectedRows();
			if (rows.length > 0) {
				ArrayList<Map.Entry> clip = theModel.deleteRows(rows[0],
						rows[rows.length - 1]);
				// With this table as owner, lostOwnership runs when another source replaces the
				// clipboard.
				clipboard.setContents(new MapClip(clip), JParametersTable.this);
				// Re-checked right away so paste enablement matches the new clipboard contents.
				handlePasteEnabling();
			}
		}

	};

	Action copyAction = new AbstractAction(Msg.get("edit.copy"),
			copyIcon) {

		@Override
		public void actionPerformed(ActionEvent e) {
			int[] rows = JParametersTable.this.getSelectedRows();
			if (rows.length > 0) {
				// getRows returns the stored entry objects themselves, in display order.
				ArrayList<Map.Entry> clip = theModel.getRows(rows[0],
						rows[rows.length - 1]);
				clipboard.setContents(new MapClip(clip), JParametersTable.this);
				handlePasteEnabling();
			}
		}

	};

	Action pasteAction = new AbstractAction(Msg.get("edit.paste"),
			pasteIcon) {

		@Override
		public void actionPerformed(ActionEvent e) {
			Transferable t = clipboard
					.getContents(JParametersTable.this);
			try {
				ArrayList<Map.Entry<String, String>> content;
				// Content offering the map flavor is taken directly as a list of entries; anything
				// else is read as plain text lines.
				if (t.isDataFlavorSupported(MapClip.mapFlavor)) {
					content = (ArrayList<Map.Entry<String, String>>) t.getTransferData(
							MapClip.mapFlavor);
				} else {
					content = parseStringFromClipboard(t);
				}
				int[] rows = JParametersTable.this.getSelectedRows();
				int firstRow = rows.length > 0 ? rows[0] : 0;
				int lastRow = rows.length > 0 ? rows[rows.length - 1] : 0;
				// A multi-row selection is replaced by the pasted rows. A single selected row only
				// has the rows inserted before it. With rows 2..4 selected, those rows are removed
				// and the pasted rows start at 2; with no selection, the rows are pasted at the
				// top.
				if (lastRow > firstRow) {
					theModel.deleteRows(firstRow, lastRow);
				}
				theModel.insertRows(firstRow, content);
			} catch (IOException | UnsupportedFlavorException ex) {
			}
		}

		// Parses plain text lines into key/value rows, split at the first known delimiter
		private ArrayList<Map.Entry<String, String>> parseStringFromClipboard(
				Transferable t) throws UnsupportedFlavorException, IOException {
			ArrayList<Map.Entry<String, String>> rows = new ArrayList<>();
			String content = (String)t.getTransferData(DataFlavor.stringFlavor);
			BufferedReader reader = new BufferedReader(new StringReader(content));
			char[] delims = {'=', '\t', ',', ';', ':' };
			String line;
			// Each line becomes one row. A line with no delimiter becomes a key with an empty
			// value, and an empty line becomes a row that getData later drops.
			while ((line = reader.readLine()) != null) {
				String key = line;
				String value = "";
				int delimIndex = indexOf(line, delims);
				if (delimIndex >= 0) {
					key = line.substring(0, delimIndex);
					// Only one delimiter splits the line, so "x=1=2" gives key "x" and value
					// "1=2".
					value = line.substring(delimIndex + 1);
				}
				key = key.trim();
				value = value.trim();
				rows.add(new Entry(key, value));
			}
			return rows;
		}

	};

	Action insertAction = new AbstractAction(Msg.get("edit.insertRow"),
			insertRowIcon) {

		@Override
		public void actionPerformed(ActionEvent e) {
			int[] rows = JParametersTable.this.getSelectedRows();
			if (rows.length > 0) {
				ArrayList<Map.Entry<String, String>> newRows = new ArrayList<>();
				newRows.add(new Entry("", ""));
				// Selecting the blank trailing row appends at the end, because its index equals
				// items.size().
				theModel.insertRows(rows[0], newRows);
				// The inserted blank entry is reselected so it is ready to edit.
				selectionModel.setSelectionInterval(rows[0], rows[0]);
			}
		}

	};

	Action deleteAction = new AbstractAction(Msg.get("edit.delete"),
			removeSelectionIcon) {

		@Override
		public void actionPerformed(ActionEvent e) {
			int[] rows = JParametersTable.this.getSelectedRows();
			if (rows.length > 0) {
				theModel.deleteRows(rows[0], rows[rows.length - 1]);
			}
		}

	};

	/**
	 * Tries the delimiters in array order and returns the position of the first one that occurs
	 * anywhere in s, not the leftmost one overall. For example, "a:b=c" splits at '=' into key
	 * "a:b", or -1 is returned when none occurs.
	 */
	private int indexOf(String s, char[] delims) {
		int i = -1;
		for (char delim : delims) {
			i = s.indexOf(delim);
			if (i >= 0) {
				return i;
			}
		}
		return i;
	}

	/**
	 * Create a new map editor.
	 *
	 */
	public JParametersTable() {
		Color c = MileNixColor.textHighlight;
		oddColor = new Color(0, 0, 64, 8);
		super.setModel(new DefaultTableModel());
		super.setRowSelectionAllowed(false);
		// Single-interval selection lets every action treat the first and last selected index as
		// one contiguous range.
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		setRowSelectionAllowed(true);
		JPopupMenu popup = new JPopupMenu();
		popup.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Re-checks the clipboard each time the menu opens, since other applications may
				// have changed it.
				handlePasteEnabling();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		// Paste and insert enablement is set from the clipboard as it is now, and again each
		// time the popup opens.
		handlePasteEnabling();
		popup.add(cutAction);
		popup.add(copyAction);
		popup.add(pasteAction);
		popup.add(insertAction);
		popup.add(deleteAction);
		setComponentPopupMenu(popup);
		addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					int[] rows = JParametersTable.this.getSelectedRows();
					if (rows.length > 0) {
						theModel.deleteRows(rows[0],
								rows[rows.length - 1]);
						// The event is consumed only when rows were selected; otherwise it goes on
						// to other handlers.
						e.consume();
					}
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});
	}

	/**
	 * Paste is enabled when the clipboard offers the map flavor or plain text and the table is
	 * enabled. Insert follows only the enabled state.
	 */
	private void handlePasteEnabling() {
		boolean supported = false;
		try {
			DataFlavor[] flavors = clipboard.getAvailableDataFlavors();
			for (DataFlavor flavor : flavors) {
				if (flavor.equals(MapClip.mapFlavor)
						|| flavor.equals(DataFlavor.stringFlavor)) {
					supported = true;
				}
			}
		} catch (IllegalArgumentException ex) {
			if (MileNix.logger.isLoggable(Level.FINE)) {
				ex.printStackTrace(System.err);
			}
		}
		pasteAction.setEnabled(supported && isEnabled());
		insertAction.setEnabled(isEnabled());
	}

	/**
	 * Create a new map editor.
	 *
	 * @param nameLabel
	 *             the label for key
	 * @param valueLabel
	 *             the label for value
	 */
	public JParametersTable(String nameLabel, String valueLabel) {
		this();
		setHeaderNames(nameLabel, valueLabel);
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex,
			int colIndex) {
		Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
		// Selected cells take the highlight colors. Other rows alternate, with odd rows such as 1
		// and 3 getting the faint translucent oddColor over the table background.
		if (isCellSelected(rowIndex, colIndex)) {
			c.setBackground(MileNixColor.textHighlight);
			c.setForeground(MileNixColor.textHighlightText);
		} else {
			c.setForeground(MileNixColor.textText);
			if (rowIndex % 2 == 1) {
				c.setBackground(oddColor);
			} else {
				c.setBackground(getBackground());
			}
		}
		return c;
	}

	// Set whether cells are editable in this table
	public void setCellEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Set the new names of the keys and value.
	 *
	 * @param nameLabel
	 *             the label for key
	 * @param valueLabel
	 *             the label for value
	 */
	public void setHeaderNames(String nameLabel, String valueLabel) {
		// Column names belong to the model, so a new MapModel is created and installed. It reads
		// the same items list, so the entries stay.
		theModel = new MapModel();
		theModel.colNames[0] = nameLabel;
		theModel.colNames[1] = valueLabel;
		super.setModel(theModel);
	}

	/**
	 * Clear the editor.
	 *
	 */
	public void clear() {
		int size = items.size();
		items.clear();
		// The deleted range covers only stored entries; the blank row remains.
		theModel.fireTableRowsDeleted(0, size - 1);
	}

	/**
	 * Get data from map editor
	 *
	 */
	public Parameters getData() {
		// Stopping an active edit commits the cell value through setValueAt, so text typed but not
		// yet confirmed is included.
		TableCellEditor editor = getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
		Parameters data = new Parameters();
		for (Map.Entry<String, String> item : items) {
			// Rows with an empty key, such as freshly inserted blank rows, are left out.
			if (!item.getKey().isEmpty()) {
				data.add(item.getKey(), item.getValue());
			}
		}
		return data;
	}

	/**
	 * Sets data to the map editor
	 *
	 * @param data
	 *             A Parameter object representing the data
	 */
	public void setData(Parameters data) {
		items.clear();
		theModel.fireTableRowsDeleted(1, items.size());
		for (Map.Entry<String, String> e : data) {
			// Each pair goes into a new Entry, so later table edits replace these entries rather
			// than touching data.
			items.add(new Entry(e.getKey(), e.getValue()));
		}
		theModel.fireTableRowsInserted(1, items.size());
		// Makes the view reload every row after the bulk replacement.
		theModel.fireTableDataChanged();
	}

	class MapModel extends AbstractTableModel {

		public String[] colNames = {
			"Name", "Value"
		};

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return JParametersTable.this.editable;
		}

		@Override
		public String getColumnName(int col) {
			return colNames[col];
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			// The extra row is the blank entry row, so 3 entries give 4 rows, indices 0..3.
			return items.size() + 1;
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (row >= items.size()) {
				return "";
			}
			Map.Entry item = items.get(row);
			return col == 0 ? item.getKey() : item.getValue();
		}

		@Override
		public void setValueAt(Object aValue, int row, int col) {
			// Editing the blank row appends an entry with the other column empty. With 3 entries,
			// editing row 3 adds entry index 3, and the new blank row at index 4 is reported as
			// inserted.
			if (row >= items.size()) {
				Entry item;
				if (col == 0) {
					item = new Entry(aValue, "");
				} else {
					item = new Entry("", aValue);
				}
				items.add(item);
				fireTableRowsInserted(items.size(), items.size());
			} else {
				Map.Entry oldItem = items.get(row);
				Entry item;
				if (col == 0) {
					item = new Entry(aValue, oldItem.getValue());
				} else {
					item = new Entry(oldItem.getKey(), aValue);
				}
				// The entry is replaced by a new Entry that keeps the other column's value.
				items.set(row, item);
			}
		}

		public void insertRows(int index, Collection<Map.Entry<String, String>> rows) {
			items.addAll(index, rows);
			// No event is fired for an empty insert, which would give the empty range
			// index..index-1.
			if (!rows.isEmpty()) {
				fireTableRowsInserted(index, index + rows.size() - 1);
			}
		}

		/**
		 * Clamps lastRow to the last stored entry. If nothing is left in range, it returns an
		 * empty list and fires no event. With 3 entries, deleting 1..3 removes rows 1 and 2.
		 */
		public ArrayList<Map.Entry> deleteRows(int firstRow, int lastRow) {
			ArrayList<Map.Entry> rows = new ArrayList<>();
			if (lastRow >= items.size()) {
				lastRow = items.size() - 1;
			}
			if (lastRow < firstRow) {
				return rows;
			}
			// Removing from the end keeps lower indices valid. Each removed row is added at the
			// front, so the returned list holds the rows in display order.
			for (int i = lastRow; i >= firstRow; i--) {
				rows.add(0, items.remove(i));
			}
			fireTableRowsDeleted(firstRow, lastRow);
			return rows;
		}

		/**
		 * Clamps the same way as deleteRows. A firstRow past the end gives an empty list.
		 */
		public ArrayList<Map.Entry> getRows(int firstRow, int lastRow) {
			ArrayList<Map.Entry> rows = new ArrayList<>();
			if (lastRow >= items.size()) {
				lastRow = items.size() - 1;
			}
			for (int i = firstRow; i <= lastRow; i++) {
				rows.add(items.get(i));
			}
			return rows;
		}

	}

	// Map.Entry implementation whose equality is based on the key only
	class Entry implements Map.Entry {

		Object key;

		Object value;

		public Entry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object other) {
			return (((Entry)other).key.equals(key));
		}

		@Override
		public int hashCode() {
			// Uses the key alone, matching equals. A null key hashes to 7*67 = 469.
			int hash = 7;
			hash = 67 * hash + (this.key != null ? this.key.hashCode() : 0);
			return hash;
		}

		@Override
		public Object getKey() {
			return key;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public Object setValue(Object newValue) {
			value = newValue;
			return this;
		}

	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		handlePasteEnabling();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// When disabled, a half-transparent control color is painted over the normally drawn table
		// to dim it.
		if (!isEnabled()) {
			Color inactive = MileNixColor.control;
			Color dim = new Color(inactive.getRed(), inactive.getGreen(), inactive
					.getBlue(), 128);
			g.setColor(dim);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
}
