package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.util.FileFilters;
import se.dradedex.util.Orientation;
import se.dradedex.util.Scope;

/**
 * Interface representing an album object, such as an image file or a folder.
 */
public interface AlbumObject extends Transferable {
	
	/**
	 * The orderings of a folder's objects; the names are the values stored under
	 * {@link #ORDERING_KEY} and {@link #FOLDER_ORDERING_KEY}.
	 */
	public enum Ordering {
		milenix, custom, name, simpleName, date, cameraDate, addedDate, creationDate,
		rating, title, comment, category, extension, foldersFirst;

		public Comparator<AlbumObject> getComparator(boolean reverse) {
			return AlbumObjectOrderer.getComparator(this, reverse);
		}

		public Comparator<AlbumObject> getComparator() {
			return getComparator(false);
		}

		@Override
		public String toString() {
			return Msg.get("ordering." + name());
		}
	}
	
	/**
	 * Ordering property key (String)
	 * @see #ORDER_MILENIX
	 * @see #ORDER_CUSTOM
	 * @see #ORDER_BY_DATE 
	 * @see #ORDER_BY_CAMERA_DATE
	 * @see #ORDER_BY_RATING
	 * @see #ORDER_BY_NAME
	 */
	public static String ORDERING_KEY = "ordering";
	/**
     * Reverse ordering property key (Boolean)
     */
	public static String REVERSE_ORDERING_KEY = "reverseOrdering";
	/**
	 * Include folders in ordering property key (Boolean)
	 */
	public static String FOLDERS_FIRST_KEY = "foldersFirst";
	/**
	 * Folder ordering property key (String)
	 * @see #ORDER_MILENIX
	 * @see #ORDER_CUSTOM
	 * @see #ORDER_BY_NAME
	 */
	public static String FOLDER_ORDERING_KEY = "folderOrdering";
    /**
     * Reverse folder ordering property key (Boolean)
     */
	public static String REVERSE_FOLDER_ORDERING_KEY = "reverseFolderOrdering";
	/**
	 * Order by the ordering set in MileNix ordering property value
	 */
	public static String ORDER_MILENIX = "milenix";
	/**
	 * Custom order property value
	 */
	public static String ORDER_CUSTOM = "custom";
	/**
	 * Order by last modified date property value
	 */
	public static String ORDER_BY_DATE = "date";
	/**
	 * Order by photo camera date property value
	 */
	public static String ORDER_BY_CAMERA_DATE = "cameraDate";
	/**
	 * Order by rating property value
	 */
	public static String ORDER_BY_RATING = "rating";
	public static String ORDER_BY_NAME = "name";
	/**
	 * Flavor representing a drag&drop of MileNixObjects 
	 */
	public static DataFlavor albumObjectFlavor = new DataFlavor(MileNixObject.class, "MileNix object");
	
	/**
	 * Get the parent folder for this album object. The 
	 * top level folder has null parent. 
	 * @return this album object's parent
	 */
	public AlbumObject getParent();

	/**
	 * Get the underlying file representation of this album object
	 * @return the file, or null if there isn't one
	 */
	public File getFile();
	
	/**
	 * Get the last modified timestamp (in ms) as returned by
	 * File#lastModified if there is an underlying file associated
	 * with this object, or -1 if there is none.
	 * @return the last modified timestamp or -1
	 */
	public long getLastModified();

	/**
	 * Set the last modified timestamp (in ms) of the underlying file.
	 */
	public void setLastModified(long time);
	
	public Image loadImage(boolean thumbnail, Dimension dim) throws IOException;
	public Image loadImage() throws IOException;
	public Image loadImage(boolean thumbnail, Dimension dim, boolean oriented) throws IOException;
	
	public AlbumObjectFactory getFactory();
	public String getName();
	public String getWebName();
	public boolean setName(String newName);
	public String getComment();
	public void setComment(String comment) throws IOException;
	public String getTitle();
	public boolean setTitle(String title);
	public int getRating();
	public void setRating(int rating);
	public Flag getFlag();
	
	public void setFlag(Flag flag);
	
	
	public AlbumObjectMetadata getMetadata();
	
	public AlbumObjectProperties getProperties();
	
	public XmpManager getXmpManager();
	
	public void rotateLeft() throws IOException;
	public void rotateRight() throws IOException;
	
	
	
	/**
	 * Delete this album object. This will physically delete the
	 * file or folder and all its contents. Use with care.
	 * @throws IOException if the delete failed
	 */
	public void delete() throws IOException, PermissionException;
	public AlbumObject createFolder(String name) throws IOException;
	public AlbumObject createPage(String name) throws IOException;
	public AlbumObject createPage(String title, File page) throws IOException;
	public boolean isDisplayableImage();
	
