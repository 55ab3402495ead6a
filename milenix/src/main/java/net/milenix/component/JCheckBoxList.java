/*
 * A JList of Selectable items, each drawn as a checkbox whose tick comes from the item's own
 * isSelected flag rather than from row selection. A left press on an already selected row toggles
 * the checks when it lands inside the check icon's width, or anywhere in the row when
 * checkOnSelect is set. Space does the same for the lead row. Every selected row is set to the
 * opposite of the reference row's state. Single-selection mode is set during init.
 */
package net.milenix.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class JCheckBoxList<E> extends JList<Selectable<E>> {

    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    /**
     * The look-and-feel checkbox icon's width marks the clickable area at the left of each row.
     */
    private Icon checkIcon;
    /** 
     * If true - selection state changes if clicked
     * anywhere on a list item. If false - only if clicked on the checkbox.
     */
    private boolean checkOnSelect;

    public JCheckBoxList() {
        this(false);
    }

    public JCheckBoxList(ListModel<Selectable<E>> dataModel) {
        super(dataModel);
        init(false);
    }

    public JCheckBoxList(Selectable<E>[] listData) {
        super(listData);
        init(false);
    }

    public JCheckBoxList(boolean checkOnSelect) {
        init(checkOnSelect);
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)) {
            int index = locationToIndex(e.getPoint());
            // Presses on rows that are not yet selected fall through to normal list handling, so
            // they select the row first.
            if (index >= 0 && isSelectedIndex(index)) {
                boolean selected = getModel().getElementAt(index).isSelected();
                Point p = e.getPoint();
                // With a 13-pixel-wide icon, presses at x 0 to 13 toggle, and wider presses toggle
                // only if checkOnSelect is set.
                if (checkOnSelect || p.x <= checkIcon.getIconWidth()) {
                    // All selected rows get the opposite of the pressed row's state, so mixed
                    // states become uniform.
                    for (Selectable sel : getSelectedValuesList()) {
                        sel.setSelected(!selected);
                    }
                    repaint();
                    e.consume();
                    // A handled press is consumed and never passed to super, so the list's mouse
                    // listeners, including the one added in init, do not see it.
                    return;
                }
            }
        }
        super.processMouseEvent(e);
    }

    private void init(boolean checkOnSelect) {
        this.checkOnSelect = checkOnSelect;
        setCellRenderer(new CheckBoxCellRenderer<>());
        checkIcon = UIManager.getIcon("CheckBox.icon");
        // This listener receives only presses that processMouseEvent forwarded, such as presses on
        // rows not yet selected or with other buttons, and it does not check which button was
        // used.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                if (index != -1) {
                    boolean selected = getModel().getElementAt(index).isSelected();
                    Point p = e.getPoint();
                    if (checkOnSelect || p.x <= checkIcon.getIconWidth()) {
                        for (Selectable sel : getSelectedValuesList()) {
                            sel.setSelected(!selected);
                        }
                        e.consume();
                        repaint();
                    }
                }
            }
        });


        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    // The lead row's state decides the new value for every selected row.
                    int index = getLeadSelectionIndex();
                    if (index != -1) {
                        boolean selected = getModel().getElementAt(index).isSelected();
                        for (Selectable sel : getSelectedValuesList()) {
                            sel.setSelected(!selected);
                        }
                        repaint();
                    }
                }
            }
        });
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Reduces the size of content to make it suitable for use in cell renderers
     */
    public JCheckBoxList small() {
        Font f = getFont();
        // The font shrinks by 3 points but never below 9: 12 becomes 9, and 14 becomes 11.
        float newSize = Math.max(f.getSize2D() - 3, 9f);
        setFont(f.deriveFont(newSize));
        return this;
    }

    public class CheckBoxCellRenderer<E> extends JCheckBox implements ListCellRenderer<Selectable<E>> {

        /**
         * The checkbox's own default colours, captured at construction, are used for unselected
         * rows.
         */
        private Color fg = getForeground();
        private Color bg = getBackground();

        public Component getListCellRendererComponent(
                JList<? extends Selectable<E>> list, Selectable<E> value, int index, boolean isSelected, boolean cellHasFocus) {
            setBackground(isSelected ? JCheckBoxList.this.getSelectionBackground() : bg);
            setForeground(isSelected ? JCheckBoxList.this.getSelectionForeground() : fg);
            // The tick shows the item's stored state, independent of row selection.
            setSelected(value.isSelected());

            setFocusPainted(false);
            setBorderPainted(false);
            // The item's toString supplies the label text.
            setText(value.toString());
            setFont(JCheckBoxList.this.getFont());
            return this;
        }
    }
}
