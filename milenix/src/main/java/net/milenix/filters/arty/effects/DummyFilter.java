package net.milenix.filters.arty.effects;

import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;

// This effect does nothing and can be used to bypass other effects
public class DummyFilter implements JAFilter {

    private int[] pixels;

    @Override
    public String getName() {
        return "Dummy";
    }

    @Override
    public String getDescription() {
        return "Does nothing. Convenience to ignore any effect";
    }

    /**
     * Returns the same instance it was given and ignores the map, so a caller that changes the
     * result also changes its input.
     */
    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return bi;
    }
}
