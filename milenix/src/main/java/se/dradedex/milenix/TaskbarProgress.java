/*
 * Shows a progress percentage on the application's taskbar entry. The original icon is read once
 * when the class loads. setProgress ignores a repeated value and otherwise queues a redraw on the
 * AWT thread: on Mac it paints a rounded bar over a copy of the original icon, and elsewhere it
 * sets the window's taskbar progress value. Any error in the redraw is printed rather than thrown.
 */
package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Taskbar;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import se.dradedex.util.Platform;

public class TaskbarProgress {
    /**
     * Last value passed to setProgress, shared by every window; it starts at 0.
     */
    private static int currentProgressPercentage;                         
    /**
     * Kept as the pristine icon, so each redraw starts from it rather than from an icon that
     * already has a bar painted on it; it stays null when reading the icon fails.
     */
    private static Image iconImage;                                       
    
    static { 
        try { 
            Taskbar tb = Taskbar.getTaskbar();
            iconImage = tb.getIconImage();
        }
        catch(Throwable e) { }        
    }

    /**
     * An instance method that still reports the shared static value.
     */
    public int getProgress() {
        return currentProgressPercentage;
    }
                       
    public static void setProgress(Window window, int progressPercentage) {
        // The value is stored on the calling thread before queuing, so repeated calls with the
        // same percentage queue nothing.
        if(progressPercentage == currentProgressPercentage) {
            return;                                       
        }
        currentProgressPercentage = progressPercentage;   
        MileNixUtilities.runOnAWT(() -> {                          
            try {                                             
                if(Platform.isMac()) {                        
                    // On Mac, draw the progress bar on the application icon
                    Taskbar tb = Taskbar.getTaskbar();
                    // A value of 0 or less restores the original icon.
                    if(progressPercentage > 0) {
                        int w = iconImage.getWidth(null);
                        int h = iconImage.getHeight(null);
                        // For a 128-pixel-high icon: barHeight is 12, barY is 104, and the cleared
                        // band runs from 101 for 18 pixels, leaving a transparent gap around the
                        // bar.
                        int barHeight = h / 10;
                        int barY = h - 2 * barHeight;
                        int margin = 2;
                        BufferedImage bi = window.getGraphicsConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
                        Graphics2D g = bi.createGraphics();
                        
                        g.drawImage(iconImage, 0, 0, null);
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        // CLEAR erases that band of the icon, so the bar sits on transparency and
                        // not on artwork.
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
                        g.fillRect(0, barY - barHeight / 4, w, barHeight * 3 / 2);
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                        g.setStroke(new BasicStroke(w / 85f));
                        Shape clip = new RoundRectangle2D.Float(margin, barY, w - 2 * margin, barHeight, barHeight, barHeight);
                        // Clipping to the rounded rectangle gives both the grey background and the
                        // filled part rounded ends.
                        g.setClip(clip);
                        g.setColor(new Color(210, 210, 210));
                        g.fillRect(0, 0, w, h);
                        g.setColor(MileNixColor.textHighlight);
                        // The multiplication comes before the division, so integer maths keeps
                        // precision: at 50% with w=128, the fill is 50*124/100 = 62 pixels wide.
                        g.fillRect(margin, 0, progressPercentage * (w - 2 * margin) / 100, h);
                        g.setColor(new Color(110, 110, 110));
                        // The clip is cleared before the outline is drawn, so the stroke is not
                        // cut in half at the edge of the shape.
                        g.setClip(null);
                        g.drawRoundRect(margin, barY, w - 2 * margin, barHeight, barHeight, barHeight); 
                        g.dispose();
                        tb.setIconImage(bi);
                    }
                    else {
                        tb.setIconImage(iconImage);
                    }
                }                                                 
                else {                                            
                    try {                                         
                        Taskbar tb = Taskbar.getTaskbar();        
                        tb.setWindowProgressValue(window, progressPercentage);
                    }                                             
                    catch(UnsupportedOperationException | NoClassDefFoundError e) { } // Not supported on this platform
                }                                                 
            }                                                     
            catch(Throwable t) {                                  
                System.err.println(t);                            
            }                                                     
        });
    }         
}
