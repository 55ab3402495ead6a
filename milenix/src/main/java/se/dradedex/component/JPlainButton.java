/*
 * A JButton drawn as just its icon and text, with no background, painted border or focus. Its
 * hover icon is made by brightening the normal icon. Every constructor runs init, which sets this
 * look. setBorder is disabled, so only setRealBorder can change the border. When showLabel is
 * false, text given to the button becomes its tool tip instead.
 */
package se.dradedex.component;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * Simple button without borders or background, showing its icon brightened when the cursor is hovering over it.
 */
public class JPlainButton extends JButton {
    /**
     * Read by setText on every call, so changing it affects only text set afterwards.
     */
    protected boolean showLabel = true;

    public JPlainButton() {
        super();
        init();
    }

    public JPlainButton(String text, Icon icon) {
        super(null, icon);
        init();
        setText(text);
    }

    public JPlainButton(Action a) {
        this(a, true);
    }

    public JPlainButton(Action a, boolean showLabel) {
        // Set before setAction so the action's name, applied through setText, already follows this
        // flag.
        this.showLabel = showLabel;
        setAction(a);
        init();
    }

    /**
     * With an empty border of the given width on every side.
     */
    public JPlainButton(Action a, boolean showLabel, int margin) {
        this(a, showLabel);
        setRealBorder(BorderFactory.createEmptyBorder(margin, margin, margin, margin));
    }

    public JPlainButton(String text) {
        super();
        init();
        setText(text);
    }

    public JPlainButton(Icon icon) {
        super(icon);
        init();
    }

    public JPlainButton(Icon icon, Icon rolloverIcon) {
        // super(icon) already goes through setIcon and installs a brightened rollover icon; the
        // rollover icon given here replaces it.
        super(icon);
        init();
        setRolloverEnabled(true);
        setRolloverIcon(rolloverIcon);
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    @Override
    public void setBorder(Border border) {
        // intentionally blank
    }

    public void setRealBorder(Border border) {
        super.setBorder(border);
    }
    
    private void init() {
        super.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusable(false);
    }
    
    @Override
    public void setIcon(Icon defaultIcon) {
        super.setIcon(defaultIcon);
        if (defaultIcon != null) {
            setRolloverEnabled(true);
            if (defaultIcon instanceof ImageIcon) {
                // Only an ImageIcon has an image that can be brightened; other icons keep whatever
                // rollover icon was set before.
                setRolloverIcon(brighten((ImageIcon) defaultIcon, 1.2f));
            }
        } else {
            setRolloverEnabled(false);
        }
    }

    @Override
    public void setText(String text) {
        if (showLabel) {
            super.setText(text);
        } else {
            setToolTipText(text);
        }
    }

    private static ImageIcon brighten(ImageIcon icon, float value) {
        // The icon is drawn into a new buffered image first, because ConvolveOp filters
        // BufferedImages.
        BufferedImage buff = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = buff.createGraphics();
        g.drawImage(icon.getImage(), 0, 0, null);
        g.dispose();
        // A 1x1 kernel multiplies each pixel component by value, so at 1.2 a component of 100
        // becomes 120.
        Kernel kernel = new Kernel(1, 1, new float[]{value});
        ConvolveOp op = new ConvolveOp(kernel);
        buff = op.filter(buff, null);
        return new ImageIcon(buff);
    }
}
