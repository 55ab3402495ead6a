package se.dradedex.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;

import se.dradedex.io.IIORegistryManager;
import se.dradedex.milenix.MileNix;

/**
 * Utility class for managing ImageIO service provider interface (SPI) ordering and registration. This class
 * provides methods to reorder image readers and writers to ensure correct fallback behavior when
 * multiple SPIs support the same format or file type.
 * <p/>
 * Supported scenarios:
 * <ul>
 * <li>JPEG reader ordering (standard vs CMYK)</li>
 * <li>WebP reader/writer preference (Luciad vs IDRSolutions)</li>
 * <li>PNG reader preference (Sun vs JDeli)</li>
 * </ul>
 */
public class ImageIOUtil {
  /**
   * Listeners are kept in a copy-on-write list so notifyListeners can iterate while another thread
   * adds or removes a listener without a ConcurrentModificationException.
   */
  private static final List<Runnable> reloadListeners = new CopyOnWriteArrayList<>();

  /**
   * Reloads all image reader plugins from the classpath. This method re-scans for available ImageIO SPIs
   * and re-applies reader ordering to ensure correct fallback behavior.
   */
  public static void reload() {
    // Rescanning can register new providers whose relative order is undefined, so the reordering
    // below must run after it and before listeners are told.
    ImageIO.scanForPlugins();
    if (MileNix.logger.isLoggable(Level.CONFIG)) {
      System.out.println("Reloaded image readers");
    }
    ImageIOUtil.reorderImageReaders();
    notifyListeners();
  }
  
  /**
   * Replaces the registered instance of one reader SPI with a fresh one, or only removes it when
   * the class is in the excluded set, then notifies listeners either way.
   */
  public static void reload(final Class<? extends ImageReaderSpi> spiClass) {
    final IIORegistry registry = IIORegistry.getDefaultInstance();
    final Class<ImageReaderSpi> category = ImageReaderSpi.class;
    // 1. Find the existing instance using the class
    ImageReaderSpi oldSpi = registry.getServiceProviderByClass(spiClass);
    
    // 2. If it's already registered, deregister the old instance
    if (oldSpi != null) {
        // The old instance must be deregistered first because the registry keeps one provider per
        // class, and a second registration would otherwise be skipped.
        registry.deregisterServiceProvider(oldSpi, category);
    }
    
    if (!IIORegistryManager.getExcludedReaderSpis().contains(spiClass)) {
      // 3. Create a new instance and register it
      try {
          // Needs a public no-argument constructor; any reflection failure is rethrown unchecked,
          // and listeners are then not notified.
          ImageReaderSpi newSpi = (ImageReaderSpi) spiClass.getDeclaredConstructor().newInstance();
          registry.registerServiceProvider(newSpi, category);
      } catch (Exception e) {
          throw new RuntimeException("Could not reload SPI: " + spiClass.getName(), e);
      }
    }
    notifyListeners();
  }

  /**
   * Adds a listener to be notified after ImageIO reload operations complete.
   * The listener is stored in a CopyOnWriteArrayList for thread-safe iteration.
   * 
   * @param listener the listener to add
   */
  public static void addReloadListener(final Runnable listener) {
    if (listener != null) {
      reloadListeners.add(listener);
    }
  }

  /**
   * Removes a listener from receiving ImageIO reload notifications.
   * 
   * @param listener the listener to remove
   */
  public static void removeReloadListener(final Runnable listener) {
    reloadListeners.remove(listener);
  }

  /**
   * Notifies all registered reload listeners that an ImageIO reload operation has completed.
   * Each listener's run() method is invoked in the order they were added.
   */
  private static void notifyListeners() {
    // A listener that throws is reported and skipped so the remaining listeners still run; Errors
    // are not caught and end the loop.
    for (final Runnable listener : reloadListeners) {
      try {
        listener.run();
      } catch (final Exception e) {
        System.err.println("Error in ImageIO reload listener: " + e.getMessage());
      }
    }
  }

