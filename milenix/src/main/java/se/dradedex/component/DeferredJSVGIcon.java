/*
 * Lazily loads an SVG resource the first time its size, painting or image is needed, rewrites its
 * colours for a dark or inverted look when asked, and parses it with one shared JSVG loader.
 * Parsed documents live in a static map keyed by source, name and colour variant, so icons for the
 * same resource and variant share one document, and a theme switch just selects another key and
 * triggers a fresh load. getImage rasterises at one and two times the display size into a softly
 * held multi-resolution image, and subclasses can override loadIconBytes to read bytes from
 * elsewhere.
 */
package se.dradedex.component;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import net.milenix.util.Profiler;

import se.dradedex.util.LaF;
import se.dradedex.util.Replacer;

/**
 * An icon that uses JSVG and allows for deferred instantiation. Most
 * documentation on how it can be used can be found in the {@link SVGIcon}
 * interface.
 * <p>
 * The parsed SVG documents are cached in a shared static cache.
 *
 */
public class DeferredJSVGIcon extends ImageIcon implements SVGIcon {

    /**
     * Exactly one of these two is non-null, depending on the constructor used; loadIconBytes,
     * cacheKey, the error messages and cloneMe branch on which one is set.
     */
    private final Class<?> resourceClass;
    private final ClassLoader resourceLoader;
    private final String name;
    /**
     * Together these pick the colour variant: the recoloured text is used when invertColors is
     * set, or when the look and feel is dark and adaptColors is set.
     */
    private boolean adaptColors = true;
    private boolean invertColors = false;

    private int naturalWidth = 0;
    private int naturalHeight = 0;

    /**
     * Display size, where zero or less means unset; updateDimensions then copies the natural size
     * in, so a size given to setIconSize wins over the document's own.
     */
    private int iconWidth = -1;
    private int iconHeight = -1;

    private SoftReference<Image> image = new SoftReference<>(null);

    // Thread-safe cache for SVGDocuments
    private static final Map<String, SVGDocument> CACHE = new ConcurrentHashMap<>();

    private static final SVGLoader SHARED_LOADER = new SVGLoader();
    private static final LoaderContext CONTEXT = LoaderContext.builder().build();

    public DeferredJSVGIcon(Class<?> resourceClass, String name) {
        this.resourceClass = resourceClass;
        this.resourceLoader = null;
        this.name = name;
    }

    public DeferredJSVGIcon(ClassLoader resourceLoader, String name) {
        this.resourceClass = null;
        this.resourceLoader = resourceLoader;
        this.name = name;
    }

    @Override
    public boolean isAdaptColors() {
        return adaptColors;
    }

    @Override
    public void setAdaptColors(boolean adaptColors) {
        this.adaptColors = adaptColors;
    }

    @Override
    public boolean isInvertColors() {
        return invertColors;
    }

    @Override
    public void setInvertColors(boolean invertColors) {
        this.invertColors = invertColors;
    }

    public void setIconSize(int width, int height) {
        this.iconWidth = width;
        this.iconHeight = height;
    }

    @Override
    public int getIconWidth() {
        ensureLoaded();
        // Example: after setIconSize(16, 16) this returns 16, while with no size set a document
        // 24.7 wide yields 24, copied into iconWidth by updateDimensions.
        return iconWidth > 0 ? iconWidth : naturalWidth;
    }

