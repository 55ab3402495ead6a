/*
 * Regroups the files of an album tree into one folder per keyword under a new root. Files are
 * streamed through Support and sorted by their keyword string. Each file is then placed in every
 * keyword folder it carries, so a file with three keywords appears three times and one with none
 * is left out. Folders are created on first use and finally sorted by name through sortFolders.
 */
package se.dradedex.milenix.structure;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;
import se.dradedex.util.IO;

public class KeywordTransformer implements Transformer<KeywordTransformer> {

	public KeywordTransformer() {
	}

	@Override
	public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
		Support.toStream(tree, false)
				.sorted((o1, o2) -> {
					String kw1 = o1.getKeywords();
					String kw2 = o2.getKeywords();
					return kw1.compareTo(kw2);
				})
				.forEach(ao -> add(ao, newRoot));

		if (newRoot instanceof ViewAlbumObject) {
			sortFolders(((ViewAlbumObject) newRoot).safeGetChildren());
		} else {
			sortFolders(newRoot.getChildren());
		}
		
		return newRoot;
	}
	
	private void add(AlbumObject ao, VirtualFolder parent) {
		for (String keyword : ao.getKeywordSet()) {
			// Slashes would nest paths, so a keyword "a/b" becomes the single folder "a-b".
			keyword = keyword.replace('/', '-');
			keyword = keyword.replace('\\', '-');
			VirtualFolder folder = (VirtualFolder) parent.getChild(IO.webSafe(keyword));
			if(folder == null) {
				folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), keyword), parent, parent.getFactory());
				try {
					if(folder.getOrdering() == AlbumObject.Ordering.custom) {
						folder.setOrdering(AlbumObject.Ordering.name);
					}
				} catch (IOException ex) {
					Logger.getLogger(KeywordTransformer.class.getName()).log(Level.SEVERE, null, ex);
				}
				parent.add(folder);
			}

			folder.addFileOf(ao);
		}
	}

	@Override
	public KeywordTransformer copy() {
		return new KeywordTransformer();
	}
}
