/*
 * Folder album object whose info and thumbnail caches live in a ".milenix" directory inside the
 * folder. Because both caches are rooted at the folder's file, they are rebuilt after a successful
 * rename or a move.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

import se.dradedex.io.RenamedFile;

public abstract class AbstractFolderAlbumObject extends AlbumObjectImpl {
DiskCache infoDiskCache;
DiskCache thumbDiskCache;

	public AbstractFolderAlbumObject(File file,AlbumObject parent,AlbumObjectFactory factory) {
		super(file,parent,factory);
		initCaches();
	}
	
	@Override
	public boolean setName(String name) {
		boolean res = super.setName(name);
		// Only a successful rename rebuilds the caches; if it fails, the old ones are kept.
		if (res) initCaches();
		return res;
	}
	
	@Override
	public void moveTo(AlbumObject newParent,String newName,int position) throws IOException {
		super.moveTo(newParent, newName, position);
		initCaches();
	}
	
	@Override
	protected DiskCache.Entry getInfoEntry() {
		return infoDiskCache.get(".info","info");
	}

	protected DiskCache.Entry getInfoEntry(AlbumObject ao) { //permite obter o info de filhos
		File f = ao.getFile();
		// A renamed child is keyed by its target file's name, so a target named "a.jpg" gives the
		// entry "a.jpg.info".
		if (f instanceof RenamedFile) f = ((RenamedFile)f).getTarget();
		// Keyed as AlbumObjectProperties names the file: "<name>.info", also when it is new.
		return infoDiskCache.get(f.getName()+".info","info");
	}

	private void initCaches() {
		infoDiskCache = new DiskCache(new File(file,".milenix")) {
			@Override
			protected String keyOf(File f) {
				// Info entries are stored under .milenix as "<name>.info".
				return f.getName()+".info";
			}
			
			@Override
			protected String createKey(File f) {
				return f.getName();
			}
		};
		// Thumbnails go to the ".milenix/cache" subdirectory and use DiskCache's own key methods.
		thumbDiskCache = new DiskCache(new File(file,".milenix/cache"));
	}
	
}