  /**
   * Reorders image readers to ensure correct fallback behavior.
   * <p/>
   * Ensures the standard JPEG reader is preferred over the CMYK JPEG reader. The standard reader
   * can handle most JPEGs automatically detected by the SPI, while the CMYK reader is used as a
   * fallback when the standard reader encounters errors parsing certain CMYK JPEG formats.
   * <p/>
   * Also prefers Luciad WebP reader/writer over IDRSolutions implementations, and the Sun PNG reader
   * over the JDeli version.
   */
  public static void reorderImageReaders() {
    // The filtered iterator picks up every reader that names JPEG as a format; with several
    // non-CMYK readers, only the last one seen becomes the standard reader.
    final IIORegistry registry = IIORegistry.getDefaultInstance();
    // Reorder JPEG readers
    final Iterator<ImageReaderSpi> i =
            registry.getServiceProviders(ImageReaderSpi.class, new JPEGFilter(), true);
    // Separate into standard and CMYK readers
    ImageReaderSpi standardJPEGReaderSPI = null;
    ImageReaderSpi cmykJPEGReaderSPI = null;
    while (i.hasNext()) {
      final ImageReaderSpi readerSPI = i.next();
      if (readerSPI.getPluginClassName().equals("org.monte.media.jpeg.CMYKJPEGImageReader")) {
        cmykJPEGReaderSPI = readerSPI;
      } else {
        standardJPEGReaderSPI = readerSPI;
      }
    }
    // Reorder: standard JPEG reader is preferred over CMYK (must come before)
    if (standardJPEGReaderSPI != null && cmykJPEGReaderSPI != null) {
      // Any earlier CMYK-before-standard ordering is removed first, because holding both
      // directions between the same pair would leave the ordering cyclic.
      registry.unsetOrdering(ImageReaderSpi.class, cmykJPEGReaderSPI, standardJPEGReaderSPI);
      registry.setOrdering(ImageReaderSpi.class, standardJPEGReaderSPI, cmykJPEGReaderSPI);
    }
    // Prefer Luciad WebP over IDRSolutions
    preferProvider(registry, ImageReaderSpi.class,
            "com.luciad.imageio.webp.WebPImageReaderSpi",
            "com.idrsolutions.WEBPImageReaderSpi");
    // preferProvider only sets the order when both classes are loadable; a missing class is logged
    // at FINER and that preference is skipped.
    preferProvider(registry, ImageWriterSpi.class,
            "com.luciad.imageio.webp.WebPImageWriterSpi",
            "com.idrsolutions.WEBPImageWriterSpi");
    // Prefer Sun PNG reader over JDeli
    preferProvider(registry, ImageReaderSpi.class,
            "com.sun.imageio.plugins.png.PNGImageReaderSpi",
            "com.idrsolutions.imageio.plugin.jdeli.PNGImageReaderSpi");
  }

  /**
   * Prints all registered image readers to stdout.
   * <p/>
   * This method lists all available ImageReaderSpi providers in the IIORegistry, which can be useful
   * for debugging and understanding which image readers are available and in what order the service providers
   * will be located. The output includes the fully qualified class name of each reader.
   */
  public static void printImageReaders() {
    final IIORegistry registry = IIORegistry.getDefaultInstance();
    System.out.println("- Image readers (service providers) -");
    // Passing true returns the providers in their current pairwise order, so the output shows
    // lookup precedence.
    final Iterator<ImageReaderSpi> i = registry.getServiceProviders(ImageReaderSpi.class, true);
    while (i.hasNext()) {
      final ImageReaderSpi readerSPI = i.next();
      System.out.println(readerSPI.getClass().getName());
    }
  }

