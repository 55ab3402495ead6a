/*
 * Computes the output names for one album object: the main name, the engine's thumbnail and
 * close-up target names, and base as the close-up's base name. Folders with folder-thumb
 * processing use their own file. Other objects use their representing object, or themselves when
 * there is none, and when a representing image exists they use a LinkFile that keeps the object's
 * name but takes the image's extension.
 */
package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;

class Targets {
    public final String main, base, thumb, closeup;
    
    private Targets(AlbumObject ao) {
        main = ao.getName();
        AlbumBean engine = ao.getEngine();
        if (ao.isFolder()&& ao.getEngine().isProcessFolderThumbs()) {
            thumb = engine.getTargetThumbName(ao.getFile());
            closeup = engine.getTargetName(ao.getFile());
            base = IO.baseName(closeup);
        }
        else {
            AlbumObject orig = ao;
            // Falls back to the object itself when it has no representing object.
            ao = orig.getRepresentingAlbumObject();
            if (ao == null) {
                ao = orig;
            }
            File file = ao.getFile();
            File repImage = ao.getRepresentingImageFile();
            if (repImage != null) {
                // For "trip.mov" with representing image "frame.png", this builds a link
                // "trip.png" that points at the image and is passed to the engine in place of the
                // file.
                file = new LinkFile(
                        file.getParentFile(),
                        IO.baseName(file.getName())+
                        "."+
                        IO.extensionOf(repImage),
                        repImage
                );
            }

            thumb = engine.getTargetThumbName(file);
            closeup = engine.getTargetName(file);
            base = IO.baseName(closeup);
        }
    }
    
    static public Targets of(AlbumObject ao) {
        return new Targets(ao);
    }
}
