/*
 * Represents a folder as an album object whose child list is built from the folder's file
 * collection and cached behind soft references, so the garbage collector may drop it and the next
 * call rebuilds it. getChildren rebuilds when the cache is empty or the folder changed after the
 * last refresh. During a rebuild it reuses existing child objects by file name, applies the
 * factory filter, excludes one file of each raw and non-raw pair, and sorts when asked. The name
 * map and the base-name counts are always rebuilt together from one child list by setNameMap.
 * invalidate drops both caches, and setChildren saves a caller-supplied list to the folder's
 * albumfiles control file.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.milenix.jlibraw.LibRawImageReaderSpi;
import net.milenix.util.CaseInsensitiveHashMap;
import net.milenix.util.UnorderedArrayList;

import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

public class FolderAlbumObject extends AbstractFolderAlbumObject {
	/**
	 * Either reference level may be null: unset, cleared by invalidate, or reclaimed by the
	 * garbage collector. Locking on this holder serializes rebuilds.
	 */
	protected final AtomicReference<SoftReference<List<AlbumObject>>> children = new AtomicReference<>();
	protected final AtomicReference<SoftReference<NameMap>> nameMap = new AtomicReference<>();
	/**
	 * Counts included non-folder children per base name, ignoring case. It is only changed while
	 * holding its own lock.
	 */
	private final CaseInsensitiveHashMap<Integer> baseNameMap = new CaseInsensitiveHashMap<>();

	public FolderAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
		super(file, parent, factory);
	}
	
	@Override
	public List<AlbumObject> getChildren() throws UncheckedIOException {
		// The list is sorted unless the factory is set to ignore ordering.
		return getChildren(!factory.isIgnoreOrdering());
	}	

	@Override
	public List<AlbumObject> getChildren(boolean ordered) throws UncheckedIOException {
		boolean oldChildren = false;
		List<AlbumObject> children = this.children.get() != null ? this.children.get().get() : null;
		// Looks again when there is no cache, when at least 5000 ms have passed since the last
		// refresh, or when a sorted list is wanted but the cache is still an unsorted
		// UnorderedArrayList.
		if (children == null || System.currentTimeMillis() - getLastRefreshed() >= 5000L || 
				(ordered && children instanceof UnorderedArrayList)) {
			FileCollection fc = null;
			long lastModified = getLastModified();
			// A modification time ahead of the current clock does not count as a change, so a file
			// time set in the future cannot force a rebuild on every call.
			if (children == null ||
					(lastModified > getLastRefreshed() && lastModified < System.currentTimeMillis())) {
				synchronized (this.children) {
					// Re-read under the lock, because another thread may have rebuilt the list
					// while this one waited.
					children = this.children.get() != null ? this.children.get().get() : null;
					if (children == null || lastModified > getLastRefreshed()) {
						if (children != null)
							oldChildren = true;
						fc = new FileCollection(factory.engine, file);
						fc.setAllowUpgrading(true);
						Collection<FileCollection.FileEntry> entries = fc.listEntries(factory.getFileFilter(), factory.isIncludeExcluded(),
								factory.isIncludeMissing(), factory.isForAlbumMaking());
						markAsClean();
						FileNamerContext context = new FileNamerContext(this);
						// An UnorderedArrayList marks the list as not yet sorted, which the
						// instanceof checks above and below rely on.
						children = new UnorderedArrayList<>();
						AlbumObjectFilter filter = factory.getFilter();
						for (FileCollection.FileEntry fe : entries) {
							AlbumObjectImpl ao = null;
							if (oldChildren)
								ao = (AlbumObjectImpl)getChild(fe.file.getName());
							if (ao == null)
								ao = (AlbumObjectImpl)factory.createInstance(fe.file, context);
							// Only an excluded entry changes the flag, so a reused object keeps
							// whatever included state it already had.
							if (fe.excluded)
								ao.included = !fe.excluded;
							if (ao.getName().equals(factory.engine.getResourceDirectory())) {
								// hide mileNix's resource directory if it appears among the children
								ao.setHidden(true);
							}
							if (fe.whenAdded != null)
								ao.whenAdded = fe.whenAdded;
							ao.cameraDate = fe.cameraDate;
							// Objects rejected by the filter are created but left out of the list.
							if (filter.test(ao))
								children.add(ao);
						}
	                    // This runs only once the list is complete, because pairing needs every
	                    // name; it can clear included flags on raw files.
	                    if (excludeDuplicates(children))
	                        firePropertyChange("duplicatesExcluded", false, true);
						this.children.set(new SoftReference<>(children));
						setNameMap(children);
						if (ordered) {
							AlbumObjectOrderer orderer = new AlbumObjectOrderer(this);
							// The sorted copy is a plain ArrayList, so later calls treat the cache
							// as ordered.
							children = new ArrayList<>(orderer.sort(children));
							this.children.set(new SoftReference<>(children));
						}
						setRep(null);
						if (fc.isNewFilesFound() && factory.isForAlbumMaking()) {
							// fileCollection has found new files, update represent icon
							try {
								updateRepresentingIcon();
							} catch (IOException ex) {
								// The error is only printed, so the refresh still returns the new
								// children.
								ex.printStackTrace(System.err);
							}
						}
					}
				}
			}
			// Reached when the cache was still valid but unsorted and the caller wants it ordered.
			// The shared orderer sorts it outside the lock.
			if (children instanceof UnorderedArrayList && ordered) {
				children = this.orderer.sort(children);
				this.children.set(new SoftReference<>(children));
			}
			// fc is set only when this call rebuilt the list, so thm files are imported only after
			// a rebuild.
			if (fc != null)
				importThmAsAttachment(fc.getAllExisting());
		}
		return children;
	}	
	
	@Override
	public void setChildren(List<AlbumObject> children) throws IOException {
		this.children.set(new SoftReference<>(children));
		setNameMap(children);
		setRep(null);
		if (!ControlFiles.albumfiles(file).exists()) {
			// Pins the ordering, which would otherwise read as custom once albumfiles.txt exists
			orderer.setOrdering(orderer.getOrdering());
		}
		// Each saved entry holds the file, its added time, its camera date, and an excluded flag
		// equal to the object not being included.
		FileCollection.saveEntries(children.stream().map((ao) -> new FileCollection.FileEntry(ao.getFile(), ao.getWhenAdded(), ((AlbumObjectImpl)ao).cameraDate, 
				!ao.isIncluded())).collect(Collectors.toList()), factory.engine, ControlFiles.albumfiles(file));
		markAsClean();
		firePropertyChange("children", null, children);
		updateRepresentingIcon();
	}	

	@Override
	protected NameMap getNameMap() {
		// If the child cache is gone, getChildren(false) rebuilds it, and that rebuild already
		// sets the map. The re-check under the lock then skips building it a second time.
		NameMap nm = nameMap.get() != null ? nameMap.get().get() : null;
		if (nm == null) {
			List<AlbumObject> childList = children.get() != null ? children.get().get() : null;
			if (childList == null)
				childList = getChildren(false);
			synchronized(nameMap) {
				nm = nameMap.get() != null ? nameMap.get().get() : null;
				if (nm == null)
					nm = setNameMap(childList);
			}
		}
		return nm;
	}
	
	/**
	 * Gets the base name count for an album object.
	 */
	int getBaseNameCount(AlbumObject ao) {
		// Returns 0 when no included file has that base name.
		return baseNameMap.getOrDefault(IO.baseName(ao.getKey()), 0);
	}
	
	private NameMap setNameMap(List<AlbumObject> childList) {
		synchronized(baseNameMap) {
			// A null list clears both maps and returns null.
			if (childList == null) {
				nameMap.set(null);
				baseNameMap.clear();
				return null;
			} else {
				NameMap nm = new NameMap();
				for (AlbumObject ao : childList)
					nm.put(ao.getKey(), ao);
				nameMap.set(new SoftReference<>(nm));
				baseNameMap.clear();
				for (AlbumObject ao : childList) {
					// Folders and excluded objects are not counted. For example, an included a.jpg
					// and a.cr2 give "a" a count of 2.
					if (ao.isIncluded() && !ao.isFolder())
						baseNameMap.merge(IO.baseName(ao.getKey()), 1, Integer::sum);
				}
				return nm;
			}
		}
	}

    /**
     * Marks the raw file of a pair of files sharing the same base name as excluded.
     */
    private boolean excludeDuplicates(Collection<AlbumObject> childList) {
        AlbumObject[] sorted = childList.toArray(AlbumObject[]::new);
        // Sorting names without case puts files with the same base name next to each other, for
        // example a.CR2 just before a.jpg.
        Arrays.sort(sorted, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        boolean duplicatesExcluded = false;
        String lastBase = null; 
        AlbumObject lastAO = null;
        AlbumObject lastRaw = null;
        for (AlbumObject ao : sorted) {
            if (ao.isFolder())
                continue;
            String ext = IO.extensionOf(ao.getFile());
            // A file counts as raw when it is not a JPEG and LibRaw supports its extension.
            if (!FileFilters.isJPEGImage(ao.getFile()) && LibRawImageReaderSpi.isFormatSupported(ext)) {
                lastRaw = ao;
            } else if (!IO.baseName(ao.getName()).equals(lastBase)) {
                lastRaw = null;
            }
            String base = IO.baseName(ao.getName());
            if (base.equals(lastBase)) {
                // If the current file is the raw one, its partner is the previous file; otherwise
                // the partner is the current file. For a.cr2 then a.jpg: lastRaw is a.cr2, the
                // base "a" repeats at a.jpg, the partner is a.jpg, and a.cr2 is excluded.
                AlbumObject other = lastRaw == ao ? lastAO : ao;
                // The raw file is excluded only when it and its partner are both still included.
                if (other != null && other.isIncluded() && lastRaw != null && lastRaw.isIncluded()) {
                    // exclude the raw file of the pair
                    ((AlbumObjectImpl)lastRaw).included = false;
                    duplicatesExcluded = true;
                }
            }
            lastBase = base;
            lastAO = ao;
        }
        return duplicatesExcluded;
    }
	
	private void importThmAsAttachment(Map<String, File> allExisting) {
        for (File f : allExisting.values()) {
            // Each thm file is moved into the attachments folder of the child with the same base
            // name, and given a .jpg name there.
            if (IO.isThumbFile(f)) {
            	String base = IO.baseName(f);
            	AlbumObject ao = getMatchingAO(base);
            	if (ao != null) {
            		// Attach
			        File destDir = Attachments.getAttachmentsDir(ao.getFile());
			        destDir.mkdirs();
			        File destFile = new File(destDir, base + ".jpg");
			        // If the rename fails, the error is logged and the thm file stays where it is.
			        if (!f.renameTo(destFile)) {
			        	System.err.println("Error attaching thm file " + f);
			        } else {
			            ao.getAttachments().set(destFile, Attachments.Type.IMAGE);
			            System.out.println("Attached thm file to " + ao);
			        }
            	}
            }
        }
	}
	
	private AlbumObject getMatchingAO(String baseName) {
		// Calling getChildren here may itself trigger a refresh. The first matching child wins.
		for (AlbumObject ao : getChildren()) {
			// The whole base name must match, so the base "img1" does not match "img10.jpg".
			if (IO.baseName(ao.getFile()).equals(baseName))
				return ao;
		}
		return null;
	}

	@Override
	public void invalidate() {
		// Clearing both caches makes the next getChildren or getNameMap call rebuild from disk.
		children.set(null);
		nameMap.set(null);
		super.invalidate();
	}
}
