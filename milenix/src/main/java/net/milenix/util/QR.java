package net.milenix.util;

import io.nayuki.qrcodegen.QrCode;

import java.awt.image.BufferedImage;

/**
 * Draws QR codes.
 */
public class QR {

    private QR() {
    }

    /**
     * Draws the code with each module scale x scale pixels and a quiet zone of border modules
     * around it.
     *
     * @param lightColor the RGB colour (0xRRGGBB) of light modules and the border
     * @param darkColor the RGB colour of dark modules
     */
    public static BufferedImage toImage(QrCode qr, int scale, int border, int lightColor, int darkColor) {
        if (scale <= 0 || border < 0) {
            throw new IllegalArgumentException("Value out of range");
        }
        int size = (qr.size + border * 2) * scale;
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean dark = qr.getModule(x / scale - border, y / scale - border);
                result.setRGB(x, y, dark ? darkColor : lightColor);
            }
        }
        return result;
    }
}
