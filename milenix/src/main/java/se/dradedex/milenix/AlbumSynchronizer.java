package se.dradedex.milenix;

import java.io.File;

import se.dradedex.util.IO;

/**
 * Class used to synchronize the file system in the input and output directories
 * 
 * Thie class translates between files in the image directory and files in the
 * output directory, and also makes it possible to perform corresponding file
 * operations in the two diffrent representations.
 */
public class AlbumSynchronizer{

    protected AlbumBean engine;

		public static boolean debugMode = false;

    public AlbumSynchronizer(AlbumBean engine){
        this.engine = engine;
    }

    /**
     * Translates an IO file into it's corresponding output file.
     * The AlbumObject used to translate must exist on disk.
     * @param ao the AlbumObject corresponding to the file to be translatetd
     * @return the translatetd file
     */
    public File translate(AlbumObject ao){
        File rootOutputDirectory = engine.getInterpretedOutputDirectory();
        return new File(rootOutputDirectory, ao.getPathFromRoot());
    }

    /**
     * Moves the output files corresponding to a moved file.
     * @param ao the AlbumObject representing the file to move
     * @param from the IO file to move from
     * @param to the IO file to move to
     */
    public void moveTo(AlbumObject ao, File from, File to){
        if(!Config.getConfig().isSynchronizeOutputDirectory())
            return;
        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getInterpretedOutputDirectory();
        if(!rootImageDir.equals(rootOutputDir))
            moveFile(from, to);
        if(ao.getCategory() == Category.webPage){
            moveFile(getWebPage(from), getWebPage(to));
        }else if(!from.isDirectory()){
            moveFile(getThumbnailFile(from), getThumbnailFile(to));
            moveFile(getCloseupFile(from), getCloseupFile(to));
            moveFile(getCloseupPage(from), getCloseupPage(to));
        }
    }

    /**
     * Deletes a file and its thumbnail.
     * @param ao the AlbumObject representing files to be deleted
     */
    public void delete(AlbumObject ao){
        File file = translate(ao);
        if(!Config.getConfig().isSynchronizeOutputDirectory())
            return;
        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getInterpretedOutputDirectory();
        if(file.isDirectory()){
            if(!rootImageDir.equals(rootOutputDir)){
                // we will delete all files in this directory
                deleteDirRecursively(file);
                log("Deleted directory " + file);
            }
        }else{
            if(ao.getCategory() == Category.webPage){
                getWebPage(file).delete();
            }else{
                if(!rootImageDir.equals(rootOutputDir))
                    deleteFile(file);
                deleteFile(getThumbnailFile(file));
                deleteFile(getCloseupFile(file));
                deleteFile(getCloseupPage(file));
                deleteFile(getHiResFile(file));
            }
        }
    }

    /**
     * Deletes a file and its thumbnail.
     * @param file the output file to be deleted
     */
    public void delete(File file){
        if(!Config.getConfig().isSynchronizeOutputDirectory())
            return;
        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getInterpretedOutputDirectory();
        if(file.isDirectory()){
            if(!rootImageDir.equals(rootOutputDir)){
                // we will delete all files in this directory
                deleteDirRecursively(file);
                log("Deleted directory " + file);
            }
        }else{
            if(!rootImageDir.equals(rootOutputDir))
                deleteFile(file);
            deleteFile(getThumbnailFile(file));
            deleteFile(getCloseupFile(file));
            deleteFile(getCloseupPage(file));
            deleteFile(getHiResFile(file));
        }
    }

    /**
     * Deletes the original of a file.
     * @param ao the AlbumObject representing files to be deleted
     */
    public void deleteOriginal(AlbumObject ao){
        if(!Config.getConfig().isSynchronizeOutputDirectory())
            return;
        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getInterpretedOutputDirectory();
        if(!rootImageDir.equals(rootOutputDir)){
            deleteFile(translate(ao));
        }
    }

    /**
     * Deletes a folder recursively.
     * @param dir the directory to delete
     */
    private static void deleteDirRecursively(File dir){
        // delete all files in the folder
        for(File f: dir.listFiles()){
            if(f.isDirectory())
                deleteDirRecursively(f);
            else
                f.delete();
        }
        // delete the folder itself
        dir.delete();
    }

    /**
     * Deletes a file.
     * @param f the file to delete
     */
    private static void deleteFile(File f){
        if(f.delete())
            log("Deleted " + f);
    }

    /**
     * Moves a file.
     * @param from the file to move
     * @param to the file to move to
     */
    private static void moveFile(File from, File to){
        if(from.renameTo(to))
            log("Moved " + from + " to " + to);
    }

    /**
     * Translates a file in the output directory to the file with the same name
     * in the thumbnails directory.
     * @param translatedFile the file to translate
     * @return translated file
     */
    private File getThumbnailFile(File translatedFile){
        File thumbDir = new File(translatedFile.getParentFile(), engine.getThumbnailDirectory());
        return new File(thumbDir, engine.getTargetName(translatedFile.getName()));
    }

    /**
     * Translates a file in the output directory to the file with the same name
     * in the closeup directory.
     * @param translatedFile the file to translate
     * @return translated file
     */
    private File getCloseupFile(File translatedFile){
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        return new File(slidesDir, engine.getTargetName(translatedFile.getName()));
    }

    /**
     * Translates a file in the output directory to the file with the same name
     * in the hi res directory. This file may not exist!
     * @param translatedFile the file to translate
     * @return translated file
     */
    private File getHiResFile(File translatedFile){
        File hiResDir = new File(translatedFile.getParentFile(), engine.getHiResDirectory());
        return new File(hiResDir, engine.getTargetName(translatedFile.getName()));
    }

    /**
     * Translates a file in the output directory to the corresponding
     * closeup page file.
     * @param translatedFile the file to translate
     * @return translated file
     */
    private File getCloseupPage(File translatedFile){
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        return new File(slidesDir, IO.baseName(translatedFile.getName()) + engine.getPageExtension());
    }

    /**
     * Translates a file in the output directory to the corresponding
     * web page file.
     * @param translatedFile the file to translate
     * @return translated file
     */
    private File getWebPage(File translatedFile){
        return new File(translatedFile.getParentFile(), IO.baseName(translatedFile.getName()) + engine.getPageExtension());
    }

    /**
     * The thumbnail in the output directory of an object that is shown through an attached
     * image; it is named after the object with the image's extension.
     * @param ao the object
     * @param translatedFile the object's file in the output directory
     * @return the thumbnail file
     */
    public File getAttachedThumb(AlbumObject ao, File translatedFile){
        File thumbDir = new File(translatedFile.getParentFile(), engine.getThumbnailDirectory());
        return new File(thumbDir, Targets.of(ao).thumb);
    }

    /**
     * The scaled image in the output directory of an object that is shown through an attached
     * image.
     * @param ao the object
     * @param translatedFile the object's file in the output directory
     * @return the scaled image file
     */
    public File getAttachedCloseup(AlbumObject ao, File translatedFile){
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        return new File(slidesDir, Targets.of(ao).closeup);
    }

    /**
     * The copy in the output directory (beside the scaled images) of an object's attached audio
     * clip.
     * @param ao the object
     * @param translatedFile the object's file in the output directory
     * @return the audio clip file, or null if the object has no audio clip
     */
    public File getAudioClipFile(AlbumObject ao, File translatedFile){
        File clip = ao.getAttachments().get(Attachments.Type.AUDIO);
        if(clip == null)
            return null;
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        return new File(slidesDir, clip.getName());
    }

    private static void log(String s){
        if(debugMode)
            System.out.println(s);
    }

}
