/*
 * Shows check boxes as the rows of a one-column JTable whose cell values are the JCheckBox objects
 * themselves, and lets the user reorder rows by dragging. CheckBoxRenderer draws each box with a
 * three-line grip at its right edge. CheckboxEditor toggles a box on one click and copies the
 * state back into the model's JCheckBox. A drag started by MyDragListener carries the selected row
 * index as text, and MyListDropHandler parses it on drop and moves that row. getValues returns the
 * stored check boxes in current row order.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A JList-like structure containing a list of JCheckBox, which can be reordered by drag-and-drop.
 * 
 * The class uses a JTable internally.
 * 
 * <ul>
 * <li>Checkbox items are used as model data, shown with a custom renderer and editor.</li>
 * <li>getSelectedIndex is provided for convenience.</li>
 * </ul>
 * @see javax.swing.JList
 * 
 */
@SuppressWarnings({ "serial", "unused" })
public class JArrangeCheckBoxList extends JTable {
    // The column's renderer as it was before init installed CheckBoxRenderer.
    TableCellRenderer defaultRenderer;
    
    MyDragListener tableDragListener;
    
    /**
     * Creates a sample list for testing only
     */
    public static JArrangeCheckBoxList getDemoList() {
        JCheckBox apples = new JCheckBox("Apples");
        JCheckBox pears = new JCheckBox("Pears");
        JCheckBox bananas = new JCheckBox("Bananas");
        
        return new JArrangeCheckBoxList(new JCheckBox[] {
           apples, pears, bananas
        });
    }
    
