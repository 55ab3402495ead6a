package se.dradedex.milenix;

/**
 * Extends AlbumBeanListener with per-folder hooks whose FolderVisitResult decides whether a folder
 * is processed or skipped.
 */
public interface AlbumBeanListener2 extends AlbumBeanListener {

    /**
     * Called before the folder is processed.
     * @param folder which is currently be processed.
     * @return an indication of whether to process this folder, or skip it.
     */
    FolderVisitResult folderProcessingStarted(AlbumObject folder);

    /**
     * Called after processing a folder. Won't be called if the folder was skipped.
     * @param folder which is currently be processed.
     * @return an indication of whether to continue processing or not.
     */
    FolderVisitResult folderProcessingFinished(AlbumObject folder);

}
