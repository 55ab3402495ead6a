package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.util.IO;

public class VirtualFolder extends AbstractFolderAlbumObject {

    protected transient List<AlbumObject> children;
    protected transient NameMap nameMap;
    
    /**
     * Creates a virtual folder with a web safe name, ordered by a
     * {@link VirtualFolderOrderer}.
     */
    public VirtualFolder(File file, AlbumObject parent,
    		AlbumObjectFactory factory) {
        // A name that webSafe changes is wrapped in a RenamedFile, so getName reports the safe
        // name while the underlying file stays the same.
        super(makeSafe(file), parent, factory);
        this.orderer = new VirtualFolderOrderer(this);
    }

    /**
     * Adds a child to the in-memory children and name map.
     * @param child
     */
    @Override
	public void add(AlbumObject child) {
        getChildren().add(child);
        getNameMap().put(child.getName(), child);
    }
    
    /**
     * Adds a link to the file of an object, named as the object.
     * @param ao the object to link to
     */
    public void addFileOf(AlbumObject ao) {
        File link = new LinkFile(getFile(), ao.getName(), ao.getFile());
        add(LinkFileAlbumObject.createInstance(link, this, ao));
    }

    /**
     * Removes a child from the in-memory children and name map.
     * @param child
     */
    public void remove(AlbumObject child) {
    	getChildren().remove(child);
    	getNameMap().remove(child.getName());
    }
    
    /**
     * Set the parent of this object.
     * 
     * @param newParent The new parent
     */
    public void setParent(AlbumObject newParent) {
        parent = newParent;
    }

    /**
     * A virtual folder is always a folder.
     */
    @Override
    public boolean isFolder() {
        return true;
    }
    
    @Override
	protected NameMap getNameMap() {
    	if (nameMap == null)
    		nameMap = new NameMap();
    	return nameMap;
    }

    public void reorder() {
    	reorder(getChildren(), orderer.getOrdering(), orderer.isReverseOrdering());
    }

	/**
	 * Locks both the folder and the list, so a sort cannot overlap a reader that synchronises on
	 * the list.
	 */
	protected synchronized void reorder(List<AlbumObject> chldrn, AlbumObject.Ordering ordering, boolean reverse) {
		synchronized (chldrn) {
			// TODO: The children should perhaps be responsible for ordering themselves based on persisted data
	        if (ordering == AlbumObject.Ordering.milenix)
	        	return; // mileNix ordering keeps the current order
	        // Any ordering other than milenix replaces the current order with a comparator sort.
	        Comparator<AlbumObject> aoc = ordering.getComparator(reverse);
	        chldrn.sort(aoc);
		}
    }

    /**
     * Returns the children, ordered unless the factory ignores ordering.
	 * 
	 * @return The virtual children collection
	 */
    @Override
	public List<AlbumObject> getChildren() throws UncheckedIOException {
    	// Ordered unless the factory ignores ordering.
    	return getChildren(!factory.isIgnoreOrdering());
    }
    
    /**
     * Returns the children, creating an empty list if there are none yet.
	 * 
	 * @param ordered not used by plain virtual folders
	 * @return The virtual children collection
	 */
	@Override
	public List<AlbumObject> getChildren(boolean ordered) {
		// Do not order here, as virtual folders can be completed at any time. Instead,
		// each deriving folder object must be ordered properly when created.
		if (children == null) {
			children = new ArrayList<>();
		}
		return children;
	}

	@Override
	public void setChildren(List<AlbumObject> children) throws IOException {
		// The name map is rebuilt from the new list. If two children share a name, the later one
		// wins the map entry.
		this.children = children;
		if (nameMap == null)
			nameMap = new NameMap();
		nameMap.clear();
		for (AlbumObject ao : children)
			nameMap.put(ao.getName(), ao);
	}

	@Override
	public void invalidate() {
        super.invalidate();
        children = null;
        nameMap = null;
        // Children and name map are dropped first, so listeners that react to the event cause a
        // rebuild instead of seeing stale data.
        firePropertyChange("invalidated", null, null);
    }

    /**
     * Go through all contained folders and re-sort them, then do the same with
     * its children, recursively. 
     */
    void reorderAll() {
    	TreeCollection.of(this).stream().filter(ao -> ao instanceof VirtualFolder).
    		map(ao -> (VirtualFolder) ao).
    		forEach(vf -> vf.reorder());
    }

    /**
     * Make sure we don't have odd characters in this directory name
     * 
     * @param f
     * @return
     */
    private static File makeSafe(File f) {
        String webSafeName = IO.webSafe(f.getName());
        if (!webSafeName.equals(f.getName()))
        	f = new RenamedFile(webSafeName, f);
        return f;
    }
}
