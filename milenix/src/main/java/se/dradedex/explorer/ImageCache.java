/*
 * Keeps scaled images of album objects in memory, keyed by each object's file, and can fill that
 * store ahead of time on a background thread. getImage is the one path that fills the cache: it
 * returns a stored image, waits on a placeholder while another thread loads the same file, or
 * loads, scales, optionally filters and converts the image itself. preload hands one object at a
 * time to a lazily started daemon thread that calls getImage, so foreground and background loads
 * share the same cache and placeholder locks. dispose interrupts that thread and then empties the
 * cache.
 */
package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.scaling.ImageScaler;

public class ImageCache {
    /**
     * Maps each album object's File either to a finished Image or to a LoadingImageIndicator
     * placeholder; its size comes from the count given to the constructor.
     */
    private Cache cache;
    /**
     * Bounding box used when scaling. It is package-visible and changed by setImageDimension, and
     * it only affects images loaded afterwards, because entries already in the cache are kept as
     * they are.
     */
    Dimension imageDim;
    
    /**
     * Holds the single pending preload request, guarded by preloadMonitor; a newer request
     * overwrites one the thread has not picked up yet.
     */
    private AlbumObject toLoad;
    private Thread preloaderThread;
    private Object preloadMonitor = new Object();
    private boolean debug = false;
    private boolean applyFilters = false;
    
    public ImageCache(int nImages, Dimension imageDim) {
        cache = new Cache(nImages);
        this.imageDim = imageDim;
    }
    
    /**
     * A placeholder for an image still being loaded counts as present, so preload skips it; only a
     * placeholder marked failed reports false, which lets a later call retry the load.
     */
    public boolean contains(AlbumObject ao) {
        Object value = cache.get(ao.getFile());
        return value != null && !(value instanceof LoadingImageIndicator && ((LoadingImageIndicator)value).failed);
    }
    
    public void setImageDimension(Dimension imageDim) {
        this.imageDim = imageDim;
    }
    
    /**
     * @param applyFilters true to deliver images with the image filters of their objects applied
     */
    public void setApplyFilters(boolean applyFilters) {
        this.applyFilters = applyFilters;
    }

    public void clear() {
        cache.clear();
    }
    
    public void dispose() {
        if (preloaderThread != null) preloaderThread.interrupt();
        clear();
    }
    
    public void preload(AlbumObject ao) {
        // This method will load an image in the background and put it in the cache.
        // When the image is requested later, the cache will deliver much faster.

        if (ao == null) return;
        
        if (contains(ao)) return;
        
        synchronized(preloadMonitor) {
            // Wakes the preloader if it is waiting; if it is busy loading, it finds this request
            // when it comes back round its loop.
            toLoad = ao;
            preloadMonitor.notify();
        }
        
        // The thread is started on the first request and reused after that; when interrupted it
        // clears this field, so the next preload starts a new thread.
        if (preloaderThread == null) {
            preloaderThread = new Thread("PreloaderThread") {
                public void run() {
                    log("Launching preloader thread");
                    while (true) {
                        AlbumObject ao;
                        synchronized(preloadMonitor) {
                            try {
                                while (toLoad == null) {
                                    log("Waiting...");
                                    preloadMonitor.wait();
                                }
                            } catch(InterruptedException e) {
                                log("Preloader thread quitting");
                                preloaderThread = null;
                                return;
                            }
                            ao = toLoad;
                            toLoad = null;
                        }
                        log("preloading " + ao.getName());
                        try {
                            // Goes through getImage so the result lands in the cache; errors are
                            // printed and the loop keeps serving later requests.
                            getImage(ao);
                        } catch(IOException e) {
                            e.printStackTrace(System.err);
                        } catch(RuntimeException e) {
                            e.printStackTrace(System.err);
                        }
                    }
                }
            };
            // Daemon status keeps the thread from holding the JVM open, and minimum priority keeps
            // it behind interactive work.
            preloaderThread.setDaemon(true);
            preloaderThread.setPriority(Thread.MIN_PRIORITY);
            preloaderThread.start();
        }
    }
    
