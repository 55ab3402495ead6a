/*
 * Renders a Swing list whose odd-indexed rows get a faint translucent background stripe. Each
 * constructor passes its data to JList and then installs the shared striping renderer, so every
 * list built through this class is striped.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A <code>JList</code> with translucent colored background stripes on odd rows.
 */
@SuppressWarnings("unchecked")
public class JStripedList extends JList
{
    
    /**
     * A dark blue with alpha 0x10 out of 0xFF. It is mostly transparent and only tints the row's
     * usual background.
     */
    private static Color oddColor = new Color(0, 0, 0x40, 0x10);
    
    public JStripedList()
    {
        super();
        setCellRenderer(new StripeRenderer());
    }
    
    public JStripedList(Object[] data)
    {
        super(data);
        setCellRenderer(new StripeRenderer());
    }
    
    public JStripedList(ListModel model)
    {
        super(model);
        setCellRenderer(new StripeRenderer());
    }
    
    /**
     * Starts from the default label rendering and only replaces the background, so text, icon and
     * focus border stay unchanged.
     */
    private static class StripeRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
        {
            
            JLabel l = (JLabel) super.getListCellRendererComponent(
                    list,
                    value,
                    index,
                    isSelected,
                    cellHasFocus);
            
            // Selected rows keep their selection colour. Only unselected rows at index 1, 3, 5 and
            // so on, which are the second, fourth and sixth rows, are tinted.
            if (!isSelected && (index%2)==1) {
                l.setBackground(oddColor);
            }
            
            return l;
        }
    }
}
