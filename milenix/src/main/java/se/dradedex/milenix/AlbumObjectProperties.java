package se.dradedex.milenix;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.dradedex.util.JComponentHolder;
import se.dradedex.util.MapBinder;

/**
 *
 * Class containing the properties of an AlbumObject. The properties are 
 * stored in an XML file in the directory ".milenix" in the AlbumObject's
 * directory, or for image files, in the mileNix folder of the image's
 * directory with a name consisting of the image's name 
 * plus the extension ".info"
 *
 */
public class AlbumObjectProperties extends AbstractMap<String, Object>{

    public static final String TITLE = "title";
    public static final String TAGS = "tags";
    public static final String RATING = "rating";
    public static final String FLAG = "flag";
    public static final String FILTER_LIST = "filterList";
    public static final String INCLUDE_ORIGINAL = "includeOriginal";
    public static final String HIDDEN = "hidden";
    public static final String ORIGINAL_PATH = "originalPath";
    public static final String IMAGE_SETTINGS_HASH = "imageSettingsHash";
    public static final String SETTINGS_HASH = "settingsHash";

    public static final String CREATED_DATE = "createdDate";
    public static final String LAST_MADE_DATE = "lastMadeDate";
    public static final String FIRST_PUBLISHED_DATE = "firstPublishedDate";
    public static final String LAST_PUBLISHED_DATE = "lastPublishedDate";

    public static final String REMOTE_PATH = "remotePath";
    public static final String ACCOUNT_PROFILE_NAME = "accountProfileName";
    public static final String ALBUM_URL = "albumURL";
    public static final String WIDGETS = "widgets";
    public static final String WIDGETS_LOCAL_CHANGE = "widgetsLocalChange";
    public static final String ALBUM_ID = "albumId";
    public static final String IMAGE_LINKING = "imageLinking";
    
    public static final String FILE_EXTENSION = ".info";

    private File file;
    private AlbumObject ao;
    private Map<String, Object> props = new HashMap<String, Object>();
    private String lastSkin;

    /**
    * This class represents a hidden property, i.e. an object that is
    * stored to the property file, but is never show directly to the user.
    */
    public static class HiddenProperty{

        private Object property;

        public HiddenProperty(){
        }

        public HiddenProperty(Object property){
            this.property = property;
        }

        public Object getProperty(){
            return property;
        }

        public void setProperty(Object property){
            this.property = property;
        }

    }

    public AlbumObjectProperties(AlbumObject ao){
        this.ao = ao;
        init();
    }

    public AlbumObjectProperties(File f){
        file = f;
        init();
    }
    
    private void ensureClean(){
        // if the skin has changed, reload the properties
        String currentSkin = MileNixContext.getInstance().getEngine().getSkin();
        if(!currentSkin.equals(lastSkin)){
            load();
            lastSkin = currentSkin;
        }
    }

    private void init(){
        lastSkin = MileNixContext.getInstance().getEngine().getSkin();
        // if the properties file could not be loaded,
        // check if we can get the title property from the folder properties
        if(!load() && getAOFile().isDirectory()){
            try{
                Map<String, Object> fp = AlbumBean.getFolderProperties(getAOFile());
                Object title = fp.get(TITLE);
                if(title != null){
                    props.put(TITLE, title);
                    save(false);
                }
            }catch(IOException ex){
            }
        }
    }

    /**
    * Get a property with a given key
    * @param key the key of the property
    * @return the value of the property
    */
    @Override
    public Object get(Object key){
        ensureClean();
        Object property = props.get(key);
        if(property != null && property instanceof HiddenProperty)
            property = ((HiddenProperty)property).getProperty();
        return property;
    }

