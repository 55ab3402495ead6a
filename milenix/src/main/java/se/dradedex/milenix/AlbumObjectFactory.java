package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoNotifier;

public class AlbumObjectFactory implements Serializable, PropertyChangeListener {
	
	AlbumBean engine;
	protected AlbumFileFilter filter;
	private boolean cacheThumbnails = true;
	private boolean includeExcluded = true;
	private boolean includeMissing = true;
	private boolean ignoreOrdering;
	private boolean forAlbumMaking;
	/**
	 * Passes all objects; subclasses narrow it.
	 */
	private AlbumObjectFilter objectFilter = new AlbumObjectFilter() {
		public boolean test(AlbumObject ao) {
			return true;
		}
	};
	
	public AlbumObjectFactory(AlbumBean engine) {
		this(engine, true);
	}

	/**
	 * @param listening whether the file filter follows changes of the engine's directory; a
	 * short-lived factory does not listen, so that the engine does not keep it
	 */
	AlbumObjectFactory(AlbumBean engine, boolean listening) {
		this.engine = engine;
		if (listening) {
			engine.addPropertyChangeListener("directory", this);
		}
	}
	
	public AlbumObject createInstance(File file) {
		return createInstance(file, (AlbumObject) null);
	}
	
	public AlbumObject createInstance(File file, AlbumObject parent) {
		return FileAlbumObject.createInstance(file, parent, this);
	}
	
	public AlbumObject createInstance(File file, FileNamerContext context) {
		return createInstance(file, context.getFolder());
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



	

	/**
	 * While set, getChildren() lists children unordered (see IgnoreOrdering).
	 */
	public boolean isIgnoreOrdering() {
		return ignoreOrdering;
	}

	public void setIgnoreOrdering(boolean ignoreOrdering) {
		this.ignoreOrdering = ignoreOrdering;
	}

	/**
	 * Set on the factory of the album being made, as opposed to the one of the explorer.
	 */
	public boolean isForAlbumMaking() {
		return forAlbumMaking;
	}

	public void setForAlbumMaking(boolean forAlbumMaking) {
		this.forAlbumMaking = forAlbumMaking;
	}

	/**
	 * The files that folders list as children.
	 */
	public AlbumFileFilter getFileFilter() {
		if (filter == null) {
			filter = new AlbumFileFilter(engine);
		}
		return filter;
	}

	/**
	 * The album objects that folders keep as children.
	 */
	public AlbumObjectFilter getFilter() {
		return objectFilter;
	}

	/**
	 * Edits of the explorer's objects go to the undo handler; those of an album being made go
	 * nowhere.
	 */
	public UndoNotifier getUndoNotifier() {
		return forAlbumMaking ? UndoHandler.getDummyNotifier() : UndoHandler.getInstance();
	}

	// The filter depends on the album directory, so it is rebuilt on next use
	public void propertyChange(PropertyChangeEvent evt) {
		filter = null;
	}

	

}
