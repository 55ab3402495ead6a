/*
 * Checks how filter lists are replayed. LoggingFilter adds its name to the shared log each time it
 * renders and hands the image back untouched, so a test can compare the sequence of names.
 * MarkingFilter is always postscale and paints one white pixel in row 0 instead, so a test can
 * tell from the output image which filters ran. One test drives FilterManager through undo and
 * redo, and the other calls FilterRenderer's two passes directly.
 */
package net.milenix.filterManager;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * A per-image filter list is replayed as the make does it: the active prescale filters in list
 * order, then (after scaling) the postscale ones, and undone filters not at all.
 */
public class FilterReplayTest {

    /**
     * JUnit 4 creates a new test instance for each test method, so the log starts empty in every
     * test; all LoggingFilters of one instance append to it.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Only renderImage and the prescale flag matter here; isPostscale returns the opposite flag,
     * so each filter falls into exactly one of the two passes, and the other interface methods do
     * nothing.
     */
    private class LoggingFilter implements MileNixImageFilter {
        final String name;
        final boolean prescale;

        LoggingFilter(String name, boolean prescale) {
            this.name = name;
            this.prescale = prescale;
        }

        public BufferedImage renderImage(BufferedImage bi) {
            log.add(name);
            return bi;
        }

        public boolean isPrescale() { return prescale; }
        public boolean isPostscale() { return !prescale; }
        public String getName() { return name; }
        public FilterProperties getProperties() { return new FilterProperties(); }
        public void init() { }
        public JPanel getControls() { return null; }
        public void dispose() { }
        public void setPreviewImage(BufferedImage bi) { }
        public void setFilterManager(FilterManagerInterface f) { }
        public void keyTyped(KeyEvent e) { }
        public void keyPressed(KeyEvent e) { }
        public void keyReleased(KeyEvent e) { }
        public void mouseClicked(MouseEvent e) { }
        public void mousePressed(MouseEvent e) { }
        public void mouseReleased(MouseEvent e) { }
        public void mouseEntered(MouseEvent e) { }
        public void mouseExited(MouseEvent e) { }
        public void mouseDragged(MouseEvent e) { }
        public void mouseMoved(MouseEvent e) { }
        public void mouseWheelMoved(MouseWheelEvent e) { }
    }

    /**
     * Overrides renderImage without logging; it changes the passed image in place and returns that
     * same object.
     */
    private class MarkingFilter extends LoggingFilter {
        final int x;

        MarkingFilter(String name, int x) {
            super(name, false);
            this.x = x;
        }

        public BufferedImage renderImage(BufferedImage bi) {
            bi.setRGB(x, 0, 0xffffff);
            return bi;
        }
    }

    @Test
    public void redoneFilterKeepsTheEarlierPostscaleFilter() {
        FilterList list = new FilterList();
        // post1 marks column 0 and post2 marks column 1; position 2 counts both as applied.
        list.getFilters().add(new MarkingFilter("post1", 0));
        list.getFilters().add(new MarkingFilter("post2", 1));
        list.setPosition(2);
        // scaleImage is overridden to skip scaling and return the image as it is, while still
        // storing a copy in postscaleCache.
        FilterManager manager = new FilterManager(null) {
            @Override
            protected BufferedImage scaleImage(BufferedImage bi) {
                postscaleCache = cloneBufferedImage(bi);
                return bi;
            }
        };
        manager.setImage(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), list);
        // Undo takes back post2 and redo applies it again; both pixels must be white, so the
        // redone result still carries post1's mark at column 0.
        manager.undo();
        BufferedImage out = manager.redo();

        // Masking with 0xffffff drops the alpha byte that getRGB reports, leaving only the colour.
        assertEquals(0xffffff, out.getRGB(0, 0) & 0xffffff);
        assertEquals(0xffffff, out.getRGB(1, 0) & 0xffffff);
    }

    @Test
    public void prescaleThenPostscaleInListOrder() {
        FilterList list = new FilterList();
        // Prescale and postscale filters alternate in the list, so a correct result has to regroup
        // them by pass while keeping list order within each pass.
        list.getFilters().add(new LoggingFilter("post1", false));
        list.getFilters().add(new LoggingFilter("pre1", true));
        list.getFilters().add(new LoggingFilter("post2", false));
        list.getFilters().add(new LoggingFilter("pre2", true));
        list.getFilters().add(new LoggingFilter("undone", true));
        // Position 4 of 5 leaves the last filter, "undone", inactive; it must never appear in the
        // log.
        list.setPosition(4);
        FilterRenderer renderer = new FilterRenderer();
        renderer.setFilterList(list);

        BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // The prescale pass runs first and the postscale pass second, as the make does around
        // scaling; no scaling happens in between here.
        bi = renderer.applyPrescaleFilters(bi);
        bi = renderer.applyPostscaleFilters(bi);

        assertEquals(Arrays.asList("pre1", "pre2", "post1", "post2"), log);
    }
}
