package net.milenix.filters.arty.effects;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.RescaleOp;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;
import org.jdesktop.swingx.graphics.BlendComposite;

import se.dradedex.milenix.JAFilter;

/**
 * Shared helpers for the arty effects. Pixel helpers work on packed 0xAARRGGBB ints and clamp each
 * channel to 0..255 before repacking.
 */
public abstract class ArtySupport implements JAFilter {

	/**
	 * The strong effect strength, which is intended to be used with "heavy
	 * effects".
	 */
	public static final float STRONG_EFFECT_STRENGTH = 0.8f;

	/**
	 * The default strength of the effect.
	 */
	private static final float EFFECT_STRENGTH = 0.6f;

	/**
	 * Virtual constructor for filters. All subclasses should override this
	 * method.
	 */
	public BufferedImage filter(BufferedImage bi) {
		return bi; // filter default does not change the image
	}

	/**
	 * Returns the pixels of the underlying DataBuffer as an int array and does
	 * any necessary type conversion. It currently support TYPE_3BYTE_BGR,
	 * TYPE_4BYTE_ABGR and int based types
	 */
	public int[] getPixels(BufferedImage bi) {
		// For int-backed types this returns the image's own backing array, so writes change the
		// image directly. Byte types get a new packed copy. Assumes a tightly packed raster
		// starting at offset 0.
		int[] pixels = new int[bi.getWidth() * bi.getHeight()];

		switch (bi.getType()) {
		case BufferedImage.TYPE_3BYTE_BGR:
			
			byte[] temp = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < bi.getWidth() * bi.getHeight(); i++) {
				// Bytes are stored B, G, R per pixel; alpha stays 0 in the result.
				pixels[i] = (temp[i * 3 + 2] & 0xff) << 16 | (temp[(i * 3 + 1)] & 0xff) << 8 | (temp[i * 3] & 0xff);
			}
			break;
		case BufferedImage.TYPE_4BYTE_ABGR:
			temp = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < bi.getWidth() * bi.getHeight(); i++) {
				// Bytes are stored A, B, G, R per pixel.
				pixels[i] = (temp[i * 4] & 0xff) << 24 | (temp[i * 4 + 3] & 0xff) << 16 | (temp[i * 4 + 2] & 0xff) << 8 | (temp[i * 4 + 1] & 0xff);
			}
			break;
		case BufferedImage.TYPE_CUSTOM:
		case BufferedImage.TYPE_INT_ARGB:
		default:
			// Any other byte-based type fails here with ClassCastException.
			pixels = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
		}
		return pixels;
	}

	/**
	 * For the byte types a new image is returned, so callers must use the return value. For int
	 * types the pixels are copied into bi's own buffer, which changes nothing when they came from
	 * getPixels on the same image.
	 */
	public BufferedImage setPixels(BufferedImage bi, int[] pixels) {
		switch (bi.getType()) {
		case BufferedImage.TYPE_3BYTE_BGR:
			BufferedImage buff = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			System.arraycopy(pixels, 0, ((DataBufferInt) buff.getRaster().getDataBuffer()).getData(), 0,
					bi.getWidth() * bi.getHeight());
			bi = convertType(buff, bi.getType());
			break;
		case BufferedImage.TYPE_4BYTE_ABGR:
			buff = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			System.arraycopy(pixels, 0, ((DataBufferInt) buff.getRaster().getDataBuffer()).getData(), 0,
					bi.getWidth() * bi.getHeight());
			bi = convertType(buff, bi.getType());			
			break;
		case BufferedImage.TYPE_CUSTOM:
		case BufferedImage.TYPE_INT_ARGB_PRE:
		default:
			System.arraycopy(pixels, 0, ((DataBufferInt) bi.getRaster().getDataBuffer()).getData(), 0,
					bi.getWidth() * bi.getHeight());
		}

		return bi;
	}	
	
	public static BufferedImage convertType(BufferedImage bi, int type) {
		// No target color space is given, so this only copies into a new image of the given type;
		// the input is left as it was.
		ColorConvertOp cco = new ColorConvertOp(null); // just to change the
														// image type
		BufferedImage dest = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		cco.filter(bi, dest);
		return dest;
	}

	/**
	 * Applies given red touch factor. The value of the redTouchFactor is
	 * reasonable in range from 0 to 0.3.
	 */
	public int[] applyRedTouch(int[] pixels, double redTouchFactor) {
		for (int i = 0; i < pixels.length; i++) {
			int alpha = (pixels[i] >> 24) & 0xff;
			int red = (pixels[i] >> 16) & 0xff;
			int green = (pixels[i] >> 8) & 0xff;
			int blue = pixels[i] & 0xff;
			
			// Pulls green and blue toward their mean, truncated by integer division. Red and alpha
			// pass through. Example: g 200, b 100 and factor 0.3 give mean 150, g 185, b 115.
			float average = (green + blue) / 2;
			// do desaturate
			green -= redTouchFactor * (green - average);
			blue -= redTouchFactor * (blue - average);

			// check integrity
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 255) {
				alpha = 255;
			}
			if (red < 0) {
				red = 0;
			} else if (red > 255) {
				red = 255;
			}
			if (green < 0) {
				green = 0;
			} else if (green > 255) {
				green = 255;
			}
			if (blue < 0) {
				blue = 0;
			} else if (blue > 255) {
				blue = 255;
			}

			pixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
		}

		return pixels;
	}

	public int[] applyRedOnly(int[] pixels) {
		int max = 255;
		double frequenz = Math.PI / (2 * max);

		// Red follows a rising quarter sine and blue a quarter cosine, both within 0..255, so no
		// clamping is needed. Example: r 128 becomes 180 and b 128 becomes 75. Green is unchanged.
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			int a = (argb >> 24) & 0xff;
			int r = (argb >> 16) & 0xff;
			int g = (argb >> 8) & 0xff;
			int b = (argb) & 0xff;

			r = (int) (max * Math.sin(frequenz * r));
			b = (int) ((-max) * Math.cos(frequenz * b) + max);
			pixels[i] = a << 24 | r << 16 | g << 8 | b;

		}

		return pixels;
	}

	/**
	 * applies given saturation factor. In: -1 - 0 - 1 Out: Gray - Image -
	 * Saturates
	 */
	public int[] applySaturation(int[] pixels, double saturationFactor) {

		for (int i = 0; i < pixels.length; i++) {
			int alpha = (pixels[i] >> 24) & 0xff;
			int red = (pixels[i] >> 16) & 0xff;
			int green = (pixels[i] >> 8) & 0xff;
			int blue = pixels[i] & 0xff;
			
			// A factor of 1 turns every channel into the average (gray) and 0 leaves the pixel
			// unchanged. Negative factors push channels away from the average, where the clamps
			// apply. Example: 200, 100, 60 with 0.25 gives 180, 105, 75.
			float average = (red + green + blue) / 3;

			// do desaturate
			red -= saturationFactor * (red - average);
			green -= saturationFactor * (green - average);
			blue -= saturationFactor * (blue - average);

			// check integrity
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 255) {
				alpha = 255;
			}
			if (red < 0) {
				red = 0;
			} else if (red > 255) {
				red = 255;
			}
			if (green < 0) {
				green = 0;
			} else if (green > 255) {
				green = 255;
			}
			if (blue < 0) {
				blue = 0;
			} else if (blue > 255) {
				blue = 255;
			}

			pixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
		}

		return pixels;
	}
			
	/**
	 * Applies given brightness and contrast adjustments to the image and returns
	 * the new BufferedImage. Note that the transformed image does not have to be
	 * renderable on screen.
	 * 
	 * The brightness and contrast parameters are both in the range [-100, +100]
	 * 
	 * @param bi
	 * @param brightness
	 * @param contrast
	 */
	protected BufferedImage applyBrightnessAndContrast(BufferedImage bi, double brightness, double contrast) {
		double k = 0.25;

		// Contrast becomes a scale of 1 + 100 * (c - 1)^4 / 100^4 above zero and the reciprocal
		// form below zero. For example, +10 gives about 1.0066 and -10 about 0.9856. Brightness is
		// used unchanged as the offset.
		if (contrast > 0) {
			contrast = 100 * Math.pow(contrast - 1, 4) / Math.pow(100, 4) + 1;
		} else if (contrast == 0) {
			contrast = 1.0;
		} else {
			contrast = 100 * Math.pow(-contrast + 1, 4) / Math.pow(100, 4);
			contrast = 1 / (contrast + 1.0);
		}

		RescaleOp rescaleOp = new RescaleOp((float) contrast, (float) brightness, null);
		// With a single factor, RescaleOp scales the colour components only, leaves alpha alone
		// and clamps the results.
		rescaleOp.filter(bi, bi); // this affects the original image

		return bi;
	}	

	/**
	 * Interpolates given colors and returns calculated pixels.
	 *
	 * @param colorsIn
	 *            color values to interpolate
	 * @param colorsOut
	 *            desired color values
	 */
	protected int[] applyColorCurves(int[] pixels, double[][] colorsIn, double[][] colorsOut) {
		// A spline needs at least three knots, so two-point channels use linear interpolation
		// instead. Rows 0, 1 and 2 are red, green and blue. Each input row must increase strictly
		// and match its output row in length.
		UnivariateInterpolator splineRed = colorsIn[0].length > 2 ? new SplineInterpolator() : // Red
				new LinearInterpolator(); // Red
		UnivariateInterpolator splineGreen = colorsIn[1].length > 2 ? new SplineInterpolator() : // Green
				new LinearInterpolator(); // Green
		UnivariateInterpolator splineBlue = colorsIn[2].length > 2 ? new SplineInterpolator() : // Blue
				new LinearInterpolator(); // Blue
		// Values outside the first and last knot throw, so every curve has to span 0 to 255.
		// Spline overshoot is caught by the clamps below.
		UnivariateFunction fR = splineRed.interpolate(colorsIn[0], colorsOut[0]);
		UnivariateFunction fG = splineGreen.interpolate(colorsIn[1], colorsOut[1]);
		UnivariateFunction fB = splineBlue.interpolate(colorsIn[2], colorsOut[2]);
		
		
		for (int i = 0; i < pixels.length; i++) {
			int alpha = (pixels[i] >> 24) & 0xff;
			int red = (pixels[i] >> 16) & 0xff;
			int green = (pixels[i] >> 8) & 0xff;
			int blue = pixels[i] & 0xff;
			red = (int) fR.value(red);			
			green = (int) fG.value(green);			
			blue = (int) fB.value(blue);			
			
			// check integrity
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 255) {
				alpha = 255;
			}
			if (red < 0) {
				red = 0;
			} else if (red > 255) {
				red = 255;
			}
			if (green < 0) {
				green = 0;
			} else if (green > 255) {
				green = 255;
			}
			if (blue < 0) {
				blue = 0;
			} else if (blue > 255) {
				blue = 255;
			}

			pixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
		}
		
		return pixels;
	}

		
	/**
	 * Converts an image to a gray-scale image of the original image type
	 */
	protected BufferedImage getGrayScale(BufferedImage bi) {
		// Convert original image to gray scale
		BufferedImage tmp = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		// The gray copy has no alpha, so translucent pixels are blended onto its black initial
		// content.
		Graphics g = tmp.getGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();

		// Convert back to original type 
		BufferedImage dst = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
		// dst takes bi's type, so bi must not be TYPE_CUSTOM, which the BufferedImage constructor
		// rejects.
		g = dst.getGraphics();
		g.drawImage(tmp, 0, 0, null);
		g.dispose();

		return dst;
	}

	
	/**
	 * Provides a soft border for an image to be applied on top of it
	 */
	public static BufferedImage adjustBorder(BufferedImage bi) {
		return adjustBorder(bi, EFFECT_STRENGTH);
	}
			

	/**
	 * Provides a soft border for an image to be applied on top of it
	 *
	 * @param bi
	 * @param strength		- 0f - 1f is the strength of the border
	 */
	public static BufferedImage adjustBorder(BufferedImage bi, float strength) {
		// The mask is drawn onto bi itself at 0.95 opacity, and bi is returned.
		BufferedImage borderMask = createSoftBorderMask(bi.getWidth(), bi.getHeight(), strength);
		Graphics2D g = bi.createGraphics();
		
		// apply the filter
        g.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.MULTIPLY, 0.95f));
		g.drawImage(borderMask, 0, 0, null); // the overlaying image
		g.dispose();
		
		return bi;
	}

	private static BufferedImage createSoftBorderMask(int width, int height, float strength) {
		// check
		if (strength > 1f) {
			strength = 1f;
		} else if (strength < 0f) {
			strength = 0f;
		}			
		
		BufferedImage dstImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dstImg.createGraphics();
		
		g.setStroke(new BasicStroke(2f));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		// Ring width and corner arc both come from width, even along the height. Example: width
		// 400 at strength 0.6 gives bw 100, arc 133, an outermost ring of gray 102 and a white
		// fill inset by 50. A width under 4 makes bw 0, and the division below throws
		// ArithmeticException.
		int bw = width / 4;
		int r = width / 3;		

		int i;
		for (i = bw; i >= 0; i--) {			
			// 255 * i / bw is integer division, done before the strength is applied.
			int colorComponent = (255 - (int)(255 * i / bw * strength));
			if (colorComponent < 0) {
				colorComponent = 0;
			}			
			g.setColor(new Color(colorComponent, colorComponent, colorComponent));
			g.drawRoundRect(bw/2 - i, bw/2 - i, width-bw + 2 * i, height-bw + 2 * i, r, r);
		}
		
		i = 0;
		// With i at 0 the fill covers the innermost rectangle in the last ring's color, which is
		// white.
		g.fillRoundRect(bw / 2 - i, bw / 2 - i, width - bw + 2 * i, height - bw + 2 * i, r, r);
		g.dispose();
		
		return dstImg;
	}
	


	/**
	 * Box blur filtering
	 */
	private int passes = 3;
	private int strength = 5;
	
	/**
	 * The strength is in range 0 - 100
	 */
	protected BufferedImage blurFilter(BufferedImage bi) {
		Pixels pixels = new Pixels(bi, true);
		// The radius is (strength / 100)^3 * 0.1 of the shorter side. The default 5 gives
		// 0.0000125, which truncates to 0 on sides under 80000 pixels. A strength of 50 gives 12
		// pixels on a 1000-pixel side. The result is always a TYPE_INT_RGB copy with alpha
		// dropped.
		float r = strength / 100f;
		r = r * r * r;
		for (int i = 0; i < passes; i++) {
			pixels.boxBlur(r * 0.1f);
		}
		return pixels.getImage();
	}
	
	/**
	 * Sets the blur strength
	 *
	 * @param blurStrength		Range 0-100
	 */
	protected void setBlurStrength(int blurStrength) {
		strength = blurStrength;		
	}

	
	/**
	 * Class that uses colors in int []pixels format, for faster processing.
	 */
	private static class Pixels {
		private int width, height;
		private int[] pixels;
		private int[] newPixels;
		private BufferedImage img;

		/**
		 * With alwaysCopy false, an int-backed image is worked on directly, which assumes one
		 * packed pixel per int.
		 */
		private Pixels(BufferedImage in, boolean alwaysCopy) {
			width = in.getWidth();
			height = in.getHeight();
			newPixels = new int[width * height];

			DataBuffer db = in.getRaster().getDataBuffer();
			if ((db instanceof DataBufferInt) && !alwaysCopy) {
				img = in;
			} else {
				img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics g = img.getGraphics();
				g.drawImage(in, 0, 0, null);
				g.dispose();
				
				db = img.getRaster().getDataBuffer();
			}

			DataBufferInt dbi = (DataBufferInt) db;
			pixels = dbi.getData();
		}

		private BufferedImage getImage() {
			return img;
		}

		private void blurAlongXAndRotate(int radius) {
			// Prefix sums: index x + 1 holds the sum of the first x + 1 pixels, and index 0 stays
			// 0, so any window sum is a single subtraction.
			int[] r = new int[width + 1];
			int[] g = new int[width + 1];
			int[] b = new int[width + 1];

			int tr, tg, tb, x0, x1;

			// blur along x and write transposed into newPixels
			for (int y = 0; y < height; y++) {
				tr = tg = tb = 0;
				int x = 0;

				while (x < width) {
					int col = pixels[y * width + x++];
					r[x] = tr += (col >> 16) & 0xFF;
					g[x] = tg += (col >> 8) & 0xFF;
					b[x] = tb += col & 0xFF;
				}

				// indices, and check the boundaries
				for (x = 0; x < width; x++) {
					// Windows are clipped at the row ends and divided by their real length, so
					// edge pixels average fewer neighbours.
					x0 = x - radius;
					x1 = x + radius + 1;

					if (x0 < 0) {
						x0 = 0;
					}

					if (x1 > width) {
						x1 = width;
					}

					int len = (x1 - x0);					
					tr = (r[x1] - r[x0]) / len;
					tg = (g[x1] - g[x0]) / len;
					tb = (b[x1] - b[x0]) / len;
					// Written transposed and without alpha, so the next call blurs the other axis.
					newPixels[x * height + y] = tr << 16 | tg << 8 | tb;
				}
			}

			// swap data pointers
			int []tmp = pixels;
			pixels = newPixels;
			newPixels = tmp;
			// swap display dimensions for next filter iteration
			int itmp = height;
			height = width;
			width = itmp;
		}

		private void boxBlur(float radius) {
			int size = width < height ? width : height;
			int r = (int) (radius * size);

			// two rotating passes blur along both axes
			blurAlongXAndRotate(r);
			// The second call restores the orientation and leaves the result in the original
			// array, which is img's buffer. An odd number of calls would leave it in the spare
			// array.
			blurAlongXAndRotate(r);
		}
	}
	
}