	public boolean isLink();
	
	public boolean isFolder();
	
	public Category getCategory();
	
	public boolean isIncluded();
	
	public void setIncluded(boolean enabled);
	
	public boolean isHidden();
	
	public boolean isWithin(AlbumObject possibleParent);
	
	public void setHidden(boolean hidden);
	
	/**
	 * Get the children of this album object. If this
	 * is not a folder, an empty list will be returned.
	 */
	public List<AlbumObject> getChildren();
	
	public AlbumObject getChild(String name);
	public void setChildren(List<AlbumObject> l) throws IOException;
	public boolean containsName(String fileName);
	public void moveTo(AlbumObject target) throws IOException;
	public void moveTo(AlbumObject target, int index) throws IOException;
	public boolean repairLink(File newTarget) throws IOException;
	public void add(List<File> newFiles) throws IOException;
	public void add(int index, Set<AlbumObject> albumObjects) throws IOException;
	public void add(Set<AlbumObject> albumObjects) throws IOException;
	public void add(AlbumObject albumObject) throws IOException;
	public void add(int index, AlbumObject albumObject) throws IOException;
	
	public Ordering getOrdering();
	public void setOrdering(Ordering mode) throws IOException;
	public Ordering getFolderOrdering();
	public void setFolderOrdering(Ordering mode) throws IOException;
	public boolean isFoldersFirst();
	public void setFoldersFirst(boolean value) throws IOException;
	public boolean isReverseOrdering();
	public void setReverseOrdering(boolean enabled) throws IOException;
	public boolean isReverseFolderOrdering();	
	public void setReverseFolderOrdering(boolean enabled) throws IOException;

	
	public void setRepresentingIcon(BufferedImage image, boolean manual) throws IOException;
	public AlbumObject getRepresentingAlbumObject();
	public AlbumObject getRepresentingAlbumObject(boolean considerOnlyIncluded);
	public void setRepresentingAlbumObject(AlbumObject representingAlbumObject);
	public void updateRepresentingIcon() throws IOException;
	public void invalidate();
	public ImageIcon getRepresentingIcon(Dimension dim, boolean shadow) throws IOException;
	public ImageIcon getRepresentingIcon(Dimension dim, boolean shadow, boolean noThumbGeneration) throws IOException;
	public File getRepresentingIconFile();
	public String getThumbnailPath();
	public void addPropertyChangeListener(PropertyChangeListener pcl);
	public String getPathFromRoot();
	public void removePropertyChangeListener(PropertyChangeListener listener);

	 
	public void addPropertyChangeListener(String property, PropertyChangeListener pcl);
	
	public Scope getVars();
	public void setVars(Scope vars);
	
	/**
	 * The name under which the parent knows this object.
	 */
	public String getKey();
	/**
	 * The children, ordered by the folder's ordering when ordered is true.
	 */
	public List<AlbumObject> getChildren(boolean ordered);
	/**
	 * All objects under this one, depth first; excluded objects and hidden folders are left out.
	 */
	public TreeCollection getDescendants();
	public TreeCollection getDescendants(IncludeOption... options);
	public AlbumObject createFolder(int index, String name) throws IOException;
	/**
	 * A name like the suggested one that no child of this folder has yet.
	 */
	public String getUniqueName(String suggestedName);
	public void moveTo(AlbumObject target, String newName, int index) throws IOException;
	/**
	 * When the object was added to its folder (ms), or 0 if not known.
	 */
	public long getWhenAdded();
	public void setWhenAdded(long whenAdded);
	/**
	 * When the photo was taken (ms) according to its metadata, or 0 if not known.
	 */
	public long getCameraDate();
	public long getCreationDate();
	/**
	 * Keywords as a comma separated string.
	 */
	public String getKeywords();
	public Set<String> getKeywordSet();
	public void setKeywords(String keywords);
	public void setKeywords(Set<String> keywords);
	public FileFilters.BasicImageInfo getImageInfo() throws IOException;
	public Dimension getSize() throws IOException;
	public Dimension getSize(boolean oriented) throws IOException;
	public Orientation getOrientation();
	public String getGpsLocation();
	public AlbumBean getEngine();
	public AlbumObject getRoot();
	public AlbumObject getViewRoot();
	public boolean isView();
	public boolean isUnderView();
	public boolean isInternalLink();
	public boolean hasDisplayableImage();
	public File getRepresentingImageFile();
	/**
	 * Path from an ancestor to this object, with '/' separators.
	 */
	public String getPathFrom(AlbumObject ancestor);
	public Path getPath();
	public long getMetaLastModified();
	public void fireModelChanged();
	public Attachments getAttachments();
	public boolean isUseOriginal();
	public boolean isIncludeOriginal();
	public ImageRenderer getRenderer();
	
}
