package net.milenix.filters.auto;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.milenix.filters.AbstractFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Unbound;

/**
 * Enhances images automatically when enabled: the levels are stretched so that the darkest and
 * the brightest parts of the image (ignoring the outermost 0.5% of the pixels) span the full
 * range. Colors keep their balance, as all channels are stretched alike. When disabled the input
 * is returned untouched.
 */
public class AutoFilter extends AbstractFilter {

    /**
     * The share of the pixels at each end of the histogram that may be clipped.
     */
    private static final double CLIP = 0.005;
    private boolean enabled = false;
    private UI myUI;

    public AutoFilter() {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean oldEnabled = this.enabled;
        this.enabled = enabled;
        changeSupport.firePropertyChange("enabled", oldEnabled, enabled);
    }

    @Override
    @Unbound
    public String getName() {
        return Msg.get("effects.autoName");
    }

    @Override
    @Unbound
    public ImageIcon getIcon() {
        return (ImageIcon) Icons.small("auto");
    }

    @Override
    @Unbound
    public String getDescription() {
        return "Automatically stretch the levels of an image";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map vars) {
        if (!enabled) {
            return bi;
        }
        int width = bi.getWidth();
        int height = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, width, height, null, 0, width);
        // Histogram of the brightness, i.e. the mean of the three channels.
        int[] histogram = new int[256];
        for (int p : pixels) {
            histogram[(((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3]++;
        }
        int clip = (int) (pixels.length * CLIP);
        int low = 0;
        for (int sum = 0; low < 255 && (sum += histogram[low]) <= clip; low++) {
        }
        int high = 255;
        for (int sum = 0; high > 0 && (sum += histogram[high]) <= clip; high--) {
        }
        // An image of one brightness has nothing to stretch.
        if (high <= low || (low == 0 && high == 255)) {
            return bi;
        }
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            lut[i] = Math.max(0, Math.min(255, (i - low) * 255 / (high - low)));
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000) | lut[(p >> 16) & 0xff] << 16 | lut[(p >> 8) & 0xff] << 8 | lut[p & 0xff];
        }
        // The result has an alpha channel only for non-opaque sources, like the grayscale effect.
        BufferedImage dstImg = new BufferedImage(width, height,
                bi.getTransparency() == BufferedImage.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        dstImg.setRGB(0, 0, width, height, pixels, 0, width);
        return dstImg;
    }

    @Override
    public JComponent userInterface() {
        // Built on first use and reused, so every call returns the same panel.
        if (myUI == null) {
            myUI = new UI();
        }
        return myUI;
    }

    private class UI extends ControlPanel {

        @Text("effects.enabled")
        JCheckBox enabled = new JCheckBox();

        public UI() {
            init();
        }

        private void init() {
            Msg.maintainTranslated(this);
            add(enabled);

            BeanBinder.getProperties(AutoFilter.this, this);
            StateMonitor.monitoring(enabled)
                    .onUserChange(c -> BeanBinder.setProperties(AutoFilter.this, this));
        }

    }
}
