package net.milenix;

import java.util.Set;

import javax.imageio.ImageIO;

import net.milenix.avif.SafeAvif;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Msg;

/**
 * Represents a output format; a file format and all its available extension names.
 */
public enum OutputFormat {
  /**
   * Each constant lists its display name, main extension, optional full extension set and MIME
   * type.
   */
  AVIF("AVIF", "avif", "image/avif"),
  WEBP("WebP", "webp", "image/webp"),
  JPEG("JPEG", "jpg", Set.of("jpg", "jpeg"), "image/jpeg"),
  PNG("PNG", "png","image/png");

  /**
   * @return An array with available output formats considering the current environment.
   */
  public static OutputFormat[] availableValues() {
    // Lists AVIF only when an ImageIO writer for it is registered. PNG is never offered as an
    // output choice.
    if (ImageIO.getImageWritersByFormatName("avif").hasNext()) {
      return new OutputFormat[]{JPEG, AVIF, WEBP};
    } else {
      return new OutputFormat[]{JPEG, WEBP};
    }
  }
  
  private final String displayName;
  /**
   * The most common extension of this format.
   */
  private final String extension;
  /**
   * Set of all extensions associated with this output format.
   */
  private final Set<String> allExtensions;
  
  private final String mimeType;
  
  OutputFormat(String displayName, String extension, String mimeType) {
    this(displayName, extension, Set.of(extension), mimeType);
  }

  OutputFormat(String displayName, String extension, Set<String> allExtensions, String mimeType) {
    this.displayName = displayName;
    this.extension = extension;
    this.allExtensions = allExtensions;
    this.mimeType = mimeType;
  }
  
  /**
   * @return The display name of the format.
   */
  @Override
  public String toString() {
    return displayName;
  }
  
  /**
   * @return The tool tip text to use in the user interface.
   */
  public String getToolTipText() {
    // The key is built from the main extension, for example "jpg.toolTip" for JPEG.
    return Msg.get(extension + ".toolTip");
  }
  
  /**
   * @return The most commonly used extension of the output format.
   */
  public String getExtension() {
    return extension;
  }
  
  /**
   * @return Set of all extensions associated with this output format.
   */
  public Set<String> getAllExtensions() {
    return allExtensions;
  }
  
  public String getMimeType() {
    return mimeType;
  }
  
  /**
   * Find the output format that matches the given file extension.
   * @param ext File extension
   * @return The matching output format
   * @throws IllegalArgumentException No matching OutputFormat to given extension.
   */
  public static OutputFormat ofExtension(String ext) {
    // Matching ignores case, so "JPEG" and "Jpg" both resolve to JPEG. ext must not be null.
    ext = ext.toLowerCase();
    for (OutputFormat of: values()) {
      if (of.getAllExtensions().contains(ext)) {
        return of;
      }
    }
    throw new IllegalArgumentException("No OutputFormat for extension " + ext);
  }
  
  /**
   * Gets quality percentage to use for this format.
   * @param engine Album engine object
   * @return The quality percentage configured for this format
   */
  public int getQualityPercent(AlbumBean engine) {
    // PNG has no quality setting of its own and uses the JPEG quality.
    return switch (this) {
      case AVIF -> engine.getQualityPercentAVIF();
      case WEBP -> engine.getQualityPercentWebP();
      case JPEG -> engine.getQualityPercent();
      default -> engine.getQualityPercent();
    };
  }
  
  /**
   * An alternative format path to this one.
   * @return The AVIF variant if enabled, and else WEBP.
   */
  public static OutputFormat getAlternative() {
    // Picks AVIF only when SafeAvif reports a successful start, independently of availableValues.
    return SafeAvif.isInitiatedOk() ? AVIF : WEBP;
  }
}
