/*
 * Stamps a logo onto an image in place, positioned by alignment, margin and offsets, then scaled,
 * rotated, blended through a Layering rule at a chosen opacity and optionally tiled across the
 * picture. Each setting is a bean property that fires a change event, and the inner panel copies
 * its widgets into these properties whenever they change. The filter counts as enabled exactly
 * when a logo other than the shared empty icon is loaded, so both setSrc methods also announce an
 * enabled change. Each filter call stores the placed logo box in a rectangle that getBounds
 * exposes. Static factories return preset overlays for folders, videos and web locations.
 */
package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.milenix.filters.ui.JAlignmentSelector;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JNarrowSlider;
import se.dradedex.component.StateMonitor;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;
import se.dradedex.util.annotations.Unbound;

public class LogoFilter extends AbstractFilter implements Aligneable, Bounded {

    /**
     * Shared marker for having no logo; isEnabled compares against it by identity, so any other
     * ImageIcon instance counts as a loaded logo.
     */
    private static final ImageIcon emptyIcon = new ImageIcon();
    private ImageIcon logo = emptyIcon;
    /**
     * Holds the last text given to setSrc(String), even when that text did not parse as a URL;
     * setSrc(ImageIcon) leaves it alone.
     */
    private String src = "";
    private boolean tile;
    /**
     * Horizontal shift of successive tiled rows, as a percentage of the scaled logo width.
     */
    private int rowOffsetPercent = 0;
    /**
     * Opacity of the composite in percent, kept within 0 to 100 by its setter.
     */
    private int strengthPercent = 100;
    private boolean antialias = true;
    private Alignment align = Alignment.left;
    private VerticalAlignment valign = VerticalAlignment.top;
    /**
     * Gap between the logo and an aligned edge, and also between neighbouring tiles, in units
     * before the "scale" variable is applied.
     */
    private int margin = 5;
    /**
     * offset and voffset move the logo center after alignment and are not counted in the recorded
     * bounds.
     */
    private int offset = 0;
    private int voffset = 0;
    private int angle = 0;
    private int referenceWidth = 0;
    /**
     * Logo size in percent, kept within 1 to 100 by its setter, so a logo is never enlarged.
     */
    private int scalePercent = 100;
    private Layering layering = Layering.ALL_OVER;

    public LogoFilter() {

    }

    public LogoFilter(boolean closeups, boolean thumbnails) {
        super(closeups, thumbnails);
    }

    @Unbound
    @Override
    public String getName() {
        return Msg.get("effects.logoName");
    }

    @Unbound
    @Override
    public ImageIcon getIcon() {
        return (ImageIcon) Icons.get(LogoFilter.class, "res/stamp.svg", 16);
    }

