/*
 * Manages the files attached to one album object. Each attachment type's path is stored in the
 * object's properties under that type's key, and the files live in a per-object directory inside
 * the milenix folder's attachments folder. Relative stored paths resolve against that directory,
 * while absolute paths are used as they are. set replaces or clears an attachment, removing files
 * derived from the old one and, for images, rebuilding the representing icon. renameTo and delete
 * move or remove the directory and prune parents that are left empty.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.util.Duration;

import se.dradedex.util.IO;
import se.dradedex.util.MediaUtil;

/**
 * Represents attachments of an image album object such as audio clips, image attachments, etc.
 * 
 * 
 */
public class Attachments {
    
    /**
     * keyName is the property key that holds this attachment's path.
     */
    public static enum Type {
        AUDIO("audioClipPath"),
        IMAGE("imageAttachmentPath");

        private String keyName;
        
        private Type(String keyName){
            this.keyName=keyName;
        }
    }

    /**
     * Lists extensions whose MIME type is not simply "audio/" plus the extension.
     */
    private static HashMap<String,String> audioMimeTypeMap = new HashMap<String,String>();
    static {
        audioMimeTypeMap.put("mp3", "audio/mpeg");
        audioMimeTypeMap.put("m4a", "audio/mp4");
    }

    private static final String AUDIO_CLIPS_FOLDER = "audioClips";
    public static final String ATTACHMENTS_FOLDER = "attachments";
    private AlbumObject ao;
    private File parentDir, attDir;

    /**
     * parentDir is the shared attachments folder and attDir is this object's subfolder inside it.
     */
    Attachments(AlbumObject ao){
        this.ao=ao;
        attDir = getAttachmentsDir(ao.getFile());
        parentDir = attDir.getParentFile();
    }
    
    /**
     * Per-object directory: the milenix folder's attachments folder plus the object's file name.
     */
    public static File getAttachmentsDir(File f) {
        File parent = new File(AlbumObjectImpl.getMilenixFolder(f), ATTACHMENTS_FOLDER);
        return new File(parent, f.getName());
    }
    
    void delete() {
        IO.deleteDir(attDir);
        cleanupDirs();        
    }
    
    void renameTo(File renamedFile) {
        File newParentDir = new File(AlbumObjectImpl.getMilenixFolder(renamedFile), ATTACHMENTS_FOLDER);
        File newAttDir = new File(newParentDir, renamedFile.getName());
        // The directory is moved only if it exists, and the new parent is created first so the
        // rename has a target. cleanupDirs runs before the fields are updated, so it prunes the
        // old locations.
        if(attDir.exists()){
            newParentDir.mkdirs();
            attDir.renameTo(newAttDir);
        }
        cleanupDirs();
        parentDir = newParentDir;
        attDir = newAttDir;
    }
    
    private void cleanupDirs(){
        IO.deleteIfEmpty(attDir);        
        IO.deleteIfEmpty(parentDir); 
    }
    
    public boolean isPresent(Type type){
        return ao.getProperties().get(type.keyName)!=null;
    }
    
