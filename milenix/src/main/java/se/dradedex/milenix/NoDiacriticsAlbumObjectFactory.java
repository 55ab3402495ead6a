/*
 * Creates album objects through the base factory, but first resolves dynamic LinkFiles when making
 * an album and wraps any file whose name changes after diacritic removal in a RenamedFile carrying
 * the stripped name.
 */
package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.util.IO;

public class NoDiacriticsAlbumObjectFactory extends AlbumObjectFactory 
{
	public NoDiacriticsAlbumObjectFactory(AlbumBean engine) {
		super(engine);
	}

	@Override
	public AlbumObject createInstance(File file, AlbumObject parent) {
            if (isForAlbumMaking()
                && file instanceof LinkFile 
                && ((LinkFile)file).isDynamic())
            {
                file = ((LinkFile)file).getResolvedLink(engine);
            }
            String origName = file.getName();
            String name = IO.removeDiacritics(origName);
            // Files whose names contain no diacritics are passed through unwrapped.
            if (!name.equals(origName)) {
                file = new RenamedFile(name, file);
            }
            return super.createInstance(file, parent);
	}
}
