package net.milenix;

import java.awt.Dimension;
import java.io.File;
import java.util.Objects;
import java.util.regex.Pattern;

import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.IO;

/**
 * A rendition of an album object.
 */
public class Rendition {
  /** File name. */
  private final String name;
  /** Size. */
  private final Dimension size;
  /** File format. */
  private final OutputFormat format;
  /** Variant. */
  private final Variant variant;
  
  /**
   * Matches a variant suffix from its dash onward, e.g. "-800w.webp".
   */
  private static final Pattern variantDashPattern = Pattern.compile("-\\d+w\\..+"); // -1000w.format
  
  public Rendition(AlbumObject ao, Dimension size, OutputFormat format, Variant variant, boolean linkInternally) {
    File f = ao.getFile();
    
    // Target if linked export
    if (linkInternally) {
      // With internal linking, the file must be a LinkFile, and the name comes from its target.
      f = ((LinkFile)f).getTarget();
    }
    
    String targetName = ao.getEngine().getTargetName(f);
    
    // Typical renditions keep the engine's target name unchanged.
    if (variant == Variant.TYPICAL) {
      this.name = targetName;
    } else {
      // "image-800w.webp" for "image.jpg"
      // "folder-1600w.avif" for folder "folder"
      this.name = (ao.isFolder() ? targetName : IO.baseName(targetName)) + "-" + size.width + "w." + variant.getFormat().getExtension();
    }
    
    this.size = size;
    
    this.format = format;
    
    this.variant = variant;
  }
  
  public String getName() {
    return name;
  }
  
  public String getEncodedName() {
    return IO.urlEncode(name);
  }
  
  public int getWidth() {
    return size.width;
  }
  
  public int getHeight() {
    return size.height;
  }

  public Dimension getSize() {
    return size;
  }

  public OutputFormat getFormat() {
    return format;
  }

  public Variant getVariant() {
    return variant;
  }

  @Override
  public String toString() {
    return getName() + " (" + size.width + "x" + size.height + ")";
  }

  /**
   * Like equals, this uses only name and size, ignoring format and variant.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 67 * hash + Objects.hashCode(this.name);
    hash = 67 * hash + Objects.hashCode(this.size);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Rendition other = (Rendition) obj;
    if (!Objects.equals(this.name, other.name)) {
      return false;
    }
    if (!Objects.equals(this.size, other.size)) {
      return false;
    }
    return true;
  }
  
  /**
   * Finds the dash index of a variant filename.
   * Will check that whatever follows the dash matches this
   * variant filetype pattern "-\\d+w\\..+", else -1 will be returned.
   * @param fileName Variance filename
   * @return The dash index; else -1
   */
  private static int variantDashIndex(String fileName) {
    // Only the last dash counts. "my-photo-800w.webp" gives 8, and "photo-800w-b.jpg" gives -1
    // because "-b.jpg" doesn't match.
    int di = fileName.lastIndexOf('-');
    if (di != -1) {
      return variantDashPattern.matcher(fileName.substring(di)).matches() ? di : -1;
    }
    return di;
  }
  
  /**
   * @param fileName File name
   * @return whether filename indicates a typical or a variant size; true: Typical, false: Variant
   */
  public static boolean isTypical(String fileName) {
    return variantDashIndex(fileName) == -1;
  }
  
  /**
   * @param fileName File name
   * @return The name up to the variant dash or the main image extension
   */
  public static String nameRoot(String fileName) {
    // "photo-800w.webp" gives "photo"; "photo.jpg" falls back to the base name "photo".
    int di = variantDashIndex(fileName);
    return (di != -1) ? fileName.substring(0, di) :
            IO.baseName(fileName);
  }
}
