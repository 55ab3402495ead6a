package se.dradedex.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import net.milenix.util.UnorderedArrayList;
import net.milenix.views.View;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.JViewExplorer;

/**
 * An album object created with a view.
 *
 */
public class ViewAlbumObject extends VirtualFolder {

    private transient AlbumObject viewSource;
    private transient Exception lastException;
    private transient List<AlbumObject> tmpChildren;
    private transient JViewExplorer viewExplorer;

    /**
     * Creates a new {@code ViewAlbumObject}.
     * 
     * @param file
     *            The file or folder this object represents.
     * @param parent
     *            The parent folder.
     * @param factory
     *            The factory used to create children, etc.
     */
    public ViewAlbumObject(File file, AlbumObject parent,
    		AlbumObjectFactory factory) {
        super(file, parent, factory);
    }
    
    /* (non-Javadoc)
     * @see se.dradedex.milenix.VirtualFolder#remove(se.dradedex.milenix.AlbumObject)
     */
    @Override
	public void remove(AlbumObject child) {
    	// The name map is keyed by getKey() here, unlike VirtualFolder, which keys by getName().
    	// Removal has to use the same key that add used.
    	List<AlbumObject> list = safeGetChildren();
    	if (list == null)
    		list = getChildren();
    	list.remove(child);
    	getNameMap().remove(child.getKey());
    }
    
    /* (non-Javadoc)
     * @see se.dradedex.milenix.VirtualFolder#add(se.dradedex.milenix.AlbumObject)
     */
    @Override
	public void add(AlbumObject child) {
    	// Uses safeGetChildren so that additions made by the transformer during a build go into
    	// the temporary list without starting another build.
    	List<AlbumObject> list = safeGetChildren();
    	if (list == null)
    		list = getChildren();
    	list.add(child);
    	String key = child.getKey();
    	getNameMap().put(key, child);
    }
    
    /**
     * Returns the children without triggering a (re)build. While the view is
     * being built, the temporary children are returned.
     * @return The completed children, or the temporary children while building
     */
    public List<AlbumObject> safeGetChildren() {
    	// Never triggers a build. When the children are complete they are returned; during a build
    	// the temporary list is returned; otherwise the result is null.
    	return children != null ? children : tmpChildren;
    }

    /**
     * Defaults the category to {@link Category#view} for {@code ViewAlbumObject}.
     */
    @Override
	public Category getCategory() {
    	if (category == null)
    		category = Category.view;
		return super.getCategory();
	}

	/**
     * Get the view associated with this folder.
     * 
     * @return The view.
     */
    public View getView() {
        return (View) getProperties().get("view");
    }

    /**
     * The name map is created inside the build in getChildren, so asking for it first forces a
     * build. Calls made from the build itself find it already set.
     */
    @Override
    protected synchronized NameMap getNameMap() {
    	if (nameMap == null)
    		getChildren();
    	return nameMap;
    }
    
    /**
     * Go through all contained folders and re-sort them, then do the same with
     * its children, recursively. 
     */
    private void sortTree(List<AlbumObject> children) {
    	TreeCollection.of(children).stream().filter(ao -> ao instanceof VirtualFolder)
			.forEach(vf -> ((VirtualFolder) vf).reorder());
    }
    
    /**
     * True only while a build is running, between the start of the transform and the finally
     * block.
     */
    public boolean isBuilding() {
    	return tmpChildren != null;
    }
    
    /**
     * Builds the children from the view's transformer on first use, or after invalidation. Other
     * callers block on this object until the build is done. Exception: the event dispatch thread
     * gets the partial list while a build is running.
     */
    @Override
    public List<AlbumObject> getChildren(boolean ordered) {
    	// First check the safecase. Is the album object valid and completed? Then
    	// just return the children
    	if (children != null)
    		return children;
    	// Are we currently building on the event dispatch thread? If so, return
    	// temporary children
        List<AlbumObject> tmp = tmpChildren;
        if (SwingUtilities.isEventDispatchThread() && tmp != null)
        	return tmp;
        // This is either an invalidated album object or an uncompleted one. Start by
        // syncing, to prevent cases where two threads try to complete it. 
        synchronized (this) {
        	// Recheck in case the first thread finished completion
        	if (children == null) {
        		// (Re)create temporary children and name map, so we are ready for
        		// additions from the transformer
	        	tmpChildren = ordered ? new ArrayList<>() : new UnorderedArrayList<>();
	        	// Replaced before the transform so that children of an earlier build cannot stay
	        	// reachable by key.
	        	nameMap = new NameMap();
	        	// Transform and if requested order it and sort it 
		        View view = getView();
		        try {
		        	lastException = null;
		        	// Run the transformation to populate our children
					view.getTransformer().transform(getViewSource(), this);
					// Nested virtual folders are sorted before this level is reordered, so each
					// folder is sorted with its own orderer.
					if (ordered) {
						// Sort the contained virtual folders
						sortTree(tmpChildren);
						// Now sort the children as per the orderer settings
						reorder(tmpChildren, orderer.getOrdering(), orderer.isReverseOrdering());
					}
				} catch (OperationAbortedException ex) {
					// User abort. Prepare ourselves for a re-run.
					tmpChildren = null;
					// Clearing children as well leaves the object unbuilt, so the next call runs
					// the transform again. The finally block then stores the null temporary list
					// into children.
					children = null;
					nameMap = null;
					// And tell the upper layers
					throw ex;
				} catch (RuntimeException ex) {
					// Store exception so we know what went wrong
					lastException = ex;
					System.err.println("Error processing view " + this
							+ ": " + ex.getMessage());
					// The finally block still runs, so whatever was collected before the failure
					// becomes the children, and it is not rebuilt until invalidated.
					throw ex;
				} catch (Throwable t) {
					// Don't let anything else stop us
					t.printStackTrace(System.err);
				} finally {
					// Finalize and allow the caller to see it completed
					children = tmpChildren;
					tmpChildren = null;
				}
        	}
        }
        return children;
    }

    /**
     * Return the source album object used for generating
     * the matching children.
     * 
     * @return The view source
     */
    public AlbumObject getViewSource() {
        // The source is looked up once by the "viewSource" property path from the root and then
        // cached until setViewSource.
        if (viewSource == null) {
            AlbumObject root = getRoot();
            viewSource = root.getChild(getProperties().get("viewSource", ""));
            if (viewSource == null) {
            	lastException = new IllegalArgumentException("View source '" + 
            			getProperties().get("viewSource", "") + "' not found");
            	// An empty child list is installed so that later getChildren calls return at once
            	// instead of failing again on every access.
            	children = new ArrayList<>();
            	throw (IllegalArgumentException) lastException;
            }
        }
        return viewSource;
    }

    /**
     * Sets source album object to be used for generating children.
     * This invalidates the current children.
     *  
     * @param viewSource The view source
     */
    public void setViewSource(AlbumObject viewSource) {
        this.viewSource = viewSource;
        invalidate();
    }

    /**
     * Returns the last exception caught when processing this view.
     * 
     * @return The last caught exception
     */
    public Exception getLastException() {
        return lastException;
    }

    /**
     * Opens the explorer for this folder.
     */
    public void exploreView(MileNixExplorer explorer) {
        // One explorer window per view folder. Later calls bring the existing window forward
        // instead of opening a new one.
        if (viewExplorer == null) {
            viewExplorer = new JViewExplorer(explorer, this);
            viewExplorer.setVisible(true);
        } else {
            viewExplorer.setVisible(true);
            viewExplorer.toFront();
        }
    }

}
