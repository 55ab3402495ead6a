package net.milenix.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.milenix.filters.arty.effects.ArtySupport;

import org.junit.Test;

/**
 * The arty looks' soft border is multiplied over the picture (a served blend composite): over a
 * flat known colour the middle keeps its colour and the edges darken by the mask's gray.
 */
public class ArtyBlendTest {

    @Test
    public void softBorderMultipliesTheEdges() {
        BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(200, 150, 100));
        g.fillRect(0, 0, 100, 100);
        g.dispose();

        BufferedImage out = ArtySupport.adjustBorder(bi);

        Color middle = new Color(out.getRGB(50, 50));
        assertEquals(200, middle.getRed(), 2);
        assertEquals(150, middle.getGreen(), 2);
        assertEquals(100, middle.getBlue(), 2);
        // The top edge lies under the mask ring of gray 182: multiplied at 95% that is about
        // 200 * 182 / 255 * 0.95 + 200 * 0.05 = 146 for red.
        Color edge = new Color(out.getRGB(50, 0));
        assertEquals(146, edge.getRed(), 6);
        assertTrue(edge.getBlue() < middle.getBlue());
    }
}
