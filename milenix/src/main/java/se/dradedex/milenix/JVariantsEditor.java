/*
 * Edits a list of Variant entries, each a scale and an output format, in a two-column table with
 * add and remove buttons below it. VariantModel exposes the list to the table, and a
 * TableRowSorter keeps rows ordered by scale, largest first. Because of that sorting, view row
 * indices differ from list indices, so the model converts between them when it selects or removes
 * rows. A listener on the model recomputes activeProperty and webpProperty after every change
 * event. setData swaps in a new backing list, and dataChanged refreshes the view after the list
 * was edited elsewhere.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.milenix.OutputFormat;
import net.milenix.Variant;

import se.dradedex.component.JNumberField;
import se.dradedex.component.JPlainButton;

public class JVariantsEditor extends JPanel {
    private JTable table;
    private final VariantModel model;
    private TableRowSorter<JVariantsEditor.VariantModel> sorter;

    public JVariantsEditor.VariantModel getModel() {
        return model;
    }

    /**
     * True while the table holds at least one variant; the model listener set up in the
     * constructor keeps it current.
     */
    public final BooleanProperty activeProperty = new SimpleBooleanProperty();
    /**
     * True while any variant uses OutputFormat.WEBP; it is recomputed on every model event,
     * including format edits.
     */
    public final BooleanProperty webpProperty = new SimpleBooleanProperty();

    public class VariantModel extends AbstractTableModel {
        /**
         * This holds the list passed in, not a copy, so additions and removals here change the
         * caller's list directly.
         */
        private List<Variant> variants;

        public List<Variant> getVariants() {
            return variants;
        }

        public VariantModel(List<Variant> variants) {
            this.variants = variants;
        }

        @Override
        public int getRowCount() {
            return variants.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(final int column) {
            String[] names = {Msg.get("ui.scale"), Msg.get("ui.imageFormat")};
            return names[column];
        }


        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            switch (columnIndex) {
                case 0:
                    // A Comparable column class such as Float makes the TableRowSorter compare
                    // scales numerically, not as text.
                    return Float.class;
                case 1:
                    return OutputFormat.class;
                default:
                    return Object.class;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Variant v = variants.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return v.getScale();
                case 1:
                    return v.getFormat();
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            try {
                Variant v = variants.get(rowIndex);
                switch (columnIndex) {
                    case 0:
                        try {
                            // The editor hands over text, so the scale is parsed from toString().
                            // NumberFormatException extends IllegalArgumentException and is caught
                            // first, so unparsable text keeps the old scale silently while other
                            // IllegalArgumentExceptions from setScale are shown to the user.
                            v.setScale(Float.parseFloat(aValue.toString()));
                        } catch (NumberFormatException ex) {
                            // unparsable input is ignored
                        } catch (IllegalArgumentException ex) {
                            Toolkit.getDefaultToolkit().beep();
                            JOptionPane.showMessageDialog(JVariantsEditor.this, ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
                        }
                        break;
                    case 1:
                        // The value comes from the format column's combo box editor, whose items
                        // are OutputFormat values.
                        v.setFormat((OutputFormat)aValue);
                        break;
                }
                // This fires even when the scale was rejected, so the cell redraws the stored
                // value; with sorting on updates, an edited scale also moves the row.
                fireTableCellUpdated(rowIndex, columnIndex);
            } catch (IndexOutOfBoundsException ex) {
                // the row no longer exists; ignored
            }
        }

        public void addVariant(Variant v) {
            variants.add(v);
            // The insert event must reach the sorter before convertRowIndexToView, so the new
            // row's sorted position is known when it is selected.
            fireTableRowsInserted(variants.size() - 1, variants.size() - 1);
            int row = table.convertRowIndexToView(variants.size() - 1);
            table.getSelectionModel().setSelectionInterval(row, row);
        }

        public void clear() {
            // The last index is captured before clearing so one deletion event covers all old
            // rows; an empty list fires nothing.
            int lastIndex = variants.size() - 1;
            variants.clear();
            if (lastIndex >= 0)
                fireTableRowsDeleted(0, lastIndex);
        }

        public void setData(List<Variant> data) {
            variants = data;
            fireTableDataChanged();
        }

        public void removeRows(int[] tableRows) {
            // Selected rows arrive as view indices and are mapped to list indices, because the two
            // orders differ under sorting.
            int[] modelRows = new int[tableRows.length];
            for (int i = 0;i < tableRows.length;++i) {
                modelRows[i] = table.convertRowIndexToModel(tableRows[i]);
            }
            Arrays.sort(modelRows);
            // Rows are removed from the highest list index down, so earlier removals don't shift
            // indices still to be removed. For example, view rows {0, 2} mapping to list rows {3,
            // 1} are sorted to {1, 3}, and then 3 is removed before 1.
            for (int i = modelRows.length - 1;i >= 0;--i) {
                variants.remove(modelRows[i]);
                fireTableRowsDeleted(modelRows[i], modelRows[i]);
            }
            // Selection stays at the first selected view row, or moves to the one before it if
            // that row is now past the end. With 3 rows and view row 2 removed, 2 >= 2 gives 1.
            // Removing every row yields -1, and nothing is selected. tableRows must be non-empty.
            int selected = tableRows[0];
            if (selected >= variants.size())
                selected--;
            if (selected >= 0)
                table.getSelectionModel().setSelectionInterval(selected, selected);

            sorter.sort();
        }
    }

    private JScrollPane scroller;
    /**
     * A new variant's scale is derived from the last two entries in list order, not sorted order.
     * With none, the scale is 2 in OutputFormat.getAlternative(). With one, it is that scale plus
     * 1 in its format. Otherwise it is the last scale plus the gap to the one before: 1 then 1.5
     * gives 2, and 3 then 4 gives 5, capped to 4.
     */
    private Action addAction = new AbstractAction(null, Icons.small("plain-plus")) {
        {
            putValue(AbstractAction.SHORT_DESCRIPTION, Msg.get("ui.addVariant"));
        }
        @Override
        public void actionPerformed(final ActionEvent e) {
            Variant current = null;
            Variant previous = null;
            // Walks the whole list to end with current as the last entry and previous as the
            // second last.
            for (Variant v : model.getVariants()) {
                previous = current;
                current = v;
            }

            OutputFormat format = OutputFormat.getAlternative();
            float step = 2;
            if (current != null) {
                format = current.getFormat();
                step = current.getScale() + 1;
            }
            if (previous != null) {
                step = current.getScale() + Math.abs(current.getScale() - previous.getScale());
            }

            step = Math.min(step, 4);
            
            model.addVariant(new Variant(step, format));
        }
    };

    private Action removeAction = new AbstractAction(null, Icons.small("plain-minus")) {
        {
            putValue(AbstractAction.SHORT_DESCRIPTION, Msg.get("ui.removeVariant"));
        }
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Does nothing when no row is selected, which also keeps removeRows from reading an
            // empty array.
            if (table.getSelectedRow() > -1) {
                model.removeRows(table.getSelectionModel().getSelectedIndices());
            }
        }
    };

    private JPlainButton addButton = new JPlainButton(addAction);
    private JPlainButton removeButton = new JPlainButton(removeAction);

    public JVariantsEditor() {
        setLayout(new BorderLayout());
        model = new VariantModel(new ArrayList<>());
        table = new JTable(model);
        // Runs on every model event, including single cell edits, so both properties follow edits
        // as well as additions and removals.
        model.addTableModelListener(evt -> {
            activeProperty.setValue(model.getRowCount() > 0);
            webpProperty.setValue(model.getVariants().stream().anyMatch(v -> v.getFormat() == OutputFormat.WEBP));
        });

        sorter = new TableRowSorter<>(model);
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        // Column 0 (scale) is sorted descending, so the largest scale is shown first.
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.DESCENDING));
        sorter.setSortKeys(sortKeys);
        table.setRowSorter(sorter);
        sorter.sort();

        table.setRowHeight(table.getRowHeight() + 2);
        table.setPreferredScrollableViewportSize(new Dimension(192, 72));
        table.setFillsViewportHeight(true);

        TableColumn scaleColumn = table.getColumnModel().getColumn(0);
        JNumberField numField = new JNumberField();
        numField.setAllowDecimals(true);
        // A DefaultCellEditor built on a text field yields the field's text as the edited value,
        // which setValueAt then parses.
        scaleColumn.setCellEditor(new DefaultCellEditor(numField));
        DefaultTableCellRenderer scaleRenderer = new DefaultTableCellRenderer();
        scaleRenderer.setHorizontalAlignment(JLabel.RIGHT);
        scaleColumn.setCellRenderer(scaleRenderer);

        TableColumn formatColumn = table.getColumnModel().getColumn(1);
        // The editor offers only OutputFormat.availableValues(), and its selected item is the
        // value setValueAt casts.
        JComboBox comboBox = new JComboBox(OutputFormat.availableValues());
        formatColumn.setCellEditor(new DefaultCellEditor(comboBox));
        DefaultTableCellRenderer formatRenderer = new DefaultTableCellRenderer();
        formatRenderer.setHorizontalAlignment(JLabel.CENTER);
        formatColumn.setCellRenderer(formatRenderer);
        
        // With this on, a cell update re-sorts, so a row whose scale was edited moves to its
        // sorted place.
        sorter.setSortsOnUpdates(true);
        scroller = new JScrollPane(table);
        add(scroller);

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(addButton);
        buttonBox.add(removeButton);
        add(buttonBox, BorderLayout.SOUTH);
    }

    /**
     * Call after changing variants in the backing list directly; it refreshes the table and makes
     * the sorter rebuild its row mapping.
     */
    public void dataChanged() {
        model.fireTableDataChanged();
        sorter.allRowsChanged();
    }

    /**
     * The model keeps a reference to the given list. The sorter is told that all rows changed so
     * its mapping matches the new size.
     */
    public void setData(List<Variant> data) {
        model.setData(data);
        sorter.allRowsChanged();
    }

    /**
     * Enabled state is passed to the scroll pane, the table and both buttons.
     */
    @Override
    public void setEnabled(boolean enabled) {
        scroller.setEnabled(enabled);
        table.setEnabled(enabled);
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
    }
}