    public Image getImage(AlbumObject ao) throws IOException {
        File key = ao.getFile();
        Object value = cache.get(key);
        // A placeholder means another thread is loading this file while holding the placeholder's
        // lock; locking it here blocks until that load ends, after which the cache is read again.
        if (value instanceof LoadingImageIndicator) {
            synchronized(value) {
                value = cache.get(key);
            }
        }
        if (value instanceof Image) {
            return (Image)value;
        
        } else {
            
            // Reached when nothing is cached, or when the placeholder was left by a failed load;
            // this thread then loads the image itself.
            LoadingImageIndicator loading = new LoadingImageIndicator();
            Image image;

            // The lock is taken before the indicator is published, so no reader can get in ahead
            // of the loader. If load throws, the indicator stays in the cache, marked as failed.
            synchronized(loading) {
                //Mark the image as loading while it's being loaded
                cache.put(key, loading);
                boolean loaded = false;
                try {
                    image = load(ao);
                    image = ensureRgbMode(image);
                    //Put the loaded and scaled image into the cache, replacing the isLoading tag.
                    cache.put(key, image);
                    loaded = true;
                } finally {
                    if (!loaded) loading.failed = true;
                }
            }

            return image;
        }
    }
    
    /**
     * Scales a decoded image into imageDim, releases the full-size copy, and applies the object's
     * filter list only when filters are enabled, the list has at least one active step (position
     * above zero) and the scaled image is a BufferedImage.
     */
    private Image load(AlbumObject ao) throws IOException {
        Image image = ao.loadImage(true, imageDim);
        if (image != null) {
            //This image type can be converted
            log("Scaling to " + imageDim);
            Image scaled = scaleToFit(image, imageDim);
            image.flush();
            FilterList fl = applyFilters ? (FilterList) ao.getProperties().get("filterList") : null;
            if (fl != null && fl.getPosition() > 0 && scaled instanceof BufferedImage) {
                FilterRenderer filterRenderer = new FilterRenderer();
                filterRenderer.setFilterList(fl);
                scaled = filterRenderer.renderImage((BufferedImage) scaled);
            }
            return scaled;
        } else {
            // There is no image to load. Render an icon instead!
            return ao.getRepresentingIcon(imageDim, false).getImage();
        }
    }
    
    /**
     * Redraws any BufferedImage that is not already TYPE_INT_RGB onto a new TYPE_INT_RGB image,
     * which has no alpha channel; other Image kinds, such as icon images, pass through unchanged.
     */
    private Image ensureRgbMode(Image image) {
        if (image instanceof BufferedImage) {
            BufferedImage rgbImage = (BufferedImage)image;
            if (rgbImage.getType() != BufferedImage.TYPE_INT_RGB) {
                rgbImage = new BufferedImage(rgbImage.getWidth(), rgbImage.getHeight(), BufferedImage.TYPE_INT_RGB); 
                Graphics g = rgbImage.getGraphics(); 
                g.drawImage(image, 0, 0, null); 
                g.dispose(); 
                image = rgbImage;
            }
        }
        return image;
    }

    /**
     * Divides by the larger of the two side ratios so that both sides fit while the aspect is
     * kept. Example: 3000x1000 into 800x600 gives ratios 3.75 and 1.67, so 3.75 is used and the
     * result is 800x266 after truncation. Images already inside the box are returned as they are
     * and never enlarged.
     */
    public static Image scaleToFit(Image image, Dimension boundingBox) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if (width <= boundingBox.width && height <= boundingBox.height) {
            // Image is already small enough
            return image;
        }
        double xratio = (double)width / (double)boundingBox.width;  
        double yratio = (double)height / (double)boundingBox.height;
        double ratio = Math.max(xratio, yratio);
        int destWidth = (int)((double)width / ratio);
        int destHeight = (int)((double)height / ratio);
        return scale(image, destWidth, destHeight);
    }

    public static BufferedImage scale(Image image, int destinationWidth, int destinationHeight) {
        // Uses the scaler registered under the name ScaleMedium and flushes the source image once
        // the scaled copy exists.
        ImageScaler scaler = ImageScaler.getScaler("ScaleMedium");
        BufferedImage bufImage = scaler.scale(image, destinationWidth, destinationHeight);
        image.flush();
        return bufImage;
    }

    /**
     * Placeholder stored while a file loads, and also the lock that readers wait on; failed is
     * volatile because contains reads it without taking that lock.
     */
    class LoadingImageIndicator {
        volatile boolean failed;
    }
    
    /**
     * Prints only when debug is true, and nothing in this class changes it.
     */
    private void log(String s) {
        if (debug) System.out.println(s);
    }
}