    @Override
    public int getIconHeight() {
        ensureLoaded();
        return iconHeight > 0 ? iconHeight : naturalHeight;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        ensureLoaded();
        SVGDocument svgDoc = getSvgDoc();
        if (svgDoc != null) {
            // Drawing happens on a copy so the antialiasing hint and translation stay out of the
            // caller's Graphics; the copy is disposed afterwards.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON
            );

            g2d.translate(x, y);

            svgDoc.render(c, g2d, new ViewBox(0, 0, getIconWidth(), getIconHeight()));

            g2d.dispose();
        }
    }

    /**
     * Example: class pkg.Icons with name /img/open.svg in a light theme without inversion gives
     * pkg.Icons:/img/open.svg_normal, and the same icon in a dark theme with adaptColors gives the
     * _dark key. The theme is read on every call, so both variants can sit in the cache at once.
     */
    private String cacheKey() {
        String base = (resourceClass != null ? resourceClass.getName() : "ClassLoader") + ":" + name;
        return !invertColors && (!LaF.isDark() || !adaptColors)
                ? base + "_normal" : base + "_dark";
    }

    protected byte[] loadIconBytes() throws IOException {
        InputStream is;
        if (resourceLoader != null) {
            // ClassLoader resource names are absolute without a leading slash, unlike names passed
            // to Class.getResourceAsStream, so the slash is removed only in this branch.
            String path = name.startsWith("/") ? name.substring(1) : name;
            is = resourceLoader.getResourceAsStream(path);
        } else {
            is = resourceClass.getResourceAsStream(name);
        }

        if (is == null) {
            String source = resourceLoader != null ? "ClassLoader" : resourceClass.getName();
            throw new MissingResourceException("Can't locate icon \"" + name + "\"", source, name);
        }
        try (is) {
            return is.readAllBytes();
        }
    }

    private void ensureLoaded() {
        SVGDocument svgDoc = getSvgDoc();
        if (svgDoc != null) {
            updateDimensions(svgDoc);
            return;
        }

        try (var ignored = Profiler.profile("Icon loading")) {
            byte[] bytes = loadIconBytes();

            // Inspect and strip BOM if present
            if (bytes.length >= 3
                    && (bytes[0] & 0xFF) == 0xEF
                    && (bytes[1] & 0xFF) == 0xBB
                    && (bytes[2] & 0xFF) == 0xBF) {
                // Dropping the three marker bytes before decoding keeps the marker out of the text
                // given to the replacer and the parser.
                bytes = Arrays.copyOfRange(bytes, 3, bytes.length);
            }

            String svgText = new String(bytes, StandardCharsets.UTF_8);

            // This test must match the one in cacheKey, or a document with the wrong colours would
            // be stored under the other variant's key.
            if (invertColors || (LaF.isDark() && adaptColors)) {
                svgText = COLOR_REPLACER.replace(svgText);
            }

            try (ByteArrayInputStream bais = new ByteArrayInputStream(svgText.getBytes(StandardCharsets.UTF_8))) {
                svgDoc = SHARED_LOADER.load(bais, null, CONTEXT);
            }

            if (svgDoc == null) {
                throw new IOException("Document is null after parsing");
            }

            updateDimensions(svgDoc);
            // Stored only after a successful parse, under the key of the variant current at this
            // moment; two threads missing at once may both parse, and the later put replaces the
            // earlier.
            CACHE.put(cacheKey(), svgDoc);
        } catch (IOException e) {
            String source = resourceLoader != null ? "ClassLoader" : resourceClass.getName();
            throw new MissingResourceException("Error reading SVG icon: " + name + " (" + e.getMessage() + ")", source, name);
        }
    }

    private void updateDimensions(SVGDocument svgDoc) {
        FloatSize size = svgDoc.size();
        naturalWidth = (int) size.getWidth();
        naturalHeight = (int) size.getHeight();

        if (iconWidth <= 0) {
            iconWidth = naturalWidth;
        }
        if (iconHeight <= 0) {
            iconHeight = naturalHeight;
        }
    }

    private SVGDocument getSvgDoc() {
        return CACHE.get(cacheKey());
    }

    private BufferedImage renderSvg(int width, int height) {
        ensureLoaded();
        SVGDocument svgDoc = getSvgDoc();
        if (svgDoc != null) {
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = bi.createGraphics();
            g2d.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON
            );

            svgDoc.render(null, g2d, new ViewBox(0, 0, width, height));
            g2d.dispose();
            return bi;
        }
        return null;
    }

    @Override
    public Image getImage() {
        // Double-checked: the unlocked read serves the common case, and the second read under the
        // lock keeps two threads from both rendering.
        Image im = image.get();
        if (im == null) {
            synchronized (this) {
                im = image.get();
                if (im == null) {
                    int w = getIconWidth();
                    int h = getIconHeight();

                    BufferedImage small = renderSvg(w, h);
                    // Example: a 16 by 16 icon yields 16 by 16 and 32 by 32 rasters, so Swing can
                    // choose the larger one on displays scaled to 200 percent.
                    BufferedImage large = renderSvg(w * 2, h * 2);

                    im = new BaseMultiResolutionImage(small, large);
                    image = new SoftReference<>(im);
                }
            }
        }
        return im;
    }

    @Override
    public String toString() {
        return "DeferredJSVGIcon: " + name;
    }

    @Override
    public DeferredJSVGIcon cloneMe() {
        // The clone gets the same source and settings and shares the current soft image reference,
        // so an image already rendered is reused by both.
        DeferredJSVGIcon clone = resourceLoader != null
                ? new DeferredJSVGIcon(resourceLoader, name)
                : new DeferredJSVGIcon(resourceClass, name);
        clone.adaptColors = this.adaptColors;
        clone.invertColors = this.invertColors;
        clone.iconWidth = this.iconWidth;
        clone.iconHeight = this.iconHeight;
        clone.naturalWidth = this.naturalWidth;
        clone.naturalHeight = this.naturalHeight;
        clone.image = this.image;
        return clone;
    }

    /**
     * Substitutions applied to the SVG text for the recoloured variant; the grey and black/white
     * pairs are registered in both directions, in six- and three-digit forms.
     */
    private static final Replacer COLOR_REPLACER = new Replacer();

    static {
        // Basic grayscale inversions
        COLOR_REPLACER.add("#333333", "#DDDDDD");
        COLOR_REPLACER.add("#333", "#DDD");
        COLOR_REPLACER.add("#DDDDDD", "#333333");
        COLOR_REPLACER.add("#DDD", "#333");

        COLOR_REPLACER.add("#000000", "#FFFFFF");
        COLOR_REPLACER.add("#000", "#FFF");
        COLOR_REPLACER.add("#FFFFFF", "#000000");
        COLOR_REPLACER.add("#FFF", "#000");

        // Link/accent colors
        COLOR_REPLACER.add("#165FB1", "#589df6");
    }
}