    /**
    * Get a property with a given key, or a default value when it is not set
    * @param key the key of the property
    * @param defaultValue the value to return if the property is not set
    * @return the value of the property, or defaultValue
    */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue){
        Object property = get(key);
        return property != null ? (T)property : defaultValue;
    }

    /**
    * Put a property with a given key and value
    * If the value is an empty string, the key is removed from the map!
    * @param key the key of the property
    * @param value the value of the property
    * @return the old value of the property, if any
    */
    @Override
    public Object put(String key, Object value){
        if(value instanceof String && value.toString().length() == 0)
            return props.remove(key);
        return props.put(key, value);
    }

    /**
    * Put a property with a given key and a hidden value
    * @param key the key of the property
    * @param value the value of the property
    * @return the old value of the property, if any
    */
    public Object putHidden(String key, Object value){
        return put(key, new HiddenProperty(value));
    }

    /**
    * Remove a property from the properties of the AlbumObject
    * @param key the key of the property to remove
    * @return the value of the removed property
    */
    @Override
    public Object remove(Object key){
        return props.remove(key);
    }

    /**
    * Does the map contain a given property?
    * This method is mainly intended for checking if a key is associated with a hidden property.
    * If the map has a hidden property for the given key, it will return true.
    * @param key to find
    * @return true if there is a property for the key
    */
    @Override
    public boolean containsKey(Object key){
        ensureClean();
        return props.containsKey(key);
    }

    /**
    * The keys for non-hidden properties in the object properties
    * @return the keys for non-hidden properties
    */
    @Override
    public Set<String> keySet(){
        ensureClean();
        HashSet<String> keys = new HashSet<String>();
        for(Map.Entry<String, Object> e: props.entrySet()){
            if(e.getValue() instanceof HiddenProperty)
                continue;
            keys.add(e.getKey());      
        }
        return keys;
    }

    /**
    * Save the local properties to the properties file
    * @param preserveLastModified if true, restores any last modified date of the properties file
    * @return true if change was saved, false otherwise
    */
    public boolean save(boolean preserveLastModified){
        File f = getFile();
        f.getParentFile().mkdir();
        if(props.isEmpty()){
            f.delete();
            getAOFile().setLastModified((new Date()).getTime());
            return false;
        }
        long lastModified = preserveLastModified ? f.lastModified() : 0;
        try{
            final boolean[] failed = new boolean[1];
            XMLEncoder e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)));
            e.setExceptionListener(new ExceptionListener(){
                public void exceptionThrown(Exception e){
                    failed[0] = true;
                    if(Config.getConfig().isDebugMode())
                        System.err.println(e);
                }
            });
            e.writeObject(props);
            e.close();
            if(failed[0])
                return false;
            // we need to reset the last modified date to what it was before
            if(preserveLastModified && lastModified > 0)
                f.setLastModified(lastModified);
            // there is no AlbumObject to notify when created from a plain file
            if(ao != null)
                ((AlbumObjectImpl)ao).firePropertyChange("properties", null, null);
            return true;
        } catch(FileNotFoundException ex){
            ex.printStackTrace(System.err);
            return false;
        }
    }

    /**
    * The non-hidden properties, as keySet gives them
    * @return the entries of the non-hidden properties
    */
    @Override
    public Set<Map.Entry<String, Object>> entrySet(){
        ensureClean();
        Set<Map.Entry<String, Object>> entries = new HashSet<Map.Entry<String, Object>>();
        for(Map.Entry<String, Object> e: props.entrySet()){
            if(!(e.getValue() instanceof HiddenProperty))
                entries.add(e);
        }
        return entries;
    }

    /**
    * Save the local properties to the properties file
    * @param preserveLastModified if true, restores any last modified date of the properties file
    * @throws IOException if the properties could not be written
    */
    public void store(boolean preserveLastModified) throws IOException{
        if(!save(preserveLastModified) && !props.isEmpty())
            throw new IOException("Cannot save " + getFile());
    }

    /**
    * Save the local properties to the properties file
    * @return true if change was saved, false otherwise
    */
    public boolean save(){
        return save(true);
    }

    /**
    * Load properties to the local properties from the properties file
    * @return true if load succeeded, false otherwise
    */
    private boolean load(){
        File f = getFile();
        if(f.exists()){
            try{
                XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)));
                d.setExceptionListener(new ExceptionListener(){
                    public void exceptionThrown(Exception e){
                    }
                });
                try{
                    props = (Map)d.readObject();
                }finally{
                    d.close();
                }
                // assure the conditions are interpreted correctly
                MileNixContext.getInstance().getEngine().setDataTypes(props, "SlideModel");
                return true;
            } catch(FileNotFoundException ex){
            } catch(ArrayIndexOutOfBoundsException ex){
            }
        }
        // assure the conditions are interpreted correctly
        MileNixContext.getInstance().getEngine().setDataTypes(props, "SlideModel");
        return false;
    }

    /**
    * Get the properties file
    * @return the properties file
    */
    public File getFile(){
        return getPropertyFile(getAOFile());
    }

    /**
    * Get a File presenting the AlbumObject
    * @return a File presenting the AlbumObject or null
    */
    private File getAOFile(){
        if(ao != null)
            return ao.getFile();
        return file;
    }

    /**
    * Get the properties file for a file or directory
    * @param f the file or directory
    * @return the property file
    */
    public static File getPropertyFile(File f){
        if(f.isDirectory()){
            File dir = new File(f, ".milenix");
            return new File(dir, FILE_EXTENSION);
        }else
            return new File(AlbumObjectImpl.getMileNixFolder(f), f.getName() + FILE_EXTENSION);
    }

    /**
    * Load all properties into a UI
    * @param ui the UI to load the properties into
    */
    public void loadUI(JComponentHolder ui){
        ensureClean();
        MapBinder.syncUI(props, ui);
    }

    /**
    * Save all changes in a UI into the properties.
    * If a property with an empty string is detected, it is removed instead.
    * @param ui the UI to read the properties from
    */
    public void saveUI(JComponentHolder ui){
        Map<String, Object> oldProps = new HashMap<String, Object>();
        oldProps.putAll(props);
        Map<String, Object> newProps = MapBinder.getMap(ui);
        for(Map.Entry<String, Object> e: newProps.entrySet()){
            Object val = e.getValue();
            if(val instanceof String && val.toString().length() == 0)
                props.remove(e.getKey());
            else    
                props.put(e.getKey(), val);
        }
        // do we have any modifications?
        if(!props.equals(oldProps))
            save(false);
    }

}
