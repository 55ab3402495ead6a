package se.dradedex.util;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rotating an image in the explorer writes its EXIF orientation; album making reads it back.
 */
public class RotationSupportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void orientationWrittenIntoAJpegIsReadBack() throws Exception {
		File jpeg = tmp.newFile("photo.jpg");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
		assertEquals("normal", RotationSupport.getOrientationAsString(jpeg));

		RotationSupport.setOrientation(Orientation.normal.previous().getValue(), jpeg);
		assertEquals(6, RotationSupport.getOrientation(jpeg));
		assertEquals("left", RotationSupport.getOrientationAsString(jpeg));

		// Shown turned a quarter: width and height swap
		BufferedImage shown = RotationSupport.adjustOrientation(ImageIO.read(jpeg), jpeg);
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());
	}
}
