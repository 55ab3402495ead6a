package se.dradedex.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Converts between colours and their text forms: "#rrggbb", "#aarrggbb" (alpha first, as the
 * skin settings store it) and "#rrggbbaa" (CSS order, for JSON).
 */
public class Colors {

    private Colors() {
    }

    /**
     * Reads "#rrggbb", "#rgb", "#aarrggbb" or a colour name of java.awt.Color such as "white" or "lightGray".
     *
     * @throws IllegalArgumentException if the text is none of these
     */
    public static Color getHTMLColor(String s) {
        if (s == null) {
            throw new IllegalArgumentException("No color");
        }
        String c = s.trim();
        if (c.startsWith("#")) {
            String hex = c.substring(1);
            try {
                switch (hex.length()) {
                    case 3:
                        return new Color(Integer.parseInt("" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                                + hex.charAt(2) + hex.charAt(2), 16));
                    case 6:
                        return new Color(Integer.parseInt(hex, 16));
                    case 8:
                        return new Color((int) Long.parseLong(hex, 16), true);
                }
            } catch (NumberFormatException ex) {
                // reported below
            }
        } else {
            for (String name : new String[]{c, c.toLowerCase(Locale.ENGLISH)}) {
                try {
                    Field f = Color.class.getField(name);
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class) {
                        return (Color) f.get(null);
                    }
                } catch (NoSuchFieldException | IllegalAccessException ex) {
                    // reported below
                }
            }
        }
        throw new IllegalArgumentException("Not a color: " + s);
    }

    /**
     * "#rrggbb" for an opaque colour, "#aarrggbb" for a translucent one.
     */
    public static String toHTMLColor(Color color) {
        if (color.getAlpha() == 255) {
            return String.format("#%06x", color.getRGB() & 0xffffff);
        }
        return hex8(color);
    }

    /**
     * "#rrggbbaa", the CSS form with alpha last.
     */
    public static String toRGBAHexColor(Color color) {
        return String.format("#%06x%02x", color.getRGB() & 0xffffff, color.getAlpha());
    }

    /**
     * "#aarrggbb", always eight digits.
     */
    public static String hex8(Color color) {
        return String.format("#%08x", color.getRGB());
    }
}
