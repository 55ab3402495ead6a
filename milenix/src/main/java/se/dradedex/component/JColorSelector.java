package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.util.Colors;

/**
 * Component with a colored square that displays a ColorChooser-dialog on clicking. Can also be linked
 * to a JTextField for automatic updates and also to a listener for custom behavior.
 * 
 */
public class JColorSelector extends JPanel {

    protected String title;

    protected Color color = Color.black;
    private TexturePaint disabledColor;

    protected JTextField textComponent;

    /**
     * Mirrors "color" and "enabled" changes into the linked text field. Does nothing while no
     * field is linked.
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (textComponent != null) {
                if (evt.getPropertyName().equals("color")) {
                    textComponent.setText(getHTMLColor());
                } else if (evt.getPropertyName().equals("enabled")) {
                    textComponent.setEnabled(isEnabled());
                }
            }
        }
    };

    private DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            textComponentChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            textComponentChanged();
        }

        public void changedUpdate(DocumentEvent e) {
            textComponentChanged();
        }
    };

    Vector listeners;

    /**
     * A colored square that displays a color chooser on click
     */
    public JColorSelector() {
        this("");
    }

    /**
     * A colored square that displays a color chooser on click
     * @param title title of the color chooser
     */
    public JColorSelector(String title) {
        this.title = title;
        addPropertyChangeListener(propertyChangeListener);
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The property listener is detached while the typed text is applied. Otherwise the "color"
     * event would write the text back into the document that is still notifying, and Swing rejects
     * changing a document from inside its own listener.
     */
    protected void textComponentChanged() {
        removePropertyChangeListener(propertyChangeListener);
        setColor(textComponent.getText());
        addPropertyChangeListener(propertyChangeListener);
    }

    /**
     * A colored square and a text field. Changing the color in the colored square
     * will change the text in the text field. Changing the text field will update
     * the color.
     * @param comp The text field that should be connected to this color selector
     */
    public JColorSelector(JTextField comp) {
        this("");
        setTextComponent(comp);
    }

    /**
     * A colored square and a text field. Changing the color in the colored square
     * will change the text in the text field. Changing the text field will update
     * the color.
     * @param title title of the color chooser
     * @param comp The text field that should be connected to this color selector
     */
    public JColorSelector(String title, JTextField comp) {
        this(title);
        setTextComponent(comp);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public JTextField getTextComponent() {
        return textComponent;
    }

    public void setTextComponent(JTextField textComponent) {

        // Only the previous field's listener is removed; its text is left as it was. The new field
        // must not be null.
        if (this.textComponent != null)
            this.textComponent.getDocument().removeDocumentListener(documentListener);

        this.textComponent = textComponent;

        textComponent.getDocument().addDocumentListener(documentListener);
        // setText fires the document listener, so the text is parsed back through setColor.
        textComponent.setText(getHTMLColor());
    }

    public String getHTMLColor() {
        return Colors.toHTMLColor(color);
    }

    public String toString() {
        return getHTMLColor();
    }

    public Color getColor() {
        return color;
    }

    /**
     * Text that Colors.getHTMLColor rejects with IllegalArgumentException leaves the color
     * unchanged, so a partly typed value in the linked field is simply ignored.
     */
    public void setColor(String htmlColor) {
        try {
            setColor(Colors.getHTMLColor(htmlColor));
        } catch (IllegalArgumentException ex) {
            // don't care
        }
    }

    /**
     * Both values of the "color" event are Colors, so setting the same color again fires no event.
     * The disabled texture is rebuilt on every call.
     */
    public void setColor(Color color) {
        Color oldColor = this.color;
        this.color = color;
        disabledColor = createDisabledColor(color);
        repaint();
        firePropertyChange("color", oldColor, color);
    }

    /**
     * Builds a 20x20 tile of 2 px diagonal stripes in the given color on a transparent background.
     * The loop starts at -20 so lines entering from the left still cross the tile: i = -20, -14,
     * ..., 16 gives 7 lines.
     */
    private TexturePaint createDisabledColor(Color c) {
        int s = 20;
        BufferedImage im = new BufferedImage(s, s, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.setStroke(new BasicStroke(2));
        for (int i = -s; i <= s; i += 6) {
            g.drawLine(0 + i, 0, s + i, s);
        }
        g.dispose();
        return new TexturePaint(im, new Rectangle(0, 0, s, s));
    }

    private void init() throws Exception {

        setOpaque(false);
        // 20 wide by 16 high, since Y_OFFSET is 1.
        setPreferredSize(new Dimension(20, 15 + Y_OFFSET));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {

                if (!isEnabled()) return;
                // showDialog returns null on cancel. The color then stays and no action event is
                // sent.
                Color newColor = JColorChooser.showDialog(SwingUtilities.getWindowAncestor(JColorSelector.this), title, color);
                
                if (newColor != null) {
                    setColor(newColor);
                    // Action events come only from a pick in the dialog, never from setColor or
                    // text edits. The command string is the HTML color.
                    fireActionOccured(new ActionEvent(JColorSelector.this, ActionEvent.ACTION_PERFORMED, getHTMLColor()));
                }

            }
        });
        // Builds the disabled texture for the initial color.
        setColor(color);
    }

    /**
     * Add and remove replace the Vector with a changed copy instead of editing it in place.
     * Removing an absent listener does nothing.
     */
    public synchronized void removeActionListener(ActionListener l) {
        if (listeners != null && listeners.contains(l)) {
            Vector v = (Vector) listeners.clone();
            v.removeElement(l);
            listeners = v;
        }
    }

    public synchronized void addActionListener(ActionListener l) {
        Vector v = listeners == null ? new Vector(2) : (Vector) listeners.clone();
        // A listener already present is not added twice.
        if (!v.contains(l)) {
            v.addElement(l);
            listeners = v;
        }
    }

    protected void fireActionOccured(ActionEvent e) {
        if (listeners != null) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ActionListener) listeners.elementAt(i)).actionPerformed(e);
            }
        }
    }

    /**
     * Leaves the top pixel row empty. It is part of the preferred height.
     */
    private final int Y_OFFSET = 1;

    protected void paintComponent(final Graphics graphics) {
        getGraphicsConfiguration().createCompatibleImage(10, 10).getType();
        Graphics2D g = (Graphics2D) graphics;
        int w = getWidth();
        int h = getHeight();
        // When disabled, the stripe texture becomes the paint for the inner fill below. When
        // enabled, a brighter rounded fill goes first and the plain color is set for the inner
        // fill.
        if (!isEnabled() && disabledColor != null) {
            g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            g.setPaint(disabledColor);
        } else {
            g.setColor(color.brighter());
            g.fillRoundRect(0, Y_OFFSET, w - 1, h - 1 - Y_OFFSET, 5, 5);
            g.setColor(color);

        }
        // At the preferred 20x16 this fills x 1..18, y 2..14, just inside the darker outline drawn
        // next, which covers x 0..19, y 1..15.
        g.fillRoundRect(1, 1 + Y_OFFSET, w - 2, h - 1 - 2, 0, 0);
        g.setColor(color.darker());
        g.drawRoundRect(0, Y_OFFSET, w - 1, h - 1 - Y_OFFSET, 5, 5);
    }

}
