package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AlbumObjectFactory implements Serializable, PropertyChangeListener {
	
	AlbumBean engine;
	protected AlbumFileFilter filter;
	private boolean cacheThumbnails = true;
	private boolean includeExcluded = true;
	private boolean includeMissing = true;
	
	public AlbumObjectFactory(AlbumBean engine) {
		this.engine = engine;
		engine.addPropertyChangeListener("directory", this);
	}
	
	public AlbumObject createInstance(File file) {
		return new AlbumObjectImpl(file, null, this);
	}
	
	public AlbumObject createInstance(File file, AlbumObject parent) {
		return new AlbumObjectImpl(file, parent, this);
	}
	
	public AlbumObject createInstance(File file, FileNamerContext context) {
		return new AlbumObjectImpl(file, context.getFolder(), this);
	}

	public boolean isCacheThumbnails() {
		return cacheThumbnails;
	}

	public void setCacheThumbnails(boolean cacheThumbnails) {
		this.cacheThumbnails = cacheThumbnails;
	}

	public boolean isIncludeExcluded() {
		return includeExcluded;
	}

	public void setIncludeExcluded(boolean includeExcluded) {
		this.includeExcluded = includeExcluded;
	}

	
	public boolean isIncludeMissing() {
		return includeMissing;
	}

	public void setIncludeMissing(boolean includeMissing) {
		this.includeMissing = includeMissing;
	}



	

	public AlbumFileFilter getFilter() {
		if (filter == null) {
			filter = new AlbumFileFilter(engine);
		}
		return filter;
	}

	// The filter depends on the album directory, so it is rebuilt on next use
	public void propertyChange(PropertyChangeEvent evt) {
		filter = null;
	}

	Collection<? extends AlbumObject> createChildren(FileCollection fc, AlbumObjectImpl parent) {
		List<AlbumObject> children = new ArrayList<AlbumObject>();
		File[] files = fc.listFiles(getFilter(), isIncludeExcluded(), isIncludeMissing()); 
		for (File f : files) {
			AlbumObject ao = createInstance(f, parent);
			if (fc.isExcluded(f)) {
				ao.setIncluded(false);
			}
			children.add(ao);
		}
		return children;
	}
	

}
