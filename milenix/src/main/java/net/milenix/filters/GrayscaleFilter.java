/*
 * Turns an image gray when the filter is enabled and otherwise hands the input back untouched. The
 * enabled flag is a bean property that fires a change event, and the lazily built panel holds one
 * checkbox that reads the flag and writes user edits back into this filter.
 */
package net.milenix.filters;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;

public class GrayscaleFilter extends AbstractFilter {

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public GrayscaleFilter() {
    }

    public GrayscaleFilter(boolean enabled, boolean closeups, boolean thumbnails) {
        super(closeups, thumbnails);
        this.enabled = enabled;
    }
    /**
     * Starts false, so a filter made with the no-argument constructor changes nothing until
     * enabled.
     */
    private boolean enabled = false;

    public void setEnabled(boolean enabled) {
        boolean oldEnabled = this.enabled;
        this.enabled = enabled;
        changeSupport.firePropertyChange("enabled", oldEnabled, enabled);
    }

    @Override
    public String getName() {
        return Msg.get("effects.grayscaleName");
    }

    @Override
    public ImageIcon getIcon() {
        return (ImageIcon) Icons.small("grayscale");
    }

    @Override
    public String getDescription() {
        return "Produce a grayscale image";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map vars) {
        // When disabled the same object comes back, so callers cannot rely on getting a new image.
        if (!enabled) {
            return bi;
        }
        // The graphics context is created only to borrow its rendering hints for the conversion
        // and is disposed once the conversion is done.
        Graphics2D g = bi.createGraphics();
        RenderingHints rhs = g.getRenderingHints();
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        ColorConvertOp theOp = new ColorConvertOp(cs, rhs);
        // Pixels pass through the gray color space and are stored in an RGB or ARGB image, so the
        // output keeps an ordinary RGB layout with equal channels.
        BufferedImage dstImg = new BufferedImage(bi.getWidth(), bi.getHeight(),
                getSuitableType(bi));
        theOp.filter(bi, dstImg);
        g.dispose();
        return dstImg;
    }

    /**
     * An opaque source gives TYPE_INT_RGB; a bitmask or translucent source gives TYPE_INT_ARGB so
     * its alpha survives the conversion.
     */
    private static int getSuitableType(BufferedImage bi) {
        return bi.getTransparency() == BufferedImage.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
    }
    private UI myUI;

    @Override
    public JComponent userInterface() {
        // Built on first request and reused, so every caller gets the same panel bound to this
        // filter.
        if (myUI == null) {
            myUI = new UI();
        }
        return myUI;
    }

    private class UI extends ControlPanel {

        /**
         * The checkbox field has the same name as the filter's enabled property.
         */
        @Text("effects.enabled")
        JCheckBox enabled = new JCheckBox();

        public UI() {
            init();
        }

        private void init() {
            Msg.maintainTranslated(this);
            add(enabled);

            // Copies the filter's settings into the panel before the user-change listener is
            // attached, so this setup does not write back into the filter.
            BeanBinder.getProperties(GrayscaleFilter.this, this);
            StateMonitor.monitoring(enabled)
                    .onUserChange(c -> BeanBinder.setProperties(GrayscaleFilter.this, this));
        }

    }
}
