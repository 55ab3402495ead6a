package se.dradedex.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes table columns to their content.
 */
public class TableColumnAdjuster2 {

    private TableColumnAdjuster2() {
    }

    /**
     * Gives each column the preferred width of its widest cell or header, but not less than its
     * minimum width nor more than its maximum width.
     */
    public static void adjustColumnWidths(JTable table) {
        int spacing = table.getIntercellSpacing().width + 6;
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            int width = 0;
            TableCellRenderer headerRenderer = column.getHeaderRenderer();
            if (headerRenderer == null && table.getTableHeader() != null) {
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            }
            if (headerRenderer != null) {
                Component c = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
                width = c.getPreferredSize().width;
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                width = Math.max(width, c.getPreferredSize().width + spacing);
            }
            width = Math.max(width, column.getMinWidth());
            width = Math.min(width, column.getMaxWidth());
            column.setPreferredWidth(width);
        }
    }
}
