package net.milenix;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsonable;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;

/**
 * A variant of an image or folder.
 */
public class Variant implements Serializable, Comparable, Jsonable {
  /**
   * A typical thumbnail/rendition without variant suffix (like "-700w").
   */
  public static final Variant TYPICAL = new Variant(1.0f, null);
  
  /** The scale (1.0 for same, 0.5 for half scale) such as 0.333, 1.333, etc. */
  private float scale;

  /** The target image file format; null for the typical variant. */
  private OutputFormat format;

  /**
   * The scale is range-checked here, so every Variant has a scale from 0.25 to 4.0.
   */
  public Variant(float scale, OutputFormat format) {
    setScale(scale);
    setFormat(format);
  }
  
  /**
   * @return the scale
   */
  public float getScale() {
    return scale;
  }

  /**
   * @param scale the scale to set
   */
  public final void setScale(float scale) {
    // Both bounds are inclusive. TYPICAL's 1.0 passes.
    if (scale < 0.25 || scale > 4.0f) {
      throw new IllegalArgumentException(Msg.get("ui.invalidScale", scale, 0.25, 4));
    }
    this.scale = scale;
  }

  /**
   * @return the format
   */
  public OutputFormat getFormat() {
    return format;
  }

  /**
   * @param format the format to set
   */
  public final void setFormat(OutputFormat format) {
    this.format = format;
  }

  /**
   * Returns the dimension to use, when the variant is given a typical scaled dimension of a typical rendition.
   * @param dim Typical dimension
   * @return The dimension scaled by this variant's scale
   */
  public Dimension getScaledDimension(Dimension dim) {
    // Each side is truncated, not rounded. A scale of 0.75 on 801x601 gives 600x450.
    return new Dimension((int)(dim.width * scale), (int)(dim.height * scale));
  }

  /**
   * Returns the filename to use for the given {@link AlbumObject} and the given typical rendition of it.
   * @param ao Album object (image/folder).
   * @param typicalDim Typical dimension used as baseline for calculating the dimension of this variant.
   * @return The variant file name
   * @throws IOException
   */
  public String getFilename(AlbumObject ao, Dimension typicalDim) throws IOException {
    // Needs a non-null format, so TYPICAL can't produce a name here.
    String baseName = IO.baseName(ao.getFile());
    
    Dimension origSize = ao.getSize();
    // The width in the name is the result of fitWithinBounds, not the raw scaled width.
    Dimension scaledSize = GraphicsUtilities.fitWithinBounds(origSize.width, origSize.height, getScaledDimension(typicalDim));
    return baseName + "-" + scaledSize.width + "w." + format.getExtension();
  }
  
  
  
  @Override
  public int hashCode() {
    int hash = 5;
    // floatToIntBits agrees with the == test in equals for every scale setScale accepts.
    hash = 67 * hash + Float.floatToIntBits(this.scale);
    hash = 67 * hash + Objects.hashCode(this.format);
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
    final Variant other = (Variant) obj;
    if (this.scale != other.scale) {
      return false;
    }
    if (this.format != other.format) {
      return false;
    }
    return true;
  }

  @Override
  public int compareTo(Object o) {
    Variant other = (Variant)o;
    // Sorts by descending scale: 2.0 before 0.5, since 1000*2.0 - 1000*0.5 = 1500. Scales closer
    // than 0.001 truncate to 0 and compare as equal.
    return (int)(1000 * other.scale - 1000 * this.scale);
  }

  @Override
  public String toString() {
    return "Variant{" + "scale=" + scale + ", format=" + format + '}';
  }

  
  
  @Override
  public String toJson() {
    // Writes the enum constant name, such as "WEBP", which deserialize reads back with valueOf.
    return "{" + "\"scale\":" + scale + ",\"format\":\"" + format.name() + "\"}";
  }
  
  @Override
  public void toJson(Writer writable) throws IOException {
    writable.write(toJson());
  }
  
  /**
   * Serializes list of Variants
   * @param variants Variants to serialize
   * @return JSON string
   */
  public static String serialize(List<Variant> variants) {
    // Each element is written through its own toJson.
    return Jsoner.serialize(variants);
  }
  
  /**
   * Deserializes list of Variants in a JSON string
   * @param json JSON string
   * @return List of Variants
   */
  public static List<Variant> deserialize(String json) {
    ArrayList<Variant> list = new ArrayList<>();
    // Malformed input, or input that isn't a JSON array, yields the empty default array and thus
    // an empty list.
    JsonArray jsonArray = Jsoner.deserialize(json, new JsonArray());
    for (Object o: jsonArray) {
      JsonObject jo = (JsonObject)o;
      // A missing scale defaults to 1.0 and a missing format to JPEG. An out-of-range scale or an
      // unknown format name throws. Every element must be a JSON object.
      list.add(new Variant(jo.getFloat(Jsoner.mintJsonKey("scale", 1.0f)), OutputFormat.valueOf(jo.getString(Jsoner.mintJsonKey("format", "JPEG")))));
    }
    return list;
  }
  
}
