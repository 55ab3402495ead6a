package net.milenix.filters.arty.effects;

import java.awt.image.BufferedImage;
import java.util.Map;

public class CinemaFilter extends ArtySupport {

	@Override
	public String getName() {
		return "Cinema";
	}

	@Override
	public String getDescription() {
		return "Applies an cinematic look";
	}

	@Override
	public BufferedImage filter(BufferedImage bi, Map map) {
		// The vars map is ignored.
		return filter(bi);
	}

	@Override
	public BufferedImage filter(BufferedImage bi) {
		// set pixels to work with integer RGB colors unlike DataBufferByte
		BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);
		// temp is an int-backed copy, so getPixels returns its own array and bi is not changed.
		int[] pixels = getPixels(temp);

		// color curve corrections
		pixels = applyColorCurves(pixels, 
				new double[][] { { 0, 31, 127, 223, 255 }, { 0, 15, 127, 223, 255 }, { 0, 15, 127, 223, 255 } }, 
				new double[][] { { 0,  0, 127, 255, 255 }, { 0, 31, 127, 239, 255 }, { 0, 31, 127, 239, 255 } });

		// a little bit desaturated		
		pixels = applySaturation(pixels, .25);

		// back to buffer
		temp = setPixels(temp, pixels);

		// A contrast of -10 scales colours by about 0.9856, with a brightness offset of 0.
		temp = applyBrightnessAndContrast(temp, 0, -10);
		
		return temp;
	}	

}
