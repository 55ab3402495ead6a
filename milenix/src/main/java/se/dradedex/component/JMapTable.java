/*
 * Shows a list of key/value entries as a two-column editable table and returns them as a Map. The
 * entries live in the items vector: the inner MapModel reads and edits it and fires row events,
 * while put, putAll and clear change it directly and then fire a full data change. A popup menu
 * and the Delete key act on the selected row range through the model's getRows, deleteRows and
 * insertRows. Copy and cut put the affected entries on the system clipboard with this table as
 * owner. Paste reads either the MapClip flavor or plain text, which it splits into entries line by
 * line.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import se.dradedex.milenix.Msg;

/**
 * A Swing table that is suitable for representing and editing a Map.
 * It also acts as clipboard client.
 */
@SuppressWarnings(value={"CollectionWithoutInitialCapacity", "Convert2Diamond"})
public class JMapTable extends JTable implements ClipboardOwner {
    // Icons for the popup menu entries, loaded from resources next to this class and shared by
    // every table.
    static ImageIcon cutIcon = new ImageIcon(JMapTable.class.getResource("images/cut.png"));
    static ImageIcon copyIcon = new ImageIcon(JMapTable.class.getResource("images/copy.png"));
    static ImageIcon pasteIcon = new ImageIcon(JMapTable.class.getResource("images/paste.png"));
    static ImageIcon removeSelectionIcon = new ImageIcon(JMapTable.class.getResource("images/selection_delete.png"));
    private Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    private boolean editable = true;
    // Rows in display order; the model shows one more row than this holds, a blank placeholder for
    // typing a new entry.
    private Vector<Map.Entry> items = new Vector();
    private MapModel theModel = new MapModel();
    // Nearly transparent tint for odd-indexed rows, so the stripe blends with the table
    // background.
    private Color oddColor = new Color(0, 0, 64, 8);
    // Kept as a field because handlePasteEnabling enables or disables it whenever the clipboard
    // may have changed.
    private Action pasteAction;