    @Unbound
    @Override
    public String getDescription() {
        return "Overlay a logo image on top of an image";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map vars) {
        // Only the String "false" under "applyLogo" suppresses the logo; a Boolean value does not
        // match.
        if (!isEnabled() || logo.getImage() == null || "false".equals(vars.get("applyLogo"))) {
            return bi;
        }

        // Draws straight into the caller's image, which is also the return value.
        Graphics2D g = bi.createGraphics();

        if (antialias) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        // Bicubic interpolation is requested only when the logo is shrunk or turned off a right
        // angle, when resampling shows.
        if (getScalePercent() < 100 || angle % 90 != 0) {
            // Setting the highest quality rendering to make the logo scaling happen with better quality.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }

        Image logoImage = logo.getImage();
        // Computed in int arithmetic before widening, so a 150 px logo at 33% becomes 49 px, not
        // 49.5.
        double bw = logoImage.getWidth(null) * getScalePercent() / 100;
        double bh = logoImage.getHeight(null) * getScalePercent() / 100;

        // A size below one pixel, including a negative width reported for an image not yet loaded,
        // leaves the image unchanged.
        if (bw < 1 || bh < 1) {
            g.dispose();
            return bi;
        }

        double radians = angle / 180.0 * Math.PI;
        // Size of the rotated logo's bounding box; a 100x40 logo at 90 degrees gives a 40x100 box,
        // and at 45 degrees about 99x99.
        double boxWidth = Math.abs(bw * Math.cos(radians)) + Math.abs(bh * Math.sin(radians));
        double boxHeight = Math.abs(bh * Math.cos(radians)) + Math.abs(-bw * Math.sin(radians));

        int width = bi.getWidth();
        int height = bi.getHeight();
        int x, y;

        // The map value must be a Float; the image size is divided by it and the drawing scaled by
        // it, so with scale 2 on a 2000 px image the layout uses 1000 units and a margin of 5
        // covers 10 real pixels.
        float scale = (float) vars.getOrDefault("scale", 1f);
        width = (int) (width / scale);
        height = (int) (height / scale);
        g.scale(scale, scale);

        // For a 1000 unit width, margin 5 and a 40 unit box, left gives x 5, right 955 and center
        // 480; center ignores the margin.
        if (align == Alignment.left) {
            x = margin;
        } else if (align == Alignment.right) {
            x = (int) (width - margin - boxWidth);
        } else {
            x = (int) ((width - boxWidth) / 2);
        }
        if (valign == VerticalAlignment.top) {
            y = margin;
        } else if (valign == VerticalAlignment.bottom) {
            y = (int) (height - margin - boxHeight);
        } else {
            y = (int) ((height - boxHeight) / 2);
        }

        // Recorded in the scaled-down units before offsets and rotation are applied, and still
        // only the central box when tiling.
        logoBounds.setBounds(x, y, (int) boxWidth, (int) boxHeight);

        // If it is tiled, we need to calculate exactly how many times to repeat the logo
        // Then we paint the logo using drawImage() x and y let the UL corner be bounds.x and bounds.y
        // Translate the coordinate system to the logo center - remembering offset
        g.translate(x + boxWidth / 2 + offset, y + boxHeight / 2 + voffset);
        // The negative angle makes positive values turn counter-clockwise on screen, since the y
        // axis points down.
        if (angle != 0) {
            // Concatenate a rotation
            g.rotate(-radians);
        }
        // The strength becomes the composite alpha, so 70 percent draws the logo at 0.7 opacity.
        AlphaComposite composite = AlphaComposite.getInstance(layering.getRule(), strengthPercent / 100f);
        g.setComposite(composite);
        if (tile) {
            // Think in terms of the logo bounds bw and bh from here on. Now we calculate how many times the
            // logo should be tiled horizontally and vertically to fill the original image completely.
            int hyp = (int) Math.sqrt(width * width + height * height);
            // Tiles are counted from the image diagonal so the grid covers the picture at any
            // rotation; a 1000x750 image gives a 1250 diagonal, and a 40 unit logo height gives 16
            // rows on each side of the center row.
            int rows = (int) Math.ceil(Math.ceil(hyp / bh) / 2);
            int cols = (int) Math.ceil(Math.ceil(hyp / bw) / 2);
            for (int row = -rows; row <= rows; row++) {
                // With a 100 unit logo and 50 percent, row 1 shifts by 50 and row 2 by 0, giving a
                // brick pattern; negative rows shift the other way because the Java remainder
                // keeps the sign.
                int rowOffset = (int) (bw) * rowOffsetPercent / 100;
                for (int col = -cols; col <= cols; col++) {
                    // The transform is saved and restored around each tile so every translate
                    // starts from the logo center, not from the previous tile.
                    AffineTransform at = g.getTransform();
                    g.translate((int) ((bw + margin) * col) + row * rowOffset % bw, (int) ((bh + margin) * row));
                    g.drawImage(logoImage, (int) (-bw / 2), (int) (-bh / 2), (int) bw, (int) bh, null);
                    g.setTransform(at);
                }
            }
        } else {
            // Drawn centered on the translated origin so the rotation turns the logo about its own
            // center.
            g.drawImage(logoImage, (int) (-bw / 2), (int) (-bh / 2), (int) bw, (int) bh, null);
        }
        g.dispose();
        return bi;
    }

    /**
     * Text that is not a well-formed URL clears the logo and disables the filter; the "src" event
     * carries the old and new icons rather than strings.
     */
    public void setSrc(String imageURL) {
        ImageIcon oldLogo = logo;
        try {
            src = imageURL;
            URL url = new URL(imageURL);
            logo = new ImageIcon(url);
        } catch (MalformedURLException ex) {
            logo = emptyIcon;
        }
        changeSupport.firePropertyChange("src", oldLogo, logo);
        changeSupport.firePropertyChange("enabled", oldLogo != emptyIcon, logo != emptyIcon);
    }

    /**
     * Sets the icon directly without touching the src text, as the web location overlay does.
     */
    public void setSrc(ImageIcon logo) {
        ImageIcon oldLogo = this.logo;
        this.logo = logo;
        changeSupport.firePropertyChange("src", oldLogo, logo);
        changeSupport.firePropertyChange("enabled", oldLogo != emptyIcon, logo != emptyIcon);
    }

    public String getSrc() {
        return src;
    }

    public void setTile(boolean tile) {
        boolean oldTile = this.tile;
        this.tile = tile;
        changeSupport.firePropertyChange("tile", oldTile, tile);
        // Tiling forces center alignment through the normal setters, which fire their own events;
        // switching tiling off does not restore the earlier alignment.
        if (tile) {
            setAlign(Alignment.center);
            setValign(VerticalAlignment.center);
        }
    }

    public boolean isTile() {
        return tile;
    }

    public int getRowOffsetPercent() {
        return rowOffsetPercent;
    }

    public void setRowOffsetPercent(int rowOffsetPercent) {
        int oldRowOffsetPercent = this.rowOffsetPercent;
        this.rowOffsetPercent = rowOffsetPercent;
        changeSupport.firePropertyChange("rowOffsetPercent", oldRowOffsetPercent, rowOffsetPercent);
    }

    /**
     * Set the rotation of the image in degrees. 0 degrees is unrotated, positive angles rotate counter-clockwise.
     *
     * @param newAngle the rotation degrees of the image.
     */
    public void setAngle(int newAngle) {
        float oldAngle = angle;
        angle = newAngle;
        changeSupport.firePropertyChange("angle", oldAngle, newAngle);
    }

    public int getAngle() {
        return angle;
    }

    public int getStrengthPercent() {
        return strengthPercent;
    }

    public void setStrengthPercent(int strengthPercent) {
        // Out-of-range values are clamped, so 150 is stored as 100 and -5 as 0.
        if (strengthPercent > 100) {
            strengthPercent = 100;
        } else if (strengthPercent < 0) {
            strengthPercent = 0;
        }
        int oldStrengthPercent = this.strengthPercent;
        this.strengthPercent = strengthPercent;
        changeSupport.firePropertyChange("strengthPercent", oldStrengthPercent, strengthPercent);
    }

    public int getScalePercent() {
        return scalePercent;
    }

    public void setScalePercent(int scalePercent) {
        // A request of 0 is stored as 1 and 250 as 100.
        if (scalePercent > 100) {
            scalePercent = 100;
        } else if (scalePercent < 1) {
            scalePercent = 1;
        }
        int oldScalePercent = this.scalePercent;
        this.scalePercent = scalePercent;
        changeSupport.firePropertyChange("scalePercent", oldScalePercent, scalePercent);
    }

    public void setMargin(int newMargin) {
        int oldMargin = margin;
        margin = newMargin;
        changeSupport.firePropertyChange("margin", oldMargin, newMargin);
    }

    public int getMargin() {
        return margin;
    }

    @Override
    public void setAlign(Alignment newAlign) {
        Alignment oldAlign = align;
        align = newAlign;
        changeSupport.firePropertyChange("align", oldAlign, newAlign);
    }

    @Override
    public Alignment getAlign() {
        return align;
    }

    @Override
    public void setValign(VerticalAlignment newValign) {
        VerticalAlignment oldValign = valign;
        valign = newValign;
        changeSupport.firePropertyChange("valign", oldValign, newValign);
    }

    @Override
    public VerticalAlignment getValign() {
        return valign;
    }

    public void setAntialias(boolean newAntialias) {
        boolean oldAntialias = antialias;
        antialias = newAntialias;
        changeSupport.firePropertyChange("antialias", oldAntialias, newAntialias);
    }

    public boolean isAntialias() {
        return antialias;
    }

    public void setOffset(int newOffset) {
        int oldOffset = offset;
        offset = newOffset;
        changeSupport.firePropertyChange("offset", oldOffset, newOffset);
    }

    public int getOffset() {
        return offset;
    }

    public void setVoffset(int newVoffset) {
        int oldVoffset = voffset;
        voffset = newVoffset;
        changeSupport.firePropertyChange("voffset", oldVoffset, newVoffset);
    }

    public int getVoffset() {
        return voffset;
    }

    public void setReferenceWidth(int referenceWidth) {
        int oldReferenceWidth = this.referenceWidth;
        this.referenceWidth = referenceWidth;
        changeSupport.firePropertyChange("referenceWidth", oldReferenceWidth, referenceWidth);
    }

    public int getReferenceWidth() {
        return referenceWidth;
    }

    public Layering getLayering() {
        return layering;
    }

    public void setLayering(Layering layering) {
        Layering oldLayering = this.layering;
        this.layering = layering;
        changeSupport.firePropertyChange("layering", oldLayering, layering);
    }
    private MyUI myUI;

    /**
     * Get the parameter editing panel for this object.
     */
    @Override
    public JComponent userInterface() {
        // Built on first request and reused, so every caller shares one panel bound to this
        // filter.
        if (myUI == null) {
            myUI = new MyUI();
        }
        return myUI;
    }

    @Unbound
    @Override
    public boolean isEnabled() {
        return logo != emptyIcon;
    }

    private class MyUI extends ControlPanel implements HasOSDControls {

        /**
         * Each editing widget has the same name as the filter property it edits; labels carry the
         * translation keys.
         */
        @Text("effects.imageURL")
        JLabel srcLabel = new JLabel();
        JTextField src = new JTextField(40);
        JFileSelector fileSelector = new JFileSelector(Msg.get("effects.selectLogoImage"), src);
        @Text("effects.~")
        JLabel marginLabel = new JLabel();
        /**
         * Margin spinner runs -99 to 99; angle runs -359 to 359 in steps of 15.
         */
        JSpinner margin = new JSpinner(new SpinnerNumberModel(5, -99, 99, 1));
        @Text("effects.~")
        JLabel angleLabel = new JLabel();
        JSpinner angle = new JSpinner(new SpinnerNumberModel(0, -359, 359, 15));
        @Text("effects.~")
        @ToolTipText("effects.~ToolTip")
        JLabel layeringLabel = new JLabel();
        @ToolTipText("effects.~ToolTip")
        JComboBox layering = new JComboBox(Layering.values());
        @Text("effects.~")
        JCheckBox tile = new JCheckBox();
        @Text("effects.~")
        JLabel rowOffsetPercentLabel = new JLabel();
        @ToolTipText("effects.rowOffsetPercentToolTip")
        JSpinner rowOffsetPercent = new JSpinner(new SpinnerNumberModel(0, 0, 100, 10));
        @Text("effects.alignment")
        JLabel alignmentLabel = new JLabel();
        JAlignmentSelector alignmentSel = new JAlignmentSelector(LogoFilter.this);
        @Text("effects.~")
        JLabel strengthPercentLabel = new JLabel();
        JSlider strengthPercent = new JNarrowSlider(1, 100, 100);
        @Text("effects.~")
        JLabel scalePercentLabel = new JLabel();
        JSlider scalePercent = new JNarrowSlider(1, 100, 100);
        @Text("effects.presets")
        JLabel presetsLabel = new JLabel();
        @Text("effects.~")
        Action clear = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                src.setText("");
            }

        };
        Action mileNixEffect = new AbstractAction("Logo") {
            @Override
            public void actionPerformed(ActionEvent e) {
                src.setText("http://logos.example/res/press/desktop_app.png");
            }

        };
        Action mileNixDotNetEffect = new AbstractAction("logos.example") {
            @Override
            public void actionPerformed(ActionEvent e) {
                src.setText("http://logos.example/res/press/logo_900x162.png");
            }

        };
        Action dorEffect = new AbstractAction("Dor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                src.setText(MileNix.class.getResource("/icons/standard/decorations/dor-handstanding.png").toExternalForm());
            }

        };

        public MyUI() {
            init();
        }

        private void init() {
            Msg.maintainTranslated(this);
            fileSelector.setURLFormat(true);
            strengthPercent.setMinorTickSpacing(10);
            strengthPercent.setPaintTicks(true);
            scalePercent.setMinorTickSpacing(10);
            scalePercent.setPaintTicks(true);
            add(srcLabel);
            add("tab", src);
            add(fileSelector);
            add("br", presetsLabel);
            JPanel effectPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            effectPanel.add(new JButton(mileNixEffect));
            effectPanel.add(new JButton(mileNixDotNetEffect));
            effectPanel.add(new JButton(dorEffect));
            effectPanel.add(new JButton(clear));
            add("tab", effectPanel);
            add("br", scalePercentLabel);
            add("tab", scalePercent);
            add(angleLabel);
            add(angle);
            add(layeringLabel);
            add(layering);
            add("br", strengthPercentLabel);
            add("tab", strengthPercent);

            add(alignmentLabel);
            add(alignmentSel);

            add("", marginLabel);
            add("", margin);
            add(tile);
            add(rowOffsetPercentLabel);
            add(rowOffsetPercent);

            // The filter's current settings are copied into the widgets first; later changes write
            // back only while BeanBinder does not report a UI sync in progress, so that filling
            // the panel does not echo into the filter.
            BeanBinder.getProperties(LogoFilter.this, this);
            StateMonitor.monitoring(src, scalePercent, margin, angle, layering, strengthPercent, tile, rowOffsetPercent)
                    .onChange(c -> {
                        if (!BeanBinder.isSynchingUI()) {
                            BeanBinder.setProperties(LogoFilter.this, this);
                        }
                    });
            // Mirrors setTile: while tiling, alignment is fixed to center and only the row shift
            // is editable.
            ComponentUtilities.whenSelectedDisable(tile, alignmentLabel, alignmentSel);
            ComponentUtilities.whenSelectedEnable(tile, rowOffsetPercentLabel, rowOffsetPercent);
        }

        @Override
        public void attachOSDControls(JBackgroundPanel display) {
            // The on-screen controls belong to the alignment selector, so attach and detach are
            // passed straight to it.
            alignmentSel.attachOSDControls(display);
        }

        @Override
        public void detachOSDControls(JBackgroundPanel display) {
            alignmentSel.detachOSDControls(display);
        }
    }
    /**
     * One rectangle rewritten by every filter call; getBounds hands out this same object, so
     * holders see later updates.
     */
    private Rectangle logoBounds = new Rectangle();

    @Unbound
    @Override
    public Rectangle getBounds() {
        return logoBounds;
    }

    public static LogoFilter getFolderOverlay() {
        // Applies to thumbnails only, not to closeups, and stamps a centered folder image.
        LogoFilter overlay = new LogoFilter(false, true);
        overlay.setAlign(Alignment.center);
        overlay.setValign(VerticalAlignment.center);
        overlay.setSrc(MileNixObject.class.getResource("images/folder_closed_faint.png").toExternalForm());
        return overlay;
    }

    private static LogoFilter prepareCenteredOverlay() {
        LogoFilter overlay = new LogoFilter(true, true) {
            @Override
            public BufferedImage filter(BufferedImage bi, Map vars) {
                // Requires an Integer under "stage"; stage 3 sets 50 percent and stage 5 sets 34,
                // and any other stage keeps whichever scale the last call left behind.
                int stage = (Integer) vars.get("stage");
                if (stage == 3) {
                    setScalePercent(50);
                } else if (stage == 5) {
                    setScalePercent(34);
                }
                return super.filter(bi, vars);
            }
        };
        overlay.setAlign(Alignment.center);
        overlay.setValign(VerticalAlignment.center);
        // A 70 percent strength draws these centered overlays at 0.7 opacity.
        overlay.setStrengthPercent(70);
        return overlay;
    }

    public static LogoFilter getVideoOverlay() {
        LogoFilter overlay = prepareCenteredOverlay();
        overlay.setSrc(AlbumBean.class.getResource("images/play.png").toExternalForm());
        return overlay;
    }

    public static LogoFilter getWebLocationOverlay() {
        LogoFilter overlay = prepareCenteredOverlay();
        // Uses the icon overload, so the src text keeps its initial value.
        overlay.setSrc((ImageIcon) Icons.get("www-icon", 200));
        return overlay;
    }

}
