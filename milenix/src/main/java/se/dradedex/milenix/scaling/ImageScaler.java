package se.dradedex.milenix.scaling;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.TreeMap;

public abstract class ImageScaler {
  
  /**
   * Holds only registered scalers; the three built-in names are resolved in getScaler and never
   * stored here.
   */
  private static TreeMap scalers = new TreeMap();

  /**
   *
   * Returns a named image scaler.
   *
   *@param name The name of the image scaler
   *@return The image scaler, or null if no such scaler awaylable
   */
  public static ImageScaler getScaler(String name) {
    return getScaler(name, true);
  }
  
  public static ImageScaler getScaler(String name, boolean hardwareScaling) {
    // Built-in names take precedence, so registering a scaler under one of them has no effect on
    // lookup, and every call returns a new instance.
    if ("ScaleFast".equals(name)) {
      return new FastScaler();
    } else if ("ScaleSmooth".equals(name)) {
      return hardwareScaling ? 
                                new HardwareSmoothScaler() : 
                                    new SmoothScaler();
    } else if ("ScaleMedium".equals(name)) {
      return new BetterMediumScaler();
    }
    return(ImageScaler)scalers.get(name);
  }
  
  /**
   *
   * Returns an array of scaler names.
   *
   *
   *@return The scaler names
   */
  public static String [] getScalerNames() {
    LinkedList names = new LinkedList();
    names.add("ScaleFast");
    names.add("ScaleMedium");
    names.add("ScaleSmooth");
    names.addAll(scalers.keySet());
    
    // The array size is only a hint; toArray allocates a larger array when the built-in names are
    // counted in.
    return (String [])names.toArray(new String[scalers.size()]);
  }
  
  /**
   *
   * Scale an image.
   *
   *
   *@param image The image to scale.
   *@param w The desired width.
   *@param h The desired height.
   *@return The scaled image.
   */
  public abstract BufferedImage scale(Image image, int w, int h);
  
  /**
   * Copies src onto a new image of the given size at origin 0,0, keeping the source type when src
   * is a BufferedImage and using ARGB otherwise; src is flushed afterwards.
   */
  BufferedImage createBufferedImage(Image src, int w, int h) {
    int type = BufferedImage.TYPE_INT_ARGB;
    if (src instanceof BufferedImage) {
      type = ((BufferedImage)src).getType();
    }
    BufferedImage buf = new BufferedImage(w, h, type);
    Graphics g = buf.getGraphics();
    g.drawImage(src,0,0,null);
    g.dispose();
    src.flush();
    return buf;
  }
  
  static public void registerScaler(String name, ImageScaler scaler) {
    scalers.put(name,scaler);
  }
}