    public JMapTable() {
        super.setModel(theModel);
        super.setRowSelectionAllowed(false);
        // With single-interval selection getSelectedRows is contiguous, so the actions below treat
        // rows[0] to the last element as the whole selection.
        setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        setRowSelectionAllowed(true);
        setGridColor(Color.lightGray);
        JPopupMenu popup = new JPopupMenu();
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Other applications may have changed the clipboard since the menu was last shown,
                // so paste availability is checked again each time it opens.
                handlePasteEnabling();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        Action cutAction = new AbstractAction(Msg.get("edit.cut"), cutIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int rows[] = getSelectedRows();
                if (rows.length > 0) {
                    // Cut removes the rows first and then puts the removed entries on the
                    // clipboard; owning the clipboard means lostOwnership is called later when
                    // another owner replaces it.
                    Vector<Map.Entry> clip = theModel.deleteRows(rows[0], rows[rows.length - 1]);
                    clipboard.setContents(new MapClip(clip), JMapTable.this);
                    handlePasteEnabling();
                }
            }
        };
        Action copyAction = new AbstractAction(Msg.get("edit.copy"), copyIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int rows[] = getSelectedRows();
                if (rows.length > 0) {
                    Vector<Map.Entry> clip = theModel.getRows(rows[0], rows[rows.length - 1]);
                    clipboard.setContents(new MapClip(clip), JMapTable.this);
                    handlePasteEnabling();
                }
            }
        };
        pasteAction = new AbstractAction(Msg.get("edit.paste"), pasteIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Transferable t = clipboard.getContents(JMapTable.this);
                try {
                    Vector<Map.Entry> content;
                    if (t.isDataFlavorSupported(MapClip.mapFlavor)) {
                        // Entries copied from a JMapTable come back as an entry vector; anything
                        // else is read as text.
                        content = (Vector<Map.Entry>) t.getTransferData(MapClip.mapFlavor);
                    } else {
                        content = parseStringFromClipboard(t);
                    }
                    int rows[] = getSelectedRows();
                    // Without a selection the pasted entries go to the top.
                    int firstRow = (rows.length > 0) ? rows[0] : 0;
                    int lastRow = (rows.length > 0) ? rows[rows.length - 1] : 0;
                    // A single selected row is kept and the pasted entries are inserted before it;
                    // only a range of two or more rows is replaced. For example, with rows 1 to 3
                    // selected those rows are removed and the pasted entries start at row 1.
                    if (lastRow > firstRow) {
                        theModel.deleteRows(firstRow, lastRow);
                    }
                    theModel.insertRows(firstRow, content);
                } catch (IOException ex) {
                } catch (UnsupportedFlavorException ex) {
                }
            }

            private Vector<Map.Entry> parseStringFromClipboard(Transferable t) throws UnsupportedFlavorException, IOException {
                Vector<Map.Entry> rows = new Vector();
                String content = (String) t.getTransferData(DataFlavor.stringFlavor);
                String line;
                BufferedReader reader = new BufferedReader(new StringReader(content));
                // Each line is split at one delimiter: the first of these characters, in this
                // order, that occurs in it, not the leftmost one. So "a:b=c" gives key "a:b" and
                // value "c", and a line with none of them becomes a key with an empty value.
                char delims[] = {'=', '\t', ',', ';', ':'};
                while ((line = reader.readLine()) != null) {
                    String key = line;
                    String value = "";
                    int delimIndex = indexOf(line, delims);
                    if (delimIndex >= 0) {
                        key = line.substring(0, delimIndex);
                        value = line.substring(delimIndex + 1);
                    }
                    key = key.trim();
                    value = value.trim();
                    rows.add(new Entry(key, value));
                }
                return rows;
            }
        };
        Action deleteAction = new AbstractAction(Msg.get("edit.delete"), removeSelectionIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int rows[] = getSelectedRows();
                if (rows.length > 0) {
                    theModel.deleteRows(rows[0], rows[rows.length - 1]);
                }
            }
        };
        // Must run after pasteAction is assigned, since handlePasteEnabling calls setEnabled on
        // it.
        handlePasteEnabling();
        popup.add(cutAction);
        popup.add(copyAction);
        popup.add(pasteAction);
        popup.add(deleteAction);
        setComponentPopupMenu(popup);
        addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Delete removes the selected rows directly, like the delete menu entry, and
                // consumes the key event only when rows were selected.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    int rows[] = getSelectedRows();
                    if (rows.length > 0) {
                        theModel.deleteRows(rows[0], rows[rows.length - 1]);
                        e.consume();
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });
    }

    // Tries the delimiters in array order and returns the index of the first one found, or -1 when
    // none occurs.
    private int indexOf(String s, char delims[]) {
        int i = -1;
        for (char delim : delims) {
            i = s.indexOf(delim);
            if (i >= 0) {
                return i;
            }
        }
        return i;
    }

    // Paste is enabled when the clipboard offers the table's own entry flavor or plain text, the
    // two flavors the paste action can read.
    private void handlePasteEnabling() {
        boolean supported = false;
        DataFlavor flavors[] = clipboard.getAvailableDataFlavors();
        for (DataFlavor flavor : flavors) {
            if (flavor.equals(MapClip.mapFlavor) || flavor.equals(DataFlavor.stringFlavor)) {
                supported = true;
            }
        }
        pasteAction.setEnabled(supported);
    }

    public JMapTable(String nameLabel, String valueLabel) {
        this();
        setHeaderNames(nameLabel, valueLabel);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
        // Selected cells get the system highlight, odd-indexed rows (1, 3, 5 and so on) the
        // striped tint, and the rest the table's own background. The foreground is set every time
        // because Swing reuses renderer components across cells.
        Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
        if (isCellSelected(rowIndex, colIndex)) {
            c.setBackground(SystemColor.textHighlight);
        } else if (rowIndex % 2 == 1) {
            c.setBackground(oddColor);
        } else {
            c.setBackground(getBackground());
        }
        c.setForeground(SystemColor.textText);
        return c;
    }

    public void setCellEditable(boolean editable) {
        this.editable = editable;
    }

    // Installs a fresh model with the given column titles; the entries survive because the model
    // reads the table's items rather than holding its own.
    public void setHeaderNames(String nameLabel, String valueLabel) {
        theModel = new MapModel();
        theModel.colNames[0] = nameLabel;
        theModel.colNames[1] = valueLabel;
        super.setModel(theModel);
    }

    public void clear() {
        items.clear();
        theModel.fireTableDataChanged();
    }

    @SuppressWarnings(value = "unchecked")
    public Map getMap() {
        // Stops any cell edit in progress so its value is written through setValueAt into items
        // before the map is built.
        TableCellEditor editor = getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
        // Skip entries with an empty key
        HashMap theMap = new HashMap();
        // Later entries overwrite earlier ones with an equal key, so with duplicate keys the map
        // keeps the last row's value.
        for (Map.Entry item : items) {
            if (!item.getKey().toString().equals("")) {
                theMap.put(item.getKey(), item.getValue());
            }
        }
        return theMap;
    }

    public void putAll(Map theMap) {
        // New entries are appended to whatever the table already holds, and then the whole list is
        // sorted by the string form of each key. Arrays.sort on objects is stable, so rows with
        // equal key strings keep their relative order.
        for (Iterator<Map.Entry> it = theMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = it.next();
            items.add(entry);
        }
        // Sort items
        Map.Entry[] entries = items.toArray(new Map.Entry[items.size()]);
        Arrays.sort(entries, new Comparator<Map.Entry>() {
            @Override
            @SuppressWarnings(value="unchecked")
            public int compare(Map.Entry o1, Map.Entry o2) {
                return o1.getKey().toString().compareTo(o2.getKey().toString());
            }
        });
        items.clear();
        for (Map.Entry entry : entries) {
            items.add(entry);
        }
        theModel.fireTableDataChanged();
    }

    @SuppressWarnings(value = "unchecked")
    public void put(Object key, Object value) {
        // Appended at the end without sorting, unlike putAll.
        items.add(new Entry(key, value));
        theModel.fireTableDataChanged();
    }

    // Table model over the outer items vector; the last row is always an empty placeholder, so the
    // row count is items.size() + 1.
    class MapModel extends AbstractTableModel {
        public String colNames[] = {"Name", "Value"};

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // The single flag set by setCellEditable governs every cell, the placeholder row
            // included.
            return editable;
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
            return items.size() + 1;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // The placeholder row past the entries shows empty strings in both columns.
            if (row >= items.size()) {
                return "";
            }
            Map.Entry item = items.get(row);
            return (col == 0) ? item.getKey() : item.getValue();
        }

        @Override
        @SuppressWarnings(value = "unchecked")
        public void setValueAt(Object aValue, int row, int col) {
            Entry item;
            // Typing into the placeholder row creates an entry with the other column empty. With 3
            // entries the placeholder is row 3; editing it adds entry 3, and a new placeholder
            // appears at row 4, which is the row announced as inserted.
            if (row >= items.size()) {
                item = (col == 0) ? new Entry(aValue, "") : new Entry("", aValue);
                items.add(item);
                fireTableRowsInserted(row + 1, row + 1);
            } else {
                Map.Entry oldItem = items.get(row);
                // The entry is replaced with a new Entry rather than modified, so entries already
                // returned by getRows keep their old key and value.
                item = (col == 0) ? new Entry(aValue, oldItem.getValue()) : new Entry(oldItem.getKey(), aValue);
                items.set(row, item);
            }
        }

        public void insertRows(int row, Collection<Map.Entry> rows) {
            // Vector.addAll at an index needs 0 <= row <= items.size(); pasting onto the
            // placeholder row passes items.size() and so appends.
            items.addAll(row, rows);
            if (!rows.isEmpty()) {
                fireTableRowsInserted(row, row + rows.size() - 1);
            }
        }

        public Vector<Map.Entry> deleteRows(int firstRow, int lastRow) {
            Vector<Map.Entry> rows = new Vector();
            // A range that reaches the placeholder row is cut back to the last real entry. With 3
            // entries, rows 1 to 3 remove entries 1 and 2, and a selection of only the placeholder
            // (3 to 3) removes nothing.
            if (lastRow >= items.size()) {
                lastRow = items.size() - 1;
            }
            if (lastRow < firstRow) {
                return rows;
            }
            // Removing from the highest index down keeps the lower indices valid during the loop.
            // Each removed row goes in at the front, so the returned rows run from first to last.
            for (int i = lastRow; i >= firstRow; i--) {
                rows.add(0, items.remove(i));
            }
            fireTableRowsDeleted(firstRow, lastRow);
            return rows;
        }

        public Vector<Map.Entry> getRows(int firstRow, int lastRow) {
            Vector<Map.Entry> rows = new Vector();
            // Same clamp as deleteRows; when firstRow lies past the entries the loop does not run
            // and the result is empty.
            if (lastRow >= items.size()) {
                lastRow = items.size() - 1;
            }
            // Collected from first to last, the same order in which deleteRows returns rows.
            for (int i = firstRow; i <= lastRow; i++) {
                rows.add(items.get(i));
            }
            return rows;
        }
    }

    // Equality and hash code depend only on the key.
    class Entry implements Map.Entry {
        Object key, value;

        public Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            return key.equals(((Entry) other).key);
        }

        @Override
        public int hashCode() {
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
        // The clipboard calls this when another owner replaces the contents, so paste availability
        // is rechecked then.
        handlePasteEnabling();
    }
}