    /**
     * A relative path such as "clip.mp3" resolves to attDir/clip.mp3.
     */
    public File get(Type type){
        String path = (String)(ao.getProperties().get(type.keyName));
        File f = null;
        if(path!=null){
            f = new File(path);
            if(!f.isAbsolute()){
                f = new File(attDir, path);
            }
            return f;
        } else {
            return null;
        }
    }
    

    
    public void set(File file, Type type) {
        AlbumObject oldRep = null;
        
        if(type==Type.IMAGE){   // Remember current representing object for the property change event
            oldRep = ao.getRepresentingAlbumObject();
        }
        
        // Reset all previous remnants related to the attachment
        AlbumObjectProperties props = ao.getProperties();
        // Files the synchronizer generated for the previous attachment (the audio clip copy, or
        // the attached thumb and closeup) are deleted so they are rebuilt from the new file.
        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(ao.getEngine());
        // Translate ao to be used by the methods below
        File translated = albumSynchronizer.translate(ao);
        if(type == Type.AUDIO){
            File destFile = albumSynchronizer.getAudioClipFile(ao, translated);
            if(destFile!=null)
                destFile.delete();
            props.remove("audioClipDuration");
            props.remove("audioClipType");
        } else if(type==Type.IMAGE){
            albumSynchronizer.getAttachedThumb(ao, translated).delete();
            albumSynchronizer.getAttachedCloseup(ao, translated).delete();        
        }
        File oldFile = get(type);
        // The old file is deleted only when it sits directly in attDir and is not the file being
        // set; files referenced from elsewhere are left alone.
        if(oldFile!=null && oldFile.getParentFile().equals(attDir) && (file==null || !oldFile.getAbsoluteFile().equals(file.getAbsoluteFile())))
            oldFile.delete();
        props.remove(type.keyName);

        if(file==null){
            cleanupDirs();
        } else {
            // Files inside attDir are stored by name only, so the path still resolves after
            // renameTo moves the directory; any other file is stored by absolute path.
            String path = file.getParentFile().equals(attDir)?file.getName():file.getAbsolutePath();
            props.put(type.keyName, path);
            
            if(type==Type.AUDIO){
                final String ext = IO.extensionOf(path).toLowerCase();
                // For example, "mp3" maps to "audio/mpeg" through the table, while "ogg" falls
                // back to "audio/ogg".
                String mimeType = audioMimeTypeMap.getOrDefault(ext, "audio/"+ext);
                props.put("audioClipType", mimeType);
                
                try {
                    // If the duration cannot be read, the failure is logged and no duration
                    // property is stored.
                    Media media = MediaUtil.loadMedia(file);
                    Duration d = media.getDuration();
                    if(d!=Duration.UNKNOWN)
                        props.put("audioClipDuration", new TimeCode(d.toMillis()));
                } catch(MediaException|IOException ex){
                    System.err.println("Couldn't read duration for file "+file+": "+ex.getMessage());
                }
            }            
        }
        props.save(false); 
        // For images, the cached representative is cleared and the icon rebuilt after saving, then
        // listeners are told that the representing object changed from oldRep to null.
        if(type==Type.IMAGE){
            ((AlbumObjectImpl)(ao)).setRep(null);
            try {
                ((AlbumObjectImpl)(ao)).updateRepresentingIcon();
            } catch (IOException ex) {
                System.err.println("Couldn't update the icon of "+ao.getFile()+": "+ex.getMessage());
            }
            ((AlbumObjectImpl)(ao)).firePropertyChange("representingAlbumObject", oldRep, null);
        }
    }
    
    public File getAttachmentsDir(){
        return attDir;
    }

    public File getAttachmentsDir(boolean create){
        if(create){
            attDir.mkdirs();
        }
        return attDir;
    }
        
    /*
     * Checks for presence of "audioClips" folder, and eventually moves any audio clip files, looked up by location given in
     * corresponding album object's properties, into its "attachments" folder.
     * 
     */
    private void importAudioClips(){
        AlbumObjectProperties props = ao.getProperties();
        // The "attachmentsVersion" marker is set even when there is no clip, so the import runs at
        // most once per object. Only relative paths are looked up in the old audioClips folder;
        // absolute paths are left unchanged.
        if(!props.containsKey("attachmentsVersion")){
            String path = (String)(ao.getProperties().get(Type.AUDIO.keyName));
            if(path!=null){
                File clipsFolder = new File(AlbumObjectImpl.getMilenixFolder(ao.getFile()), AUDIO_CLIPS_FOLDER);
                File clipFile = new File(path);
                if(!clipFile.isAbsolute()){
                    clipFile = new File(clipsFolder, clipFile.getName());
                    if(clipFile.exists()){
                        attDir.mkdirs();
                        clipFile.renameTo(new File(attDir, clipFile.getName()));
                        System.out.println("Imported audio clip for "+ao);
                        IO.deleteIfEmpty(clipsFolder);
                    }
                }
            }
            props.put("attachmentsVersion", "1.0");
            props.save();
        }
    }
}
