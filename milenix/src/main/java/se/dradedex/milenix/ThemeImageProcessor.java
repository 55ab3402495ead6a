/*
 * Produces a folder's theme image in the output directory from the theme object chosen for that
 * folder, cropping it to the engine's target aspect ratio and scaling it down. The image is only
 * regenerated when needed: the theme source path and dimension are recorded with the file, and are
 * compared with the existing record on later runs. AVIF output holds this record in its XMP
 * metadata; other formats have it written after saving. getFinalThemeImageDim predicts the output
 * size with the same crop calculation, using only the image info.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;

import net.milenix.avif.AVIFMetadata;
import net.milenix.avif.SafeAvif;
import net.milenix.filters.CropFilter;

import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;

public class ThemeImageProcessor {

    // The name of the theme file (extension added separately)
    public static final String THEME_FILE_NAME = "folderimage";
    /**
     * Must be set before any other method is called, since they all read the engine's settings.
     */
    protected AlbumBean engine;
    public void setEngine(AlbumBean engine) { this.engine = engine; }

    /**
     * The name depends only on the engine's output format, so every folder gets the same relative
     * file name.
     */
    public String getThemePath(AlbumObject folder) {
        return THEME_FILE_NAME + "." + engine.getOutputFormat().getExtension();
    }

    public Dimension getFinalThemeImageDim(AlbumObject folder) {
        try {
            Dimension themeDim = engine.getThemeImageDim();
            AlbumObject theme = MileNixUtilities.getThemeObject(folder);
            if(theme == null) {
                return null;
            }
            FileFilters.BasicImageInfo ii = theme.getImageInfo();
            int width = ii.width;
            int height = ii.height;
            // Crops to the largest centred size with the target ratio: for a 400x300 target and a
            // 2000x1000 source, the width-based height of 1500 is too tall, so the crop becomes
            // 1333x1000, which is then fitted within 400x300.
            if(themeDim != null) {
                double ratio = themeDim.width / (double) themeDim.height;
                Dimension cropRect = new Dimension(width, (int) (width / ratio));
                if(cropRect.height > height) {
                    cropRect = new Dimension((int) (height * ratio), height);
                }
                return GraphicsUtilities.fitWithinBounds(cropRect.width, cropRect.height, themeDim);
            } else {
                return new Dimension(ii.width, ii.height);
            }
        } catch(IOException e) {
            // An unreadable image is reported the same way as a folder with no theme.
            return null;
        }
    }
    
    public void processThemeImage(AlbumObject folder, File outputDir) throws IOException {
        AlbumObject theme = MileNixUtilities.getThemeObject(folder);
        Dimension themeDim = engine.getThemeImageDim();

        if(theme == null) {
            return;
        }

        if(themeDim == null) {
            // Without a configured size, the source size is used only in the recorded properties;
            // the image itself is then neither cropped nor scaled.
            themeDim = new Dimension(theme.getImageInfo().width, theme.getImageInfo().height);
        }

        File themeFile = new File(outputDir, getThemePath(folder));
        EmbeddedProperties existing = new EmbeddedProperties(themeFile);
        EmbeddedProperties current = new EmbeddedProperties();   
        // These two values are what the existing-file comparison below checks, so changing either
        // one forces regeneration.
        current.put("themeSrc", theme.getPathFrom(folder));
        current.put("themeDim", themeDim.width + "x" + themeDim.height);

        // Regeneration happens when append mode is off, when isDirty reports the file as stale
        // against the theme, or when the recorded properties differ.
        if(!engine.isAppendImages() || MileNixUtilities.isDirty(themeFile, theme) || !existing.equals(current)) {
            MileNix.logger.log(Level.FINE, "Generating theme image for {0}", folder);

            AlbumImage ai = new AlbumImage(theme);

            // This tests the engine setting rather than themeDim, because themeDim may already
            // hold the source size.
            if(engine.getThemeImageDim() != null) {
                CropFilter cf = new CropFilter();
                double ratio = themeDim.width / (double) themeDim.height;
                int width = ai.getWidth();
                int height = ai.getHeight();
                Dimension bounds = new Dimension(width, (int) (width / ratio));
                if(bounds.height > height) {
                    bounds = new Dimension((int) (height * ratio), height);
                }
                cf.setBounds(bounds);
                ai = ai.applyFilter(cf, theme.getVars());
                ai = ai.scaleToFit(themeDim);
            }

            // AVIF output with the AVIF library ready carries the properties inside its XMP; other
            // output gets them written after saving.
            if(FileFilters.isAVIFImage(themeFile) && SafeAvif.isInitiatedOk()) {
                    AVIFMetadata imageMeta;
                    if(themeFile.exists()) {
                        // If image exists, get the metadata from the image, to preserve any potential metadata the user
                        // has added on their own!
                        imageMeta = (AVIFMetadata)FileFilters.getMetaData(themeFile);
                    }
                    else {
                        imageMeta = new AVIFMetadata();
                    }
                    XMPMeta xmpMeta = null;
                    byte[] xmpBytes = imageMeta.getXmp();
                    if(xmpBytes != null && xmpBytes.length > 0) {
                        try {
                            xmpMeta = XMPMetaFactory.parseFromBuffer(xmpBytes);
                        }
                        catch(XMPException ignore) { } // If there is an xmp issue, simply generate a new one.
                    }
                    if(xmpMeta == null) {
                        xmpMeta = XMPMetaFactory.create();
                    }
                    try {
                        
                        // The current properties are merged into the XMP, which keeps any other
                        // entries already in it.
                        current.updateXmp(xmpMeta);
                        imageMeta.setXmp(XmpManager.serialize(xmpMeta).getBytes(Charset.forName("UTF8")));
                        ai.saveImage(themeFile, imageMeta);
                    } catch (XMPException ex) {
                        // An XMP failure is only logged, and in that case this branch saves no
                        // image.
                        System.getLogger(ThemeImageProcessor.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                    }
            }
            else {
                ai.saveImage(themeFile);
                try {
                    // A failure to write the properties is reported but does not fail the method,
                    // because the image has already been saved.
                    current.write(themeFile);
                } catch(IOException e) {
                    System.err.println("Can't write properties for theme image " + themeFile.getName() + ": " + e.getMessage());
                }
            }
        }
    }
    
}