  /**
   * Filter for IIORegistry that selects JPEG image reader SPIs.
   * <p/>
   * This filter accepts any ImageReaderSpi that declares support for the "JPEG" format name,
   * allowing it to be used with IIORegistry.getServiceProviders() to find all available JPEG readers.
   */
  private static class JPEGFilter implements ServiceRegistry.Filter {
    /**
     * Checks if the given provider is a JPEG image reader SPI.
     * <p/>
     * This method checks if the provider is an instance of ImageReaderSpi and if it declares
     * support for the "JPEG" format name (case-insensitive).
     *
     * @param provider the ImageReaderSpi to check (can be null)
     * @return true if the provider is a JPEG reader SPI, false otherwise
     */
    @Override
    public boolean filter(final Object provider) {
      if (!(provider instanceof ImageReaderSpi)) {
        return false;
      }
      final ImageReaderSpi readerSPI = (ImageReaderSpi) provider;
      // Assumes getFormatNames never returns null; a null array would throw here.
      final String[] formatNames = readerSPI.getFormatNames();
      for (final String formatName : formatNames) {
        if (formatName.equalsIgnoreCase("JPEG")) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Sets the preferred SPI ordering for a specific class name.
   * <p/>
   * This generic method handles lookups and registry priority ordering for any ImageIO provider type.
   * If both providers are found, it sets the ordering so that the SPI matching
   * {@code preferredClassName} takes precedence. If the ordering can't be set, a message is
   * logged at FINER level.
   *
   * @param <T> the type of ImageReaderSpi or ImageWriterSpi
   * @param registry the IIORegistry instance
   * @param category the provider category (ImageReaderSpi.class or ImageWriterSpi.class)
   * @param preferredClassName the fully qualified class name of the SPI to prefer
   * @param secondaryClassName the fully qualified class name of the SPI to use as fallback
   */
  private static <T extends ImageReaderWriterSpi> void preferProvider(final IIORegistry registry, final Class<T> category,
      final String preferredClassName, final String secondaryClassName) {
    try {
      final T preferred = getProvider(registry, category, preferredClassName);
      final T secondary = getProvider(registry, category, secondaryClassName);
      // When either lookup returns null, setOrdering throws, and the catch below logs that instead
      // of failing the whole reorder.
      final boolean success = registry.setOrdering(category, preferred, secondary);
      if (success) {
        MileNix.logger.finer("Successfully preferred " + preferredClassName + " over " + secondaryClassName);
      }
    } catch (final Exception e) {
      MileNix.logger.finer("Could not set ordering for " + category.getSimpleName() + ": " + e.getMessage());
    }
  }

  /**
   * Prioritizes a specific ImageReaderSpi over all others that share a common file extension.
   * <p/>
   * This method performs a dynamic "all-to-one" reordering based on the file extensions
   * declared by the provided SPI.
   * <p/>
   * <b>Requirement:</b> The provided SPI must be registered before calling this method.
   *
   * @param mySpiClass The class of the ImageReaderSpi to prioritize.
   */
  public static void prioritizeSpiByExtension(final Class<? extends ImageReaderSpi> mySpiClass) {
    final IIORegistry registry = IIORegistry.getDefaultInstance();
    final Class<ImageReaderSpi> category = ImageReaderSpi.class;

    // 1. Locate the SPI instance currently registered
    final ImageReaderSpi mySpi = registry.getServiceProviderByClass(mySpiClass);
    if (mySpi == null) {
      return;
    }
    // Suffix matching is exact and case-sensitive, so "JPG" and "jpg" count as different suffixes.
    final String[] mySuffixes = mySpi.getFileSuffixes();
    if (mySuffixes == null || mySuffixes.length == 0) {
      return;
    }
    // Convert to Set for high-performance O(1) lookups
    final Set<String> myExtSet = new HashSet<>(Arrays.asList(mySuffixes));
    // 2. Iterate over all OTHER providers and establish hierarchy
    // Passing 'false' iterates without applying the current ordering
    final Iterator<ImageReaderSpi> allSpis = registry.getServiceProviders(category, false);
    while (allSpis.hasNext()) {
      final ImageReaderSpi otherSpi = allSpis.next();
      // Skipping itself avoids asking the registry to order a provider against the same instance.
      if (otherSpi == mySpi) {
        continue;
      }
      final String[] otherSuffixes = otherSpi.getFileSuffixes();
      if (otherSuffixes == null) {
        continue;
      }
      // 3. Check for overlap using Streams
      final boolean hasOverlap = Arrays.stream(otherSuffixes).anyMatch(myExtSet::contains);
      if (hasOverlap) {
        // Establishes mySpi > otherSpi in the registry
        registry.setOrdering(category, mySpi, otherSpi);
        if (MileNix.logger.isLoggable(Level.CONFIG)) {
          System.out.println("Prioritized " + mySpi.getClass().getName() + " over " + otherSpi.getClass().getName());
        }
      }
    }
  }
  
  private static <T extends ImageReaderWriterSpi> T getProvider(final IIORegistry registry, final Class<T> category,
      final String className) throws ClassNotFoundException {
    // Unchecked cast: the caller has to pass a class name that belongs to the category type, or
    // the ClassCastException surfaces later at the point of use.
    return (T) registry.getServiceProviderByClass(Class.forName(className));
  }

  /**
   * Prints the current ImageIO Service Provider (SPI) ordering.
   * <p/>
   * This method iterates through all supported image reader formats, retrieves the
   * active ImageReader, and prints the originating provider's vendor and class name.
   */
  public static void printImageIOSpiOrder() {
    // Ensure the default registry is initialized
    IIORegistry.getDefaultInstance();
    
    final String[] formats = ImageIO.getReaderFormatNames();
    // The TreeSet removes duplicate format names and sorts them; case still differs, so "jpeg" and
    // "JPEG" both appear.
    final Set<String> uniqueFormats = new TreeSet<>(Arrays.asList(formats));

    System.out.println(String.format("%-12s | %-15s | %s", "Format", "Active Vendor", "Implementation Class"));
    System.out.println("-".repeat(70));

    for (final String format : uniqueFormats) {
      final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
      
      if (readers.hasNext()) {
        final ImageReader reader = readers.next();
        try {
          final ImageReaderSpi spi = reader.getOriginatingProvider();
          final String vendor = spi != null ? spi.getVendorName() : "Unknown";
          final String className = (spi != null) ? spi.getClass().getSimpleName() : "Native/Built-in";
          
          System.out.printf("%-12s | %-15s | %s%n", format.toUpperCase(), vendor, className);
        } finally {
          // Each reader is disposed right after its provider is read, since
          // getImageReadersByFormatName makes a new instance per call.
          reader.dispose();
        }
      }
    }      
  }
}