    /**
     * For testing only
     */
    public static void main(String[] args) {
        JFrame f = new JFrame("testing");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.add(getDemoList());
        JButton button = new JButton("Print state");
        
        f.add(button, BorderLayout.SOUTH);
        f.setSize(120, 200);
        f.validate();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
    
    // Each element becomes one row in array order; an empty array gives an empty list.
    public JArrangeCheckBoxList(JCheckBox[] listData) {        
        init(listData);
    }
    
    /**
     * Adds room for the drag knob.
     */
    public Dimension getPreferredSize() {
        // 26 is the renderer's 20-pixel knob indent plus the 6-pixel length of each grip line.
        Dimension pref = super.getPreferredSize();
        pref.width += 26;
        return pref;
    }
    
    private void init(JCheckBox[] listData) {
        setShowGrid(false);        
        setRowHeight(getRowHeight() + 4);
        // Starts with no rows and one column; each check box is then added as one row.
        DefaultTableModel model = new DefaultTableModel(0, 1) {
        };
        for (JCheckBox item: listData) {
            model.addRow(new Object[] {item});
            // Also registers a drag gesture recognizer on each item check box, separate from the
            // table-level one made at the end of init.
            new MyDragListener(item);
        }
        setModel(model);
        TableColumn col = getColumnModel().getColumn(0);                
        // Single selection keeps getSelectedIndex, and so the dragged index, to one row.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        defaultRenderer = col.getCellRenderer();
        // custom renderer and editor
        col.setCellRenderer(new CheckBoxRenderer());
        col.setCellEditor(new CheckboxEditor());        
        // INSERT mode makes the drop location a gap between rows, numbered from 0 to the row
        // count, instead of a row.
        setDragEnabled(true);
        setDropMode(DropMode.INSERT);
        setTransferHandler(new MyListDropHandler(this));
        tableDragListener = new MyDragListener(this);
    }
    
    // Returns the model's own JCheckBox instances, whose selected state reflects every edit
    // committed through CheckboxEditor.
    public JCheckBox[] getValues() {
        TableModel model = getModel();
        JCheckBox[] values = new JCheckBox[model.getRowCount()];
        for (int row=0; row<model.getRowCount(); row++) {
            values[row] = (JCheckBox) model.getValueAt(row, 0);
        }
        return values;
    }
    
    public int getSelectedIndex() {
        // -1 when no row is selected.
        return selectionModel.getMinSelectionIndex();
    }
    
    // Only the gesture callback does work; the DragSourceListener callbacks are empty.
    class MyDragListener implements DragSourceListener, DragGestureListener {
        DragSource ds = DragSource.getDefaultDragSource();

        public MyDragListener(Component comp) {
            ds.createDefaultDragGestureRecognizer(comp,
                    DnDConstants.ACTION_MOVE, this);
        }


        public void dragGestureRecognized(DragGestureEvent dge) {
            System.out.println("Drag gesture recognized");
            // The payload is the selected row index as text, for example "2" for the third row.
            StringSelection transferable = new StringSelection(Integer.toString(getSelectedIndex()));
            TableCellEditor editor = getCellEditor();
            if (editor != null) {
                editor.stopCellEditing();
                return; // can't drag nor edit, needs two clicks
            }
            ds.startDrag(dge, DragSource.DefaultMoveDrop, transferable, this);
        }
    
        public void dragEnter(DragSourceDragEvent dsde) {
        }

        public void dragOver(DragSourceDragEvent dsde) {
        }

        public void dropActionChanged(DragSourceDragEvent dsde) {
        }

        public void dragDropEnd(DragSourceDropEvent dsde) {
        }

        public void dragExit(DragSourceEvent dse) {
        }
        

    }

    class MyListDropHandler extends TransferHandler {
        JArrangeCheckBoxList list;
        
        public MyListDropHandler(JArrangeCheckBoxList list) {
            this.list = list;
        }
        
        /**
         * Accepts only string payloads dropped at an insertion row; row -1 is refused.
         */
        public boolean canImport(TransferHandler.TransferSupport support) {
            if (!support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return false;
            }
            JTable.DropLocation dl = (JTable.DropLocation) support
                    .getDropLocation();

            if (dl.getRow() == -1) {
                return false;
            }
            return true;
        }

        /**
         * With rows A, B, C, dragging A (index 0) to the gap before C gives drop row 2, which
         * becomes 1, and moveRow(0, 0, 1) yields B, A, C. Drop rows 0 and 1 are the gaps on either
         * side of A, so they leave the order unchanged and are refused.
         */
        public boolean importData(TransferHandler.TransferSupport support) {
            if (!this.canImport(support)) {
                return false;
            }
            
            Transferable transferable = support.getTransferable();
            String indexString;
            try {
                indexString = (String) transferable
                        .getTransferData(DataFlavor.stringFlavor);
                
            } catch (UnsupportedFlavorException | IOException e) {
                System.out.println(e);
                return false;
            }
            int index;
            try {
                index = Integer.parseInt(indexString);
            } catch (NumberFormatException e) {
                return false;
            }
            JTable.DropLocation dl = (JTable.DropLocation) support
                    .getDropLocation();
            int dropTargetIndex = dl.getRow();
            if (dropTargetIndex == index+1 || dropTargetIndex == index) {
                return false; // moving to self
            }
            
            DefaultTableModel model = (DefaultTableModel) getModel();
            // Removing the dragged row shifts every later row up one, so a target below it drops
            // by one; an upward move such as C at 2 to gap 0 needs no change and gives C, A, B.
            if (dropTargetIndex > index) {                
                dropTargetIndex--;
            }
            model.moveRow(index, index, dropTargetIndex);
            // Moves the lead selection to the row's new position.
            selectionModel.setLeadSelectionIndex(dropTargetIndex);
            return true;
        }
    }

    /**
     * Using a JCheckBox as cell editor
     *
     */
    class CheckboxEditor extends AbstractCellEditor implements TableCellEditor,
            ItemListener {
        /**
         * As a CheckBoxRenderer, the editor has the same border and grip as rendered rows, so a
         * cell looks unchanged while edited.
         */
        JCheckBox editorCB = new CheckBoxRenderer();
        /**
         * The model's check box for the row being edited; getCellEditorValue writes the result
         * into it.
         */
        JCheckBox modelCB;

        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            modelCB = (JCheckBox) value;
            editorCB.removeItemListener(this);
            editorCB.setText(modelCB.getText());
            editorCB.setSelected(modelCB.isSelected());
            // A listener is added on each edit (after any earlier one is removed) and removed on
            // the first change. That first click commits the edit immediately, so one click
            // toggles the box.
            editorCB.addItemListener(this);            
            editorCB.setBackground(isSelected ? UIManager.getColor("textHighlight"): UIManager.getColor("text"));
            editorCB.setForeground(isSelected ? UIManager.getColor("textHighlightText"): UIManager.getColor("textText"));
            return editorCB;
        }
        
        /**
         * Copies the toggled state into the model's own check box and returns that same object, so
         * the row keeps its instance when the table stores the value.
         */
        public Object getCellEditorValue() {
            modelCB.setSelected(editorCB.isSelected());
            return modelCB;
        }

        /**
         * Any state change ends the edit; stopCellEditing makes the table fetch getCellEditorValue
         * and store it in the row.
         */
        public void itemStateChanged(ItemEvent e) {
            editorCB.removeItemListener(this);
            stopCellEditing();
        }
    }    
    
    /**
     * Using a JCheckBox instead of table default label
     *
     */
    class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
        private static final int KNOB_INDENT = 20;
        CheckBoxRenderer() {
            // The 20-pixel right border keeps the text clear of the grip drawn in that margin.
            setBorder(BorderFactory.createEmptyBorder(0,0,0,KNOB_INDENT));
        }
        
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            JCheckBox cb = (JCheckBox) value;
            setText(cb.getText());
            setSelected(cb.isSelected());
            setBackground(isSelected ? UIManager.getColor("textHighlight"): UIManager.getColor("text"));
            setForeground(isSelected ? UIManager.getColor("textHighlightText"): UIManager.getColor("textText"));
            return this;
        }
        
        /**
         * For a 20-pixel-high row, knobHeight is 3 × 2 = 6 and knobY is (20 − 6) / 2 = 7, so lines
         * fall at y 7, 9 and 11, each running from 20 to 14 pixels left of the right edge.
         */
        protected void paintComponent(Graphics g2d) {
            super.paintComponent(g2d);
            Graphics2D g = (Graphics2D) g2d;
            g.setColor(SystemColor.textInactiveText);
            int nLines = 3;
            int spacing = 2;
            int knobHeight = nLines*spacing;
            int knobY = (getHeight()-knobHeight)/2;
            for (int i=0; i<nLines; i++) {
                g.drawLine(getWidth()-KNOB_INDENT, knobY+spacing*i, getWidth()-KNOB_INDENT+6, knobY+spacing*i);
            }
        }
    }
}
