/*
 * Decodes an image file into a BufferedImage using options set through the chained setters before
 * loadImage is called. doLoadImage gets candidate readers from FileFilters by extension and stream
 * content, and tries them one after another on a single shared stream. Listed types fall back to
 * Commons Imaging. loadImage then converts custom or indexed results into a screen-compatible RGB
 * or ARGB image.
 */
package se.dradedex.util;

import it.geosolutions.imageio.plugins.turbojpeg.TurboJpegImageReadParam;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;

import net.milenix.avif.AVIFImageReadParam;
import net.milenix.util.Profiler;

import org.apache.commons.imaging.Imaging;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;

public class ImageLoader {
  private final File file;
  /**
   * A value of 1 reads every pixel and n reads every nth pixel on each axis; it is unused when a
   * render size applies.
   */
  private int subsampling = 1;
  private Dimension renderSize;
  private EnumSet<FileFilters.ReaderFlag> flags = EnumSet.noneOf(FileFilters.ReaderFlag.class);
  private ImageReadParam param;

  public ImageLoader(final File file) {
    this.file = file;
  }

  public ImageLoader subsampling(final int subsampling) {
    this.subsampling = subsampling;
    return this;
  }

  public ImageLoader renderSize(final Dimension renderSize) {
    this.renderSize = renderSize;
    return this;
  }

  public ImageLoader flags(final FileFilters.ReaderFlag ... flags) {
    // A null or empty argument leaves the current set as it is instead of clearing it.
    if (flags != null && flags.length > 0)
      this.flags = EnumSet.copyOf(Arrays.asList(flags)); 
    return this;
  }

  public ImageLoader param(final ImageReadParam param) {
    this.param = param;
    return this;
  }

  public BufferedImage loadImage() throws IOException {
    BufferedImage im = doLoadImage();
    final int type = im.getType();
    // Only custom and indexed images are converted; other types are returned as read.
    if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED)
      im = ensureHardwareManagedImage(im);
    return im;
  }

  private BufferedImage doLoadImage() throws IOException {
    if (MileNix.logger.isLoggable(Level.FINE))
      System.out.println("Loading " + file + " using subsampling " + subsampling);
    ImageReader reader = null;
    ImageInputStream iis = null;
    try {
      String ext = IO.extensionOf(file).toLowerCase();
      // Files with the thm extension are handed to JPEG readers.
      if ("thm".equals(ext))
        ext = "jpg";
      iis = ImageIO.createImageInputStream(file);
      if (iis == null)
        throw new FileNotFoundException(file.getAbsolutePath());
      final Iterator<ImageReader> it = FileFilters.getImageReaders(ext, iis);
      while (it.hasNext()) {
        try {
          if (reader != null)
            reader.dispose();
          reader = it.next();
          MileNix.logger.finer("Trying " + reader + " for " + file);
          // Seek-forward-only and ignore-metadata are both true, so a failed attempt must rewind
          // the stream before the next reader tries it.
          reader.setInput(iis, true, true);
          // The param comes from the first reader tried only when none was supplied, and it is
          // stored in the field. Later readers and later calls on this loader reuse it.
          if (param == null) {
            param = reader.getDefaultReadParam();
            try {
              if (param instanceof TurboJpegImageReadParam && this.flags.contains(FileFilters.ReaderFlag.DONT_APPLY_COLOR_PROFILE))
                ((TurboJpegImageReadParam)param).setApplyColorProfile(false); 
              if (param instanceof AVIFImageReadParam)
                ((AVIFImageReadParam)param).setPreferredCodec(Config.getConfig().getDecoderAVIF()); 
            } catch (Throwable t) {}
          } 
          // A render size takes precedence over subsampling when the reader's param accepts one.
          if (renderSize != null && param.canSetSourceRenderSize()) {
            param.setSourceRenderSize(renderSize);
          } else {
            param.setSourceSubsampling(subsampling, subsampling, 0, 0);
          } 
          try (Profiler.Sample sample = Profiler.profile("Reading: " + reader.getOriginatingProvider().getDescription(Locale.getDefault()))) {
            // Reads only the first image; a successful read returns at once and skips the
            // remaining readers.
            return reader.read(0, param);
          } 
        } catch (ClosedByInterruptException ex) {
          throw ex;
        } catch (IOException|RuntimeException ex) {
          if (Config.getConfig().isDebugMode())
            SwingUtilities.invokeLater(() -> {
                    System.err.println("For image: " + file.getAbsolutePath());
                    ex.printStackTrace(System.err); }); 
          // crude method to ensure stream is still usable for the next reader
          iis.seek(0);
        } 
      } 
      if (FileFilters.sanselanTypes.contains(ext))
        return Imaging.getBufferedImage(file); 
      throw new IOException("No reader found for " + file);
    } finally {
      if (reader != null)
        reader.dispose(); 
      if (iis != null)
        iis.close(); 
    } 
  }

  public static BufferedImage ensureHardwareManagedImage(final BufferedImage sourceImage) {
    try (Profiler.Sample sample = Profiler.profile()) {
      int destTransparency = sourceImage.getTransparency();
      // Bitmask transparency is treated as opaque, so an indexed image with one transparent colour
      // comes back as TYPE_INT_RGB with no alpha.
      if (destTransparency == BufferedImage.BITMASK)
        destTransparency = BufferedImage.OPAQUE; 
      final int requiredType = BufferedImage.TRANSLUCENT == destTransparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
      // An image already in the required type is returned as it is, without copying.
      if (sourceImage.getType() == requiredType)
        return sourceImage; 
      final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      final GraphicsDevice gd = ge.getDefaultScreenDevice();
      final GraphicsConfiguration gc = gd.getDefaultConfiguration();
      final BufferedImage compatibleImage = gc.createCompatibleImage(sourceImage.getWidth(), sourceImage.getHeight(), destTransparency);
      // With null hints, ColorConvertOp converts between the two colour models while writing the
      // source into the screen-compatible image.
      final ColorConvertOp colorConvertOp = new ColorConvertOp(null);
      colorConvertOp.filter(sourceImage, compatibleImage);
      return compatibleImage;
    } 
  }
}
