package net.milenix.filters;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.milenix.filterManager.FilterManagerInterface;
import net.milenix.filterManager.FilterProperties;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filters.arty.effects.ArtySupport;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * Base of the image filter plug-ins of edit mode: their texts ("filters.&lt;key&gt;.shortName" and
 * ".description") and icon, the controls panel, the live preview, and input listeners that do
 * nothing. Positions on the image are kept as fractions of its size, so that a filter gives the
 * same result on the edit-mode preview, the full-size image and the subsampled image of a make.
 * The settings are bean properties, stored with the image's filter list.
 */
public abstract class AbstractImageFilter extends ArtySupport implements MileNixImageFilter {

    private final String key;
    protected transient FilterManagerInterface filterManager;
    private transient BufferedImage previewImage;
    private transient JPanel controls;

    protected AbstractImageFilter(String key) {
        this.key = key;
    }

    public void init() {
    }

    public JPanel getControls() {
        if (controls == null) {
            controls = new JPanel(new RiverLayout());
            addControls(controls);
        }
        return controls;
    }

    /**
     * Adds the filter's sliders and fields to its controls panel.
     */
    protected void addControls(JPanel panel) {
    }

    /**
     * Adds a labelled slider that sets a setting and shows the preview again.
     */
    protected void addSlider(JPanel panel, String label, int min, int max, int value, IntConsumer setter) {
        JSlider slider = new JSlider(min, max, value);
        slider.addChangeListener(e -> {
            setter.accept(slider.getValue());
            showPreview();
        });
        panel.add("br", new JLabel(Msg.get("filters." + key + "." + label)));
        panel.add("br hfill", slider);
    }

    public void dispose() {
        previewImage = null;
    }

    public void setPreviewImage(BufferedImage bi) {
        previewImage = bi;
        showPreview();
    }

    public void setFilterManager(FilterManagerInterface filterManager) {
        this.filterManager = filterManager;
    }

    /**
     * Shows the filter's result on a copy of the preview image.
     */
    protected void showPreview() {
        if (previewImage != null && filterManager != null) {
            filterManager.setGUIImage(renderPreview(filterManager.cloneBufferedImage(previewImage)));
        }
    }

    protected BufferedImage renderPreview(BufferedImage bi) {
        return renderImage(bi);
    }

    /**
     * The size of the image that the mouse positions given to the filter refer to.
     */
    protected Dimension getImageSize() {
        return filterManager.getImageSize();
    }

    public boolean isPostscale() {
        return !isPrescale();
    }

    public String getName() {
        return Msg.get("filters." + key + ".shortName");
    }

    public String getDescription() {
        return Msg.get("filters." + key + ".description");
    }

    public FilterProperties getProperties() {
        FilterProperties properties = new FilterProperties();
        properties.setShortName(getName());
        properties.setDescription(getDescription());
        properties.setIcon(Icons.small(key.toLowerCase()));
        return properties;
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return renderImage(bi);
    }

    /**
     * The image as one whose pixels getPixels can read.
     */
    protected static BufferedImage toIntRGB(BufferedImage bi) {
        return bi.getType() == intType(bi) ? bi : convertType(bi, intType(bi));
    }

    /**
     * TYPE_INT_RGB for an opaque image, else TYPE_INT_ARGB.
     */
    protected static int intType(BufferedImage bi) {
        return bi.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
    }

    protected static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
    }
}
