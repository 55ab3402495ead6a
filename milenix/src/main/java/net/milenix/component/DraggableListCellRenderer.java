/*
 * Renders list cells with one reused JLabel. Each call copies the text and icon from a JLabel
 * value, or uses the value's toString otherwise, and applies the list's font and selection
 * colours. It also installs a border: the shared knob border alone, or padding around a faint
 * rounded frame around the knob, depending on the list's useBorders flag. The selection state is
 * kept in a field so the nested frame border can read it while painting the same component.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * List cell renderer that draws a rounded rectangle around each cell and
 * a draggable knob indicator to the right.
 */
class DraggableListCellRenderer extends JLabel implements ListCellRenderer<Object> {

    /**
     * Read by RoundRectBorder during painting to choose the frame colour for the cell being drawn.
     */
    private boolean isSelected;

    DraggableListCellRenderer() {
        setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Object> theList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JList<? extends Object> list = theList;
        // Clearing first keeps a previous cell's icon from showing on a cell whose value is not a
        // JLabel.
        setIcon(null);

        if (value instanceof JLabel) {
            setText(((JLabel) value).getText());
            setIcon(((JLabel) value).getIcon());
        } else {
            setText(value.toString());
        }
        setFont(list.getFont());
        this.isSelected = isSelected;
        if (isSelected) {
            setForeground(list.getSelectionForeground());
            setBackground(list.getSelectionBackground());
        } else {
            setForeground(list.getForeground());
            setBackground(list.getBackground());
        }
        Border faintRectangle = RoundRectBorder.INSTANCE;
        // insert some space aroound the frame
        Border padding = BorderFactory.createEmptyBorder(3, 3, 3, 3);

        // The small knob is used only for a JDraggableList that reports isSmall.
        boolean small = list instanceof JDraggableList && ((JDraggableList) list).isSmall();
        // Only HORIZONTAL_WRAP counts as horizontal, so VERTICAL and VERTICAL_WRAP lists get the
        // stacked horizontal strokes.
        Border knob = DraggableBorder.getInstance(
                list.getLayoutOrientation() == JList.HORIZONTAL_WRAP, small);
        if(((JDraggableList)list).useBorders) {
        // Nesting order is padding outermost, then the frame, then the knob, so the frame is drawn
        // inside the 3-pixel padding and around the knob's insets.
        setBorder(BorderFactory.createCompoundBorder(padding, BorderFactory.createCompoundBorder(faintRectangle, knob)));
        } else {
            setBorder(knob);
        }
        return this;
    }

    /**
     * Simple cell border only drawing a faint light rounded rectangle around
     * cell
     */
    private static class RoundRectBorder implements Border {

        public static final RoundRectBorder INSTANCE = new RoundRectBorder();

        private Insets borderInsets = new Insets(0, 0, 0, 0);

        @Override
        public void paintBorder(Component c, Graphics g2d, int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) g2d;
            // The cast requires this border to be installed only on this renderer.
            DraggableListCellRenderer renderer = (DraggableListCellRenderer) c;

            // Unselected cells get the inactive text colour; selected cells keep whatever colour
            // the graphics already holds.
            if (!renderer.isSelected) {
                g.setColor(UIManager.getColor("textInactiveText"));
            }

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawRoundRect(x, y, width, height, 6, 6);
            // Antialiasing is switched back off so later painting on the same graphics is not
            // affected.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return borderInsets;
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }
    }
}
