/*
 * Tests the album-wide effects on small solid images. image builds an 80 by 60 picture filled with
 * one colour, and differingPixels counts the positions where two images differ in colour, so most
 * tests compare a filter's output against a fresh image of the same colour. Most filters get an
 * empty map as their second argument. Several tests first check that a filter with default
 * settings changes nothing, then set an option and check the pixels it should affect. One test
 * starts the whole program when no main window exists yet.
 */
package net.milenix.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import net.milenix.filters.arty.ArtyFilter;
import net.milenix.filters.arty.Effect;
import net.milenix.filters.arty.JArtySelector;
import net.milenix.filters.auto.AutoFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.milenix.MileNix;

/**
 * Each album-wide effect of the Effects tab changes the pixels of a small image as its settings
 * say, and leaves them alone when it is off.
 */
public class AlbumEffectsTest {

    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards; it holds the logo
     * file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static BufferedImage image(Color c) {
        BufferedImage bi = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 80, 60);
        g.dispose();
        return bi;
    }

    /**
     * Walks over the dimensions of a, so b must be at least as large; 0xffffff masks off alpha so
     * only colour counts.
     */
    private static int differingPixels(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if ((a.getRGB(x, y) & 0xffffff) != (b.getRGB(x, y) & 0xffffff)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void textIsDrawnOnlyWhenThereIsText() {
        TextFilter text = new TextFilter();
        BufferedImage bi = image(Color.blue);
        // With no text set, the output matches a fresh blue image in every pixel.
        assertEquals(0, differingPixels(image(Color.blue), text.filter(bi, new HashMap<>())));
        text.setText("Hello");
        text.setColor(Color.white);
        BufferedImage out = text.filter(image(Color.blue), new HashMap<>());
        // Rendering "Hello" in white on blue must change more than 20 pixels, a bound low enough
        // for any font size.
        assertTrue(differingPixels(image(Color.blue), out) > 20);
        // Top left alignment: the lower right corner stays blue.
        assertEquals(Color.blue.getRGB(), out.getRGB(79, 59));
    }

    /**
     * The timeout fails the test if filtering takes more than 10 seconds, so a tiled drawing that
     * never finishes shows up as a failure.
     */
    @Test(timeout = 10000)
    public void tiledTextOfOnlyAnUnknownVariableDrawsNothing() {
        TextFilter text = new TextFilter();
        text.setTile(true);
        // The map passed in is empty, so no variable has a value and the text is expected to leave
        // every pixel as it was.
        text.setText("$title");
        assertEquals(0, differingPixels(image(Color.blue), text.filter(image(Color.blue), new HashMap<>())));
    }

    @Test
    public void logoFromALocalFileIsDrawnTopLeft() throws Exception {
        File logo = tmp.newFile("logo.png");
        // The logo is a 10 by 10 red PNG cut from a solid red image.
        ImageIO.write(image(Color.red).getSubimage(0, 0, 10, 10), "png", logo);
        LogoFilter filter = new LogoFilter();
        // With no source set the filter leaves the image unchanged.
        assertEquals(0, differingPixels(image(Color.blue), filter.filter(image(Color.blue), new HashMap<>())));
        filter.setSrc(logo.toURI().toURL().toString());
        BufferedImage out = filter.filter(image(Color.blue), new HashMap<>());
        // Pixel (10, 10) is expected to lie under the logo and pixel (40, 40) outside it.
        assertEquals(Color.red.getRGB(), out.getRGB(10, 10));
        assertEquals(Color.blue.getRGB(), out.getRGB(40, 40));
    }

    @Test
    public void grayscaleMakesGrayWhenEnabled() {
        GrayscaleFilter gray = new GrayscaleFilter();
        BufferedImage bi = image(new Color(200, 100, 50));
        // When disabled, the filter returns the very same object, not a copy.
        assertSame(bi, gray.filter(bi, new HashMap<>()));
        gray.setEnabled(true);
        Color c = new Color(gray.filter(bi, new HashMap<>()).getRGB(5, 5));
        assertEquals(c.getRed(), c.getGreen());
        assertEquals(c.getGreen(), c.getBlue());
    }

    @Test
    public void autoStretchesTheLevelsWhenEnabled() {
        // The left 40 columns get a lighter warm gray and the right 40 keep the darker neutral
        // gray of 100 in each channel.
        BufferedImage bi = image(new Color(100, 100, 100));
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(150, 140, 130));
        g.fillRect(0, 0, 40, 60);
        g.dispose();
        AutoFilter auto = new AutoFilter();
        // Disabled, the filter hands back the input object unchanged.
        assertSame(bi, auto.filter(bi, new HashMap<>()));
        auto.setEnabled(true);
        BufferedImage out = auto.filter(bi, new HashMap<>());
        // Column 60 lies in the dark half and column 5 in the light half.
        Color dark = new Color(out.getRGB(60, 5));
        Color light = new Color(out.getRGB(5, 5));
        assertEquals(0, dark.getRed());
        assertEquals(255, light.getGreen());
        // All channels are stretched alike: the warm gray stays warm.
        assertTrue(light.getBlue() < light.getGreen());
    }

    @Test
    public void artyLookChangesThePicture() {
        ArtyFilter arty = new ArtyFilter();
        // A new ArtyFilter is off; choosing an effect alone turns it on, with no separate
        // setEnabled call.
        assertTrue(!arty.isEnabled());
        arty.setEffect(Effect.pink);
        assertTrue(arty.isEnabled());
        // A null map is passed, so this filter is expected to work without one.
        BufferedImage out = arty.filter(image(new Color(120, 160, 200)), null);
        assertNotEquals(new Color(120, 160, 200).getRGB(), out.getRGB(40, 30));
    }

    @Test
    public void selectorForAGivenImageSetsItsEffect() throws Exception {
        // The previews are matched to the main window's screen. Needs a display.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The program is started only when no main window exists yet, so later tests in the same
        // run reuse it.
        if (MileNix.mainFrame == null) {
            // A home that outlives this test, as the configuration folder is kept for the run
            System.setProperty("user.home", Files.createTempDirectory("milenix-home").toString());
            System.setProperty("milenix.installation.dir", new File("src/main/prog").getAbsolutePath());
            MileNix.main(new String[0]);
        }
        JArtySelector[] selector = new JArtySelector[1];
        // The selector is built and changed on the event thread; the one-element array carries it
        // out of the lambda.
        SwingUtilities.invokeAndWait(() -> selector[0] = new JArtySelector(image(Color.gray)));
        // A new selector starts with no effect chosen.
        assertEquals(Effect.none, selector[0].getEffect());
        SwingUtilities.invokeAndWait(() -> selector[0].setEffect(Effect.pink));
        assertEquals(Effect.pink, selector[0].getEffect());
    }

    @Test
    public void embeddedProfileOfACustomImageIsConvertedToSRGB() {
        // A custom linear RGB, byte-per-channel image without alpha, so it is not already sRGB and
        // the filter has to convert it.
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        BufferedImage bi = new BufferedImage(cm, cm.createCompatibleWritableRaster(8, 8), false, null);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                bi.getRaster().setPixel(x, y, new int[] { 128, 128, 128 });
        BufferedImage out = new ColorProfileFilter().filter(bi, new HashMap<>());
        // The delta of 4 allows for rounding in the colour conversion.
        assertTrue(out.getColorModel().getColorSpace().isCS_sRGB());
        // Linear light 0.5 is about 188 in sRGB
        assertEquals(188, new Color(out.getRGB(4, 4)).getGreen(), 4);
    }
}
