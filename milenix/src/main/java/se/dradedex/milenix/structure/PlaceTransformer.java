/*
 * Regroups the files of an album tree into nested place folders under a new root. Files are
 * streamed through Support and sorted by camera date. Each file that has a place from PlaceService
 * goes down one folder level per non-empty pattern in patternGroups, and PlaceFormat names each
 * level. With the default groups a file lands in a country folder, then a region folder, then a
 * place folder. Files with no place are left out, and folders are finally sorted by name.
 */
package se.dradedex.milenix.structure;

import java.util.ArrayList;
import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.PlaceService;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

public class PlaceTransformer implements Transformer<PlaceTransformer> {

	/**
	 * Order matters: each entry is one folder level, outermost first, and empty entries add no
	 * level.
	 */
	private List<String> patternGroups = new ArrayList<>();
	private transient PlaceService geolocService;

	public PlaceTransformer() {
		patternGroups.add("ccc");
		patternGroups.add("rrr");
		patternGroups.add("ppp");
	}

	public List<String> getPatternGroups() {
		return new ArrayList<>(patternGroups);
	}

	public void setPatternGroups(List<String> patternGroups) {
		this.patternGroups = new ArrayList<>(patternGroups);
	}

	@Override
	public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
		// Fetched on each transform, before add uses it.
		geolocService = PlaceService.getInstance();
		
		Support.toStream(tree, false)
				.sorted((o1, o2) -> {
					long d1 = getCameraDate(o1);
					long d2 = getCameraDate(o2);
					if (d1 == d2) {
						return 0;
					} else if (d1 > d2) {
						return 1;
					} else {
						return -1;
					}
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
		PlaceService.Place place = geolocService.getPlace(ao);
		if(place != null) {

			for (String pattern : patternGroups) {
				if (pattern.length() > 0) {
					PlaceFormat formatter = new PlaceFormat(pattern);
					String part = formatter.format(place);
					// Lookup is by the formatted text, so files from the same country share one
					// folder at that level.
					VirtualFolder folder = (VirtualFolder) parent.getChild(part);
					if (folder == null) {
						folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), part), parent, parent.getFactory());
						parent.add(folder);
					}
					parent = folder;
				}
			}
			parent.addFileOf(ao);
		}
	}
	
	private static long getCameraDate(AlbumObject ao) {
		long cameraDate = ao.getCameraDate();

		// A camera date of 0 counts as missing, so the last-modified time is used instead.
		return cameraDate != 0 ? cameraDate : ao.getLastModified();
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 67 * hash + (this.patternGroups != null ? this.patternGroups.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PlaceTransformer other = (PlaceTransformer) obj;
		if (this.patternGroups != other.patternGroups && (this.patternGroups == null || !this.patternGroups.equals(other.patternGroups))) {
			return false;
		}
		return true;
	}

	@Override
	public PlaceTransformer copy() {
		PlaceTransformer copy = new PlaceTransformer();
		copy.patternGroups = new ArrayList<>(patternGroups);
		
		return copy;
	}
	
}
