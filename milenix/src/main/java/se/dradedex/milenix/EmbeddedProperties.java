package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.options.IteratorOptions;
import com.adobe.xmp.properties.XMPPropertyInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Memento used for the properties panel, used for updating the XMP
 * data.  Values are kept in a TreeMap which maintains alphabetical order.
 *
 */
public class EmbeddedProperties extends TreeMap<String,String> {
    
    /**
     * Name of the struct in the mileNix XMP namespace that holds these properties.
     */
    public static final String FILE_PROPERTIES_KEY = "properties";

    private File file;
    
    /**
     * Create an empty map.
     */
    public EmbeddedProperties() {
        
    }
    
    /**
     * Create a map with given values.
     *
     * @param m
     */
    public EmbeddedProperties(Map<? extends String, ? extends String> m) {
        super(m);
    }
    
    /**
     * Read the properties from the XMP data of the given file.
     * 
     * @param jpegFile
     */
    public EmbeddedProperties(File jpegFile) {
        file = jpegFile;
        try {
            XmpManager mgr = new XmpManager(jpegFile);
            XMPMeta meta = mgr.getXMPMeta();
            XMPIterator it = meta.iterator("http://ns.milenix.net/1.0/", 
                    FILE_PROPERTIES_KEY, 
                    new IteratorOptions().setJustChildren(true));
            while (it.hasNext()) {
                XMPPropertyInfo item = (XMPPropertyInfo) it.next();
                // Keeps only the part of the property path after the last ':', so a path such as
                // "properties/ns:caption" becomes "caption".
                int index = item.getPath().lastIndexOf(':');
                if (index >= 0)
                    put(item.getPath().substring(index + 1), item.getValue());
            }
        } catch (XMPException | IOException ex) {
            MileNix.logger.fine(ex.toString());
        }
    }

    /**
     * Overwrite XMP data in specified file.
     * 
     * @param jpegFile
     * @throws IOException 
     */
    public void write(File jpegFile) throws IOException {
        try {
            XmpManager mgr = new XmpManager(jpegFile);
            XMPMeta meta = mgr.getXMPMeta();
            updateXmp(meta);
            mgr.save();
        } catch (XMPException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Overwrite XMP data if this was created from a named file.
     * 
     * @throws IOException 
     */
    public void write() throws IOException {
        if (file == null)
            throw new IllegalStateException("No file specified when created");
        write(file);
    }
    
    /**
     * Replace the properties in the given XMP data with the contents of this map.
     * 
     * @param meta
     * @throws XMPException 
     */
    void updateXmp(XMPMeta meta) throws XMPException {
        
        // The whole struct is removed first, so keys missing from this map are also removed from
        // the XMP data.
        meta.deleteProperty("http://ns.milenix.net/1.0/", FILE_PROPERTIES_KEY);

        for (Map.Entry<String, String> e : entrySet()) {
            meta.setStructField("http://ns.milenix.net/1.0/",
                    FILE_PROPERTIES_KEY,
                    "http://ns.milenix.net/1.0/",
                    e.getKey(),
                    e.getValue());
        }
    }
}
