/*
 * Wraps one file or folder of an album on disk together with its per-object data: comment, title,
 * rating, flag, keywords, hidden state, ordering and thumbnails. Reads usually try XMP first when
 * the engine reads XMP, then the object's property file, then metadata embedded in the image.
 * Rename, move and delete keep the side data in step with the file: the property file, the cached
 * thumbnail under .milenix/thumbs, the comments map of the album folder, the attachments and the
 * album synchronizer. In this class getChildren(boolean) gives null and setChildren throws, so the
 * folder methods built on them only work in subclasses that override both. Icons are resolved
 * through a memory cache, then a disk thumbnail, then embedded thumbnails, and finally a
 * subsampled load of the image.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.apple.eio.FileManager;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.lang.GeoLocation;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;

import org.jdesktop.jdic.fileutil.FileUtil;
import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.io.LinkFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.Platform;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

/**
 * On deserialization, readObject rebuilds factory, orderer and thumbnailCache. The other transient
 * fields stay null until their lazy getters recreate them; parent is not restored by readObject.
 */
public class AlbumObjectImpl implements AlbumObject, Serializable {
    /**
     * Holds a single icon together with the bounds and crop flag it was made for. A request with
     * other bounds or another crop flag misses the cache.
     */
    private static class ThumbnailCache {
        ImageIcon icon;
        Dimension bounds;
        boolean cropToBounds;

        void update(ImageIcon icon, Dimension bounds, boolean cropToBounds) {
            this.icon = icon;
            this.bounds = bounds;
            this.cropToBounds = cropToBounds;
        }

        /**
         * The null test on icon comes first, so after clear() the stale bounds are never compared.
         * A null result tells the caller to build the icon again.
         */
        ImageIcon getIcon(Dimension bounds, boolean cropToBounds) {
            if (null != icon && this.bounds.equals(bounds) && this.cropToBounds == cropToBounds) {
                return icon;
            }
            return null;
        }

        /**
         * Only the icon is dropped. The old bounds and crop flag remain, but getIcon ignores them
         * while icon is null.
         */
        private void clear() {
            icon = null;
        }
    }

    public static final String COMMENTS_FILE_NAME = "comments.properties";
    public static final String META_FILE_NAME = "meta.properties";
    public static final String ALBUMFILES_FILE_NAME = "albumfiles.txt";
    public static final String MILENIX_FOLDER_NAME = ".milenix";
    /**
     * Size of the JPEG thumbnails written to the disk cache, and the target that the subsampling
     * factor is computed for.
     */
    public static final Dimension THUMBNAIL_DIMENSION = new Dimension(160, 160);
    public static final String THUMBNAILS_FOLDER = "thumbs";
    /**
     * The icons are loaded as class resources relative to MileNixObject's package.
     */
    private static ImageIcon folderIcon = new ImageIcon(MileNixObject.class
            .getResource("images/folder_closed.png"));
    private static ImageIcon faintFolderIcon = new ImageIcon(MileNixObject.class
            .getResource("images/folder_closed_faint.png"));
    private static ImageIcon brokenLinkIcon = new ImageIcon(MileNixObject.class
            .getResource("images/broken_link.png"));
    private static ImageIcon brokenImageIcon = new ImageIcon(MileNixObject.class
            .getResource("images/broken_image.png"));
    /**
     * The order of this array matters: getTransferData treats index 0 as the object itself and
     * index 1 as a one-element file list.
     */
    private static DataFlavor[] flavors = {
        albumObjectFlavor, DataFlavor.javaFileListFlavor};
    /**
     * Supplies the engine (settings and naming) and createInstance. Transient, and reset from
     * MileNixContext in readObject.
     */
    transient AlbumObjectFactory factory;
    protected transient AlbumObject parent;
    File file;
    /**
     * Cached by getCategory. setName resets it to null because a new extension can change the
     * category.
     */
    Category category;
    /**
     * The comment as last read or written; null means not read yet. While it is set, getComment
     * returns it without consulting XMP.
     */
    String comment;
    /**
     * Held in memory only: setIncluded fires an event but writes nothing to disk.
     */
    boolean included = true;
    boolean doCache = true;
    /**
     * Loaded lazily by getMetadata. The rotate methods clear it so that the new orientation is
     * read back.
     */
    AlbumObjectMetadata meta;
    /**
     * The soft references let the garbage collector drop the property and XMP objects under memory
     * pressure. getProperties and getXmpManager then rebuild them from disk, so every setter saves
     * right after putting a value.
     */
    transient SoftReference<AlbumObjectProperties> properties;
    transient SoftReference<XmpManager> xmpProperties;
    /**
     * Cached result of the representing-object lookup. A lookup that finds nothing leaves it null,
     * so that lookup runs again on the next call.
     */
    private AlbumObject representingAlbumObject;
    /**
     * Created when the first listener registers. firePropertyChange does nothing until then.
     */
    private WeakPropertyChangeSupport changeSupport;
    /**
     * Memory cache for the last icon built by getRepresentingIcon. It is cleared whenever the
     * orientation or the disk thumbnail changes.
     */
    private transient ThumbnailCache thumbnailCache = new ThumbnailCache();
    /**
     * Created by getVars on first use, and dropped by invalidateVars.
     */
    private transient Scope vars;
    /**
     * Orders the children of a folder and keeps its ordering settings.
     */
    protected transient AlbumObjectOrderer orderer;
    /**
     * When the object was added to its folder and when the photo was taken (ms); 0 while not
     * known.
     */
    protected long whenAdded;
    protected long cameraDate;
    /**
     * When the children were last read from disk (see markAsClean).
     */
    private transient long lastRefreshed;
    /**
     * Created lazily in the synchronized getAttachments.
     */
    private transient Attachments attachments;

    /**
     * The orderer is built with a reference to this object, which is why readObject has to build
     * it again after deserialization.
     */
    AlbumObjectImpl(File file, AlbumObject parent, AlbumObjectFactory factory) {
        this.file = file;
        this.parent = parent;
        this.factory = factory;
        this.orderer = new AlbumObjectOrderer(this);
    }

    /**
     * True for a non-null string with at least one non-whitespace character. For example "  "
     * gives false, so a blank folderIcon entry counts as missing.
     */
    private static boolean exists(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * The children by name, ignoring case; null for non-folders. Folder classes keep theirs; this
     * one is built anew from the unordered children on each call.
     */
    protected NameMap getNameMap() {
        // Uses the unordered children because the map does not depend on order. In this class
        // getChildren(false) gives null, so getChild and containsName find nothing on a plain
        // file.
        List<AlbumObject> children = getChildren(false);
        if (children == null) {
            return null;
        }
        NameMap nameMap = new NameMap();
        for (AlbumObject ao : children) {
            nameMap.put(ao.getKey(), ao);
        }
        return nameMap;
    }

    /**
     * Follows the folder's explicit folderIcon entry. The entry is resolved with getChild as a
     * path relative to ao, so "trip/a.jpg" goes through the subfolder trip. A non-folder target is
     * the result. A folder target is searched recursively with the same visited set. A missing or
     * blank entry, a missing child, or an IOException gives null, which lets the caller fall back
     * to scanning the folder.
     */
    private static AlbumObject doGetRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon, Set<AlbumObject> alreadyVisited) {
        try {
            Map props = AlbumBean.getFolderProperties(ao.getFile());
            String folderIcon = (String) props.get("folderIcon");
            if (!exists(folderIcon)) {
                return null;
            }
            AlbumObject child = ao.getChild(folderIcon);
            if (child == null) {
                return null;
            }
            if (!child.isFolder()) {
                return child;
            }
            return getRepresentingAlbumObject(child, useThumbForFolderIcon, alreadyVisited);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Folders search with the engine's useThumbForFolderIcon setting. Files look for a companion
     * thumb file from IO.thumbFile instead. A non-null result is cached in
     * representingAlbumObject.
     */
    public AlbumObject getRepresentingAlbumObject() {
        if (representingAlbumObject == null) {
            if (isFolder()) {
                representingAlbumObject = getRepresentingAlbumObject(this, factory.engine.isUseThumbForFolderIcon());
            } else {
                File thumbFile = IO.thumbFile(file);
                // The equality check stops a file from representing itself when IO.thumbFile
                // returns the same file.
                if (!file.equals(thumbFile) && thumbFile.exists()) {
                    representingAlbumObject = factory.createInstance(thumbFile);
                }
            }
        }
        return representingAlbumObject;
    }

    /**
     * The flag is passed on as useThumbForFolderIcon, so true allows the scan of the children.
     * This variant does not read or update representingAlbumObject, so it searches anew on every
     * call.
     */
    public AlbumObject getRepresentingAlbumObject(boolean force) {
        return getRepresentingAlbumObject(this, force);
    }

    /**
     * Each top-level search starts with an empty visited set. Only nested calls share one.
     */
    private static AlbumObject getRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon) {
        return getRepresentingAlbumObject(ao, useThumbForFolderIcon, new HashSet<AlbumObject>());
    }

    /**
     * Searches in three stages. First the explicit folderIcon entry. Then, if allowed, the first
     * included displayable non-folder child in getChildren order. Finally, depth-first, the first
     * subfolder that yields a result. The visited set ends the recursion when folder links lead
     * back to a folder already entered.
     */
    private static AlbumObject getRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon, Set<AlbumObject> alreadyVisited) {
        if (alreadyVisited.contains(ao)) {
            System.err.println("Circular folder link detected when entering " + ao.getFile());
            return null;
        } else {
            alreadyVisited.add(ao);
        }
        AlbumObject rep = doGetRepresentingAlbumObject(ao, useThumbForFolderIcon, alreadyVisited);
        // The scan only runs when no explicit icon was found and useThumbForFolderIcon is set.
        // Otherwise the explicit result, possibly null, is returned.
        if (rep == null && useThumbForFolderIcon) {
            try {
                // Any exception raised while reading or walking the children ends the search with
                // null instead of propagating.
                List<AlbumObject> children = ao.getChildren();
                for (AlbumObject child : children) {
                    // The folder's own images are all checked before any subfolder is entered. A
                    // folder holding a.jpg and a subfolder with b.jpg is therefore represented by
                    // a.jpg.
                    if (child.isIncluded() && !child.isFolder() && child.isDisplayableImage()) {
                        return child;
                    }
                }
                // This second pass only runs when no direct child image qualified. It returns the
                // first subfolder result, in child order.
                for (AlbumObject child : children) {
                    if (child.isFolder()) {
                        rep = getRepresentingAlbumObject(child, useThumbForFolderIcon, alreadyVisited);
                        if (rep != null) {
                            return rep;
                        }
                    }
                }
                return null;
            } catch (Exception ex) {
                return null;
            }
        }
        return rep;
    }

    public AlbumObject getParent() {
        return parent;
    }

    public File getFile() {
        return file;
    }

    /**
     * The old time is read before the change. The event fires only when the file system accepts
     * the new time.
     */
    public void setLastModified(long time) {
        long old = file.lastModified();
        if (file.setLastModified(time)) {
            firePropertyChange("lastModified", old, time);
        }
    }

    /**
     * Gives the latest of several times: the file itself, its property file, and for folders also
     * the meta and albumfiles control files. Missing files report 0, so they never raise the
     * result. For example, a folder modified at 100 whose meta file was written at 250 reports
     * 250.
     */
    public long getLastModified() {
        long last = file.lastModified();
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        last = Math.max(propFile.lastModified(), last);
        if (file.isDirectory()) {
            File metaFile = ControlFiles.meta(file);
            last = Math.max(metaFile.lastModified(), last);
            File albumFilesFile = ControlFiles.albumfiles(file);
            last = Math.max(albumFilesFile.lastModified(), last);
        }
        return last;
    }

    public Image loadImage() throws IOException {
        return loadImage(false, null);
    }

    public Image loadImage(boolean useFastLoading, Dimension imageDim) throws IOException {
        return loadImage(useFastLoading, imageDim, false);
    }

    /**
     * With oriented, the image is always turned by its orientation; otherwise only images wider
     * than tall are.
     */
    public Image loadImage(boolean useFastLoading, Dimension imageDim, boolean oriented) throws IOException {
        if (!isDisplayableImage()) {
            return null;
        }
        BufferedImage im;
        if (useFastLoading) {
            // The subsampling factor is derived from the file and imageDim. imageDim is only read
            // on this fast path.
            int scale = FileFilters.calculateSubsamplingByScale(file, imageDim);
            im = FileFilters.loadImage(file, scale);
        } else {
            im = FileFilters.loadImage(file);
        }
        getMetadata(); // assure metadata initialized
        if (oriented || im.getWidth() > im.getHeight()) {
            return RotationSupport.adjustOrientation(im, file);
        }
        return im;
    }

    public AlbumObjectFactory getFactory() {
        return factory;
    }

    /**
     * Turns the image a quarter left: the EXIF orientation of a JPEG is rewritten, other files
     * keep it in their properties (GenericRotationSupport). The memory thumbnail is dropped first
     * so that the next icon request redraws. meta is then cleared and reloaded to pick up the
     * written orientation.
     */
    public void rotateLeft() throws IOException {
        // The memory icon is dropped before the orientation changes, so no icon in the old
        // orientation is served afterwards.
        thumbnailCache.clear();
        Orientation o = getOrientation();
        GenericRotationSupport.setOrientation(o.next(), this);
        firePropertyChange("orientation", o.getValue(), o.next().getValue());
        meta = null;
        getMetadata();
    }

    /**
     * Mirror of rotateLeft: turns a quarter right by stepping to the previous orientation value,
     * then clears and reloads meta.
     */
    public void rotateRight() throws IOException {
        thumbnailCache.clear();
        Orientation o = getOrientation();
        GenericRotationSupport.setOrientation(o.previous(), this);
        firePropertyChange("orientation", o.getValue(), o.previous().getValue());
        meta = null;
        getMetadata();
    }

    /**
     * Removes this object from the parent's child list and saves the list through setChildren.
     * List removal uses equals, which compares names. Without a parent nothing happens. The parent
     * must be an AlbumObjectImpl.
     */
    private void deleteFromParent() throws IOException {
        AlbumObjectImpl pao = (AlbumObjectImpl) parent;
        if (pao != null) {
            List<AlbumObject> parentChildren = pao.getChildren();
            parentChildren.remove(this);
            pao.setChildren(parentChildren);
        }
    }

    /**
     * Clears the comment entry, sends the file to the trash, and then removes the side data:
     * property file, attachments, cached thumbnail, the synchronizer's copy and the parent's list
     * entry. For a link, the target file is left alone and only the link's side data is removed.
     */
    public void delete() throws IOException, PermissionException {
        if (parent != null && !isFolder()) {
            // An empty comment removes the file's entry from the folder's comments map. This has
            // to happen before the file is gone. Folders and the root skip this step.
            setClassicComment("");
        }
        if (!isLink()) {
            try {
                File thumbFile = IO.thumbFile(file);
                // On macOS the platform trash is used, and a refusal is turned into an IOException
                // so that the fallback below runs. Elsewhere the file goes to the recycle bin
                // through the desktop file utility.
                if (Platform.isMac()) {
                    if (!FileManager.moveToTrash(file)) {
                        throw new IOException("Unable to recycle");
                    }
                    if (thumbFile.exists()) {
                        thumbFile.delete();
                    }
                } else {
                    FileUtil fu = new FileUtil();
                    fu.recycle(file);
                    if (thumbFile.exists()) {
                        thumbFile.delete();
                    }
                }
            } catch (Throwable t) {
                if (isFolder()) {
                    List<AlbumObject> children = getChildren();
                    // An album folder that still lists children is refused with a
                    // PermissionException. Only an empty one is deleted directly.
                    if (children.size() > 0) {
                        throw new PermissionException(Msg.get("edit.folderNotEmptyError", getName()));
                    }
                    deleteFolderSafely(file);
                } else {
                    // Direct deletion of the file and its companion thumb file. The results are
                    // not checked.
                    file.delete();
                    IO.thumbFile(file).delete();
                }
            }
        }
        // This cleanup runs whether or not the object is a link, and whether the trash or the
        // direct deletion removed the file.
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        if (propFile.exists()) {
            propFile.delete();
        }
        getAttachments().delete();
        File cachedThumbnailFile = getCachedThumbnailFile(file);
        if (cachedThumbnailFile.exists()) {
            cachedThumbnailFile.delete();
        }
        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
        albumSynchronizer.delete(this);
        deleteFromParent();
    }

    /**
     * Removes the program's own control files (comments, meta, albumfiles), the whole .milenix
     * folder and the common system files .DS_Store and THUMBS.DB. folder.delete() then succeeds
     * only if nothing else remains, so user files keep the folder in place.
     */
    private boolean deleteFolderSafely(File folder) throws IOException {
        File f = new File(folder, COMMENTS_FILE_NAME);
        f.delete();
        f = new File(folder, META_FILE_NAME);
        f.delete();
        f = new File(folder, ALBUMFILES_FILE_NAME);
        f.delete();
        File milenixFolder = new File(folder, MILENIX_FOLDER_NAME);
        if (milenixFolder.exists()) {
            deleteDirRecursively(milenixFolder);
        }
        File dsStore = new File(folder, ".DS_Store");
        dsStore.delete();
        File thumbsDb = new File(folder, "THUMBS.DB");
        thumbsDb.delete();
        return folder.delete();
    }

    /**
     * Depth-first: the contents are deleted before the directory itself, since File.delete cannot
     * remove a non-empty directory.
     */
    private static void deleteDirRecursively(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                deleteDirRecursively(f);
            } else {
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Keeps the suggested name if it is free. Otherwise it tries base-1, base-2 and so on, with
     * the extension kept at the end. For example, with img.jpg and img-1.jpg taken the result is
     * img-2.jpg, and "New folder" becomes "New folder-1". On a non-folder containsName is false,
     * so the suggestion comes back unchanged.
     */
    public String getUniqueName(String suggestedName) {
        String base = IO.baseName(suggestedName);
        String ext = IO.extensionOf(suggestedName);
        if (ext.length() > 0) {
            ext = "." + ext;
        }
        String name = suggestedName;
        int i = 1;
        while (containsName(name)) {
            name = base + "-" + i + ext;
            i++;
        }
        return name;
    }

    public AlbumObject createFolder(String suggestedName) throws IOException {
        return createFolder(-1, suggestedName);
    }

    /**
     * An index of -1 appends the new folder.
     */
    public AlbumObject createFolder(int index, String suggestedName) throws IOException {
        // The unique name is chosen against the current children before the directory is created.
        File folderFile = new File(file, getUniqueName(suggestedName));
        folderFile.mkdir();
        AlbumObject ao = factory.createInstance(folderFile, this);
        List<AlbumObject> children = getChildren();
        // A folder rescanned since mkdir lists it already
        children.remove(ao);
        if (index == -1) {
            children.add(ao);
        } else {
            children.add(index, ao);
        }
        // setChildren saves the new order, placing the folder at the requested index.
        setChildren(children);
        return ao;
    }

    /**
     * Uses the empty page template under the program directory's system folder.
     */
    public AlbumObject createPage(String suggestedName) throws IOException {
        File progDir = Config.getConfig().progDir;
        return createPage(suggestedName, new File(progDir, "system/empty-page.htt"));
    }

    /**
     * Copies the template under a unique name and records the template's absolute path as
     * originalPath in the new object's properties. The page is then appended to the children,
     * after removing any entry a rescan may already have added.
     */
    public AlbumObject createPage(String suggestedName, File original) throws IOException {
        File pageFile = new File(file, getUniqueName(suggestedName));
        IO.copyFile(original, pageFile);
        AlbumObject ao = factory.createInstance(pageFile, this);
        AlbumObjectProperties props = ao.getProperties();
        props.put("originalPath", original.getAbsolutePath());
        props.save();
        List<AlbumObject> children = getChildren();
        children.remove(ao);
        children.add(ao);
        setChildren(children);
        return ao;
    }

    public String getName() {
        return file.getName();
    }

    public String getWebName() {
        return factory.engine.getTargetName(getName());
    }

    /**
     * Renames on disk and then moves every piece of side data. Returns false for a blank name, a
     * name already used by a sibling, or a failed renameTo; in those cases nothing has changed.
     */
    public boolean setName(String newName) {
        newName = newName.trim();
        if (newName.length() == 0) {
            return false;
        }
        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
        String oldName = file.getName();
        File renamedFile = new File(file.getParentFile(), newName);
        // files keep their original extension
        if (!isFolder() && !IO.extensionOf(newName).equalsIgnoreCase(IO.extensionOf(file))) {
            newName = IO.baseName(renamedFile) + "." + IO.extensionOf(file);
            renamedFile = new File(renamedFile.getParentFile(), newName);
        }
        // The rename is allowed at the root, when only the letter case changes (a.jpg to A.jpg),
        // or when the parent has no child with that name.
        if (getParent() == null || oldName.equalsIgnoreCase(newName)
                || !getParent().containsName(newName)) {
            if (isLink()) {
                // A link is renamed inside the folder holding the link, and still points to the
                // same target.
                renamedFile = new LinkFile(((LinkFile) file).getLink().getParentFile(),
                        renamedFile.getName(), file.getAbsoluteFile());
            }
            if (file.renameTo(renamedFile)) {
                if (parent != null) {
                    // Moves the comment entry from the old name to the new one in the comments
                    // map.
                    setComment(getComment(), renamedFile, file);
                } else {
                    // Renaming the root changes the album directory of the engine.
                    factory.engine.setDirectory(renamedFile.getAbsolutePath());
                }
                // The old side file names are computed from file, which still holds the old name.
                // That is why file is only reassigned further down.
                File propFile = AlbumObjectProperties.getPropertyFile(file);
                File renamedPropFile = AlbumObjectProperties.getPropertyFile(renamedFile);
                if (propFile.exists()) {
                    propFile.renameTo(renamedPropFile);
                }
                File thumbFile = getCachedThumbnailFile(file);
                File renamedThumbFile = getCachedThumbnailFile(renamedFile);
                if (thumbFile.exists()) {
                    thumbFile.renameTo(renamedThumbFile);
                }
                getAttachments().renameTo(renamedFile);
                // The synchronizer's old location has to be computed before file changes, and the
                // new one after.
                File fromTranslated = albumSynchronizer.translate(this);
                file = renamedFile;
                File toTranslated = albumSynchronizer.translate(this);
                albumSynchronizer.moveTo(this, fromTranslated, toTranslated);
                try {
                    if (parent != null) {
                        // Saving the children again lets the stored order pick up the new name. An
                        // IOException is ignored here, so the rename still reports success.
                        parent.setChildren(parent.getChildren());
                    }
                } catch (IOException ex) {
                }
                invalidate();
                category = null;
                firePropertyChange("name", oldName, newName);
                // A folder renamed to the engine's resource directory name is hidden at once.
                if (newName.equals(factory.engine.getResourceDirectory())) {
                    setHidden(true);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks the cached comment first. Folders read "descript" from their folder properties, and a
     * missing entry gives "" without caching. Files return the XMP description when XMP is read;
     * that value is not cached. Otherwise the engine reads the comment from the comments map and
     * the embedded metadata, and the result is cached.
     */
    public String getComment() {
        if (comment != null) {
            return comment;
        }
        if (isFolder()) {
            try {
                Map props = getFolderProperties();
                comment = (String) props.get("descript");
                return (comment != null) ? comment : "";
            } catch (IOException ex) {
                return "";
            }
        } else {
            if (factory.engine.isReadXmp()) {
                XmpManager mgr = getXmpManager();
                if (mgr != null) {
                    String comment = mgr.getDescription();
                    if (comment != null) {
                        return comment;
                    }
                }
            }
            getMetadata(); // guarantee initialized
            // The root has no parent, so the folder containing its file stands in as the album
            // folder.
            comment = factory.engine.readComment(file, (parent != null) ? parent.getFile() : file.getParentFile(),
                    meta.metadata);
            return comment;
        }
    }

    /**
     * Folders store the comment as "descript" in their meta file. Files store it under their name
     * in the comments map of the album folder. The cached field is updated in both cases.
     */
    private void setClassicComment(String newComment) throws IOException {
        if (isFolder()) {
            Map props = getFolderProperties();
            props.put("descript", newComment);
            setFolderProperties(props);
        } else {
            setComment(newComment, file, file);
        }
        comment = newComment;
    }
    
    /**
     * Writes only when the configuration enables XMP writing and getXmpManager gives a manager,
     * which requires a JPEG. Failures are printed and not thrown.
     */
    private void setXmpComment(String newComment) {
        if (Config.getConfig().isWriteXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    xmpProps.setDescription(newComment);
                    xmpProps.save();
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Compares against the cached field, not getComment. If the comment was never read, the write
     * always goes ahead. The new comment must not be null. The classic store, then XMP, then the
     * event.
     */
    public void setComment(String newComment) throws IOException {
        String oldComment = comment;
        if (newComment.equals(oldComment)) {
            return;
        }
        setClassicComment(newComment);
        setXmpComment(newComment);
        firePropertyChange("comment", oldComment, newComment);
    }

    /**
     * Tries three sources in turn: the XMP title when XMP is read, then the "title" property, then
     * the IPTC object name or headline chosen by the engine's title source. "" when none of them
     * has a value.
     */
    public String getTitle() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                String title = xmpProps.getTitle();
                if (title != null) {
                    return title;
                }
            }
        }
        AlbumObjectProperties aop = getProperties();
        String title = (String) aop.get("title");
        if (title == null) {
            AlbumObjectMetadata aoMeta = getMetadata();
            Metadata md = aoMeta.getMetadata();
            if (md != null && md.containsDirectory(IptcDirectory.class)) {
                IptcDirectory iptc = md.getDirectory(IptcDirectory.class);
                switch (factory.engine.getTitleSource()) {
                    case IPTCObjectName:
                        if (iptc.containsTag(IptcDirectory.TAG_OBJECT_NAME)) {
                            title = iptc.getString(IptcDirectory.TAG_OBJECT_NAME);
                        }
                        break;
                    case IPTCHeadline:
                        if (iptc.containsTag(IptcDirectory.TAG_HEADLINE)) {
                            title = iptc.getString(IptcDirectory.TAG_HEADLINE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return (title != null) ? title : "";
    }

    /**
     * Compares with getTitle, which may come from XMP or IPTC. The "title" property is always
     * written. XMP is written too when XMP writing is on. Returns the save result, or true when
     * nothing changed.
     */
    public boolean setTitle(String newTitle) {
        String oldTitle = getTitle();
        if (!newTitle.equals(oldTitle)) {
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setTitle(newTitle);
                        xmpProps.save();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
            AlbumObjectProperties aop = getProperties();
            aop.put("title", newTitle);
            return aop.save(false);
        }
        return true;
    }

    /**
     * XMP rating first, then the "rating" property, with 0 when neither has one.
     */
    public int getRating() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                Integer rating = xmpProps.getRating();
                if (rating != null) {
                    return rating;
                }
            }
        }
        AlbumObjectProperties aop = getProperties();
        Integer r = (Integer) aop.get("rating");
        if (r == null) {
            r = new Integer(0);
        }
        return r;
    }

    /**
     * Same pattern as setTitle. A rating equal to the current one writes nothing.
     */
    public void setRating(int rating) {
        int oldRating = getRating();
        if (rating != oldRating) {
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setRating(rating);
                        xmpProps.save();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
            AlbumObjectProperties aop = getProperties();
            aop.put("rating", rating);
            aop.save(false);
        }
    }

    /**
     * An XMPException while reading the XMP flag falls through to the "flag" property. A missing
     * property gives NoFlag.
     */
    public Flag getFlag() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    return xmpProps.getFlag();
                } catch (XMPException ex) {
                }
            }
        }
        AlbumObjectProperties aop = getProperties();
        Flag flag = (Flag) aop.get("flag");
        return flag != null ? flag : Flag.NoFlag;
    }

    public void setFlag(Flag flag) {
        Flag oldFlag = getFlag();
        if (flag != oldFlag) {
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setFlag(flag);
                        xmpProps.save();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
            AlbumObjectProperties aop = getProperties();
            // NoFlag is stored as an absent key, which getFlag reads back as NoFlag.
            if (flag == Flag.NoFlag) {
                aop.remove("flag");
            } else {
                aop.put("flag", flag);
            }
            aop.save(false);
        }
    }

    /**
     * Copies the classic comment, title and rating into the image's XMP packet; the flag and
     * keywords are not copied. Returns false when there is no XMP manager or nothing to copy.
     */
    public boolean copyFileMetadataToXmp() throws XMPException, IOException {
        boolean readXmp = factory.engine.isReadXmp();
        // XMP reading is switched off so that getComment reads the classic sources rather than XMP
        // itself. The finally block restores the setting on every exit, including the early return
        // and exceptions.
        factory.engine.setReadXmp(false);
        try {
            XmpManager xmpProps = getXmpManager();
            int modCount = 0;
            if (xmpProps == null) {
                return false;
            }
            // An empty comment is not copied, so it does not overwrite an existing XMP
            // description.
            if (getComment().length() > 0) {
                xmpProps.setDescription(getComment());
                modCount++;
            }
            AlbumObjectProperties aop = getProperties();
            String title = (String) aop.get("title");
            if (title != null) {
                xmpProps.setTitle(title);
                modCount++;
            }
            Integer rating = (Integer) aop.get("rating");
            if (rating != null) {
                xmpProps.setRating(rating);
                modCount++;
            }
            // Saves only when at least one field was set.
            if (modCount > 0) {
                xmpProps.save();
                return true;
            }
            return false;
        } finally {
            factory.engine.setReadXmp(readXmp);
        }
    }

    /**
     * The root is "", a child of the root is its bare name, and deeper objects add '/' and their
     * name to the parent's path. For example, a.jpg in folder trip gives "trip/a.jpg".
     */
    public String getPathFromRoot() {
        if (parent == null) {
            return "";
        } else if (parent.getParent() == null) {
            return getName();
        } else {
            return parent.getPathFromRoot() + '/' + getName();
        }
    }

    /**
     * Any failure while reading metadata is wrapped in a RuntimeException. That is why
     * getCameraDate and getGpsLocation catch RuntimeException.
     */
    public AlbumObjectMetadata getMetadata() {
        if (meta == null) {
            try {
                meta = new AlbumObjectMetadata(file);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return meta;
    }

    /**
     * If the soft reference was cleared, the properties are built again from disk and a new
     * reference is kept.
     */
    public AlbumObjectProperties getProperties() {
        AlbumObjectProperties aop = (properties != null ? properties.get() : null);
        if (aop == null) {
            aop = new AlbumObjectProperties(this);
            properties = new SoftReference<AlbumObjectProperties>(aop);
        }
        return aop;
    }

    /**
     * Only non-folder files ending in .jpg or .jpeg get a manager. A failed construction gives
     * null and is not cached, so the next call tries again.
     */
    public XmpManager getXmpManager() {
        XmpManager xmpProps = (xmpProperties != null ? xmpProperties.get() : null);
        if (xmpProps == null && !isFolder() && isJPEGImage()) {
            try {
                xmpProps = new XmpManager(this);
                xmpProperties = new SoftReference<XmpManager>(xmpProps);
            } catch (Exception ex) {
                return null;
            }
        }
        return xmpProps;
    }

    /**
     * Case-insensitive, so IMG.JPG and photo.Jpeg both count.
     */
    private boolean isJPEGImage() {
        String name = getFile().getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    /**
     * True for an existing file that FileFilters does not map to a type icon. A missing file is
     * never displayable.
     */
    public boolean isDisplayableImage() {
        return file.exists() && !FileFilters.hasIcon(file);
    }

    /**
     * Decided by the runtime type of file, so a link stays a link even when its target is missing.
     */
    public boolean isLink() {
        return (file instanceof LinkFile);
    }

    /**
     * Asks the file system on every call, so a missing file counts as not a folder.
     */
    public boolean isFolder() {
        return file.isDirectory();
    }

    /**
     * The checks run in order: folder, then displayable image, then file type. The file type named
     * "Web page template" becomes webPage, and anything else is other. The result is cached until
     * setName resets it.
     */
    public Category getCategory() {
        if (category == null) {
            if (isFolder()) {
                category = Category.folder;
            } else if (isDisplayableImage()) {
                category = Category.image;
            } else {
                category = Category.other;
                FileFilters.FileType ft = FileFilters.getFileType(file);
                if (ft != null && "Web page template".equals(ft.name)) {
                    category = Category.webPage;
                }
            }
        }
        return category;
    }

    public boolean isIncluded() {
        return included;
    }

    /**
     * The value is only kept in memory. Listeners hear "included".
     */
    public void setIncluded(boolean included) {
        boolean oldIncluded = this.included;
        this.included = included;
        firePropertyChange("included", oldIncluded, included);
    }

    /**
     * A missing property counts as not hidden.
     */
    public boolean isHidden() {
        AlbumObjectProperties aop = getProperties();
        Boolean hidden = (Boolean) aop.get("hidden");
        return (hidden != null ? hidden : false);
    }

    /**
     * The new value is saved to the property file before listeners hear "hidden".
     */
    public void setHidden(boolean hidden) {
        boolean oldHidden = isHidden();
        AlbumObjectProperties aop = getProperties();
        aop.put("hidden", hidden);
        aop.save(false);
        firePropertyChange("hidden", oldHidden, hidden);
    }

    /**
     * Walks up from this object and compares by identity, so an object is within itself.
     */
    public boolean isWithin(AlbumObject parent) {
        for (AlbumObject ao = this; ao != null; ao = ao.getParent()) {
            if (ao == parent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ordered unless the factory is set to ignore ordering.
     */
    public List<AlbumObject> getChildren() {
        return getChildren(!factory.isIgnoreOrdering());
    }

    /**
     * The children of one category, e.g. the subfolders; empty for non-folders.
     */
    public List<AlbumObject> getChildren(Category category) {
        // Filters the ordered children, keeping their order. For non-folders it gives an empty
        // list instead of null.
        List<AlbumObject> children = getChildren();
        List<AlbumObject> list = new ArrayList<AlbumObject>();
        if (children != null) {
            for (AlbumObject ao : children) {
                if (ao.getCategory() == category) {
                    list.add(ao);
                }
            }
        }
        return list;
    }

    /**
     * Folder classes override this; other objects have no children and give null.
     */
    public List<AlbumObject> getChildren(boolean ordered) {
        return null;
    }

    /**
     * The path is lowercased and split at the first slash, and each segment is looked up in the
     * current folder's name map. For example, "Trip/A.jpg" looks up "trip" here and then "a.jpg"
     * inside it. Any segment that is not found, or a non-folder on the way, gives null.
     */
    public AlbumObject getChild(String path) {
        path = path.toLowerCase();
        int slashIndex = path.indexOf('/');
        if (slashIndex >= 0) {
            AlbumObject child = getChild(path.substring(0, slashIndex));
            if (child != null) {
                return child.getChild(path.substring(slashIndex + 1));
            } else {
                return null;
            }
        }
        NameMap nm = getNameMap();
        return (nm != null ? nm.get(path) : null);
    }

    /**
     * Like getChild(path); with selfForEmpty an empty path gives this object, so that a path
     * from getPathFromRoot() finds the root too.
     */
    public AlbumObject getChild(String path, boolean selfForEmpty) {
        if (selfForEmpty && path.length() == 0) {
            return this;
        }
        return getChild(path);
    }

    /**
     * Folder classes override this.
     */
    public void setChildren(List<AlbumObject> children) throws IOException {
        throw new UnsupportedOperationException("Not a folder");
    }

    /**
     * Uses the same name map as getChild, so it is always false for non-folders.
     */
    public boolean containsName(String name) {
        NameMap nm = getNameMap();
        return nm != null && nm.containsKey(name);
    }

    public void moveTo(AlbumObject newParent) throws IOException {
        moveTo(newParent, -1);
    }

    /**
     * Only acts on a link whose target is missing, and only when the new target exists. The link
     * keeps its location and name but points at newTarget. The parent's list is saved again so
     * that the change is written. A parent is required.
     */
    public boolean repairLink(File newTarget) throws IOException {
        if (isLink() && !file.exists() && newTarget.exists()) {
            file = new LinkFile(((LinkFile) file).getLink().getParentFile(), file.getName(), newTarget);
            invalidate();
            parent.setChildren(parent.getChildren());
            return true;
        }
        return false;
    }

    public void moveTo(AlbumObject newParent, int position) throws IOException {
        moveTo(newParent, getName(), position);
    }

    /**
     * As moveTo(newParent, position), giving the object a new name in its new folder.
     */
    public void moveTo(AlbumObject newParent, String newName, int position) throws IOException {
        // Every check comes before any change on disk: the target must be a folder and must not
        // already hold the name. A clash throws an IOException.
        if (!newParent.isFolder()) {
            throw new IllegalArgumentException("Argument must be a folder");
        }
        if (newParent.containsName(newName)) {
            throw new IOException(Msg.get("edit.objectAlreadyExists", newName));
        }
        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
        // The synchronizer's old location is computed while file and parent are still the old
        // ones.
        File fromTranslated = albumSynchronizer.translate(this);
        File newFile;
        // A link is recreated in the new folder pointing at the same target, and nothing is
        // renamed on disk. A regular file is renamed, and its companion thumb file follows without
        // checking the result.
        if (isLink()) {
            newFile = new LinkFile(newParent.getFile(), newName, file.getAbsoluteFile());
        } else {
            newFile = new File(newParent.getFile(), newName);
            if (!file.renameTo(newFile)) {
                throw new IOException(Msg.get("edit.moveError", file, newFile));
            }
            IO.thumbFile(file).renameTo(IO.thumbFile(newFile));
        }
        if (parent != null) {
            // Moves the comment entry from the old folder's comments map to the new one. Objects
            // without a parent skip this.
            setComment(getComment(), newFile, file);
        }
        // The property file and the cached thumbnail are moved into the new folder's .milenix
        // area, creating it first since the new folder may not have one.
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        File renamedPropFile = AlbumObjectProperties.getPropertyFile(newFile);
        if (propFile.exists()) {
            // There may be no .milenix folder here, so create one
            renamedPropFile.getParentFile().mkdir();
            propFile.renameTo(renamedPropFile);
        }
        File thumbFile = getCachedThumbnailFile(file);
        File renamedThumbFile = getCachedThumbnailFile(newFile);
        if (thumbFile.exists()) {
            // There may be no .milenix folder here, so create one
            renamedThumbFile.getParentFile().mkdirs();
            thumbFile.renameTo(renamedThumbFile);
        }
        getAttachments().renameTo(newFile);
        invalidate();
        // deleteFromParent reads the old parent field, so it must run before parent is reassigned.
        deleteFromParent();
        file = newFile;
        parent = newParent;
        // -1 appends; any other position is passed to List.add. setChildren saves the new order in
        // the new folder.
        List<AlbumObject> l = newParent.getChildren();
        if (position != -1) {
            l.add(position, this);
        } else {
            l.add(this);
        }
        newParent.setChildren(l);
        File toTranslated = albumSynchronizer.translate(this);
        albumSynchronizer.moveTo(this, fromTranslated, toTranslated);
    }

    /**
     * Adds a link in this folder for each external file, named after the file. A name clash
     * throws, but finally still saves the links already added. For example, if the second of three
     * files clashes, the first is kept.
     */
    public void add(List<File> files) throws IOException {
        List<AlbumObject> children = getChildren();
        try {
            for (File f : files) {
                if (containsName(f.getName())) {
                    throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
                }
                AlbumObject ao = factory.createInstance(new LinkFile(file, f.getName(), f), this);
                children.add(ao);
            }
        } finally {
            setChildren(children);
        }
    }

    public void add(Set<AlbumObject> objects) throws IOException {
        // An index equal to the size takes the appending branch of add(int, Set).
        add(getChildren().size(), objects);
    }

    /**
     * Appends one object to this folder's children.
     */
    public void add(AlbumObject child) throws IOException {
        add(Collections.singleton(child));
    }

    public void add(int index, AlbumObject child) throws IOException {
        add(index, Collections.singleton(child));
    }

    /**
     * Inserts the objects at index, moving them if they are already children. Each object's parent
     * is set to this folder first. finally saves the list even when an exception occurs.
     */
    public void add(int index, Set<AlbumObject> objects) throws IOException {
        List<AlbumObject> children = getChildren();
        try {
            for (AlbumObject ao : objects) {
                ((AlbumObjectImpl) ao).parent = this;
            }
            // When the objects already appear before index, removing them shifts the insertion
            // point left. For example, [a,b,c,d] with {a} at index 3: a is removed, the index
            // becomes 2, and the result is [b,c,a,d], so a lands before d as requested.
            if (index < children.size()) {
                int indexAfterRemoval = index;
                Iterator<AlbumObject> it = children.iterator();
                // moved objects in front of the insertion point shift it left
                for (int i = 0; i < index && it.hasNext(); i++) {
                    AlbumObject ao = it.next();
                    if (objects.contains(ao)) {
                        it.remove();
                        indexAfterRemoval--;
                    }
                }
                children.removeAll(objects);
                children.addAll(indexAfterRemoval, objects);
            } else {
                // At or past the end, the objects are removed wherever they are and appended in
                // the set's iteration order.
                children.removeAll(objects);
                children.addAll(objects);
            }
        } finally {
            setChildren(children);
        }
    }

    public Ordering getOrdering() {
        return orderer.getOrdering();
    }

    /**
     * Listeners hear "ordering" after each of the ordering setters.
     */
    public void setOrdering(Ordering ordering) throws IOException {
        // The old ordering is read before the orderer changes it, so listeners get a real old
        // value.
        Ordering old = getOrdering();
        orderer.setOrdering(ordering);
        firePropertyChange("ordering", old, ordering);
    }

    public Ordering getFolderOrdering() {
        return orderer.getFolderOrdering();
    }

    public void setFolderOrdering(Ordering folderOrdering) throws IOException {
        orderer.setFolderOrdering(folderOrdering);
        // The old value is passed as null, which does not compare equal to the new one.
        firePropertyChange("ordering", null, getOrdering());
    }

    public boolean isFoldersFirst() {
        return orderer.isFoldersFirst();
    }

    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        orderer.setFoldersFirst(foldersFirst);
        firePropertyChange("ordering", null, getOrdering());
    }

    public boolean isReverseOrdering() {
        return orderer.isReverseOrdering();
    }

    public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        orderer.setReverseOrdering(reverseOrdering);
        firePropertyChange("ordering", null, getOrdering());
    }

    public boolean isReverseFolderOrdering() {
        return orderer.isReverseFolderOrdering();
    }

    public void setReverseFolderOrdering(boolean reverseFolderOrdering)
            throws IOException {
        orderer.setReverseFolderOrdering(reverseFolderOrdering);
        firePropertyChange("ordering", null, getOrdering());
    }

    /**
     * Setting it to 0 makes getLastRefreshed report that the children were never read, until
     * markAsClean runs again.
     */
    public void invalidate() {
        lastRefreshed = 0;
    }

    /**
     * Cuts the image to the aspect ratio of dDim. Too-wide images lose equal strips on both sides.
     * Too-tall images keep the upper part, starting one sixth of the excess down. For example,
     * 400x300 cropped for 160x160 gives the 300x300 area starting at x 50. 300x400 gives 300x300
     * starting at y (400-300)/6 = 16. Images already at that ratio are returned unchanged.
     */
    private static BufferedImage cropToShape(BufferedImage bi, Dimension dDim) {
        Dimension sDim = new Dimension(bi.getWidth(), bi.getHeight());
        double sAspekt = (double) sDim.width / (double) sDim.height;
        double dAspekt = (double) dDim.width / (double) dDim.height;
        if (sAspekt > dAspekt) {
            // crop width	 
            int newWidth = (int) (dAspekt * (double) sDim.height);
            return bi.getSubimage((sDim.width - newWidth) / 2, 0, newWidth, sDim.height);
        } else if (sAspekt < dAspekt) {
            // crop height
            int newHeight = (int) ((double) sDim.width / dAspekt);
            return bi.getSubimage(0, (sDim.height - newHeight) / 6, sDim.width, newHeight);
        } else {
            return bi;
        }
    }

    public javax.swing.ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException {
        // The variant without the crop flag never crops.
        return getRepresentingIcon(bounds, false, enlarge);
    }

    /**
     * Builds the icon for display in this order. First the memory cache. For non-image objects, an
     * icon derived from the representing object or from the file type. For images: a disk
     * thumbnail, the EXIF thumbnail, the image reader's thumbnail, a subsampled load of the image,
     * and finally the broken image icon. Each stage's exceptions are swallowed so the next stage
     * is tried.
     */
    public javax.swing.ImageIcon getRepresentingIcon(Dimension bounds, boolean cropToBounds, boolean enlarge) throws IOException {
        ImageIcon rep = thumbnailCache.getIcon(bounds, cropToBounds);
        if (rep != null) {
            return rep;
        }
        // Icons for non-image objects are not stored in the memory cache, so they are built again
        // on every call.
        if (!isDisplayableImage()) {
            ImageIcon repIcon = null;
            if (getRepresentingAlbumObject() != null) {
                // The representing object's icon is requested without cropping, whatever
                // cropToBounds says.
                repIcon = representingAlbumObject.getRepresentingIcon(bounds, enlarge);
                if (isFolder() && !representingAlbumObject.isFolder()
                        && repIcon != null) {
                    Image ri = repIcon.getImage();
                    // The engine turns the icon image into a BufferedImage so that the faint
                    // folder can be drawn on top of it.
                    ri = factory.engine.createBufferedImage(ri);
                    Graphics2D g = (Graphics2D) ri.getGraphics();
                    Image fi = faintFolderIcon.getImage();
                    // Centres the faint folder icon. For example, a 160x120 thumbnail and a 32x32
                    // folder icon put it at (64, 44).
                    g.drawImage(fi, (ri.getWidth(null) - fi.getWidth(null)) / 2,
                            (ri.getHeight(null) - fi.getHeight(null)) / 2, null);
                    g.dispose();
                    repIcon = new ImageIcon(ri);
                }
            } else if (!file.exists()) {
                repIcon = brokenLinkIcon;
            } else if (isFolder()) {
                repIcon = folderIcon;
            } else {
                repIcon = new ImageIcon(FileFilters.getIconFor(file, factory.engine).toURL());
            }
            if (isHidden()) {
                // A hidden object's icon is redrawn at 30% opacity on a transparent ABGR image.
                BufferedImage im = new BufferedImage(repIcon.getIconWidth(), repIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                Graphics2D g = im.createGraphics();
                AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
                g.setComposite(composite);
                g.drawImage(repIcon.getImage(), 0, 0, null);
                repIcon = new ImageIcon(im);
            }
            return repIcon;
        }

        try {
            File thumbnailFile = getCachedThumbnailFile(file);
            if (thumbnailFile.exists()) {
                // A disk thumbnail older than the image is regenerated before loading, so edits to
                // the image show up.
                if (thumbnailFile.lastModified() < file.lastModified()) {
                    updateRepresentingIcon();
                }
                BufferedImage bi = FileFilters.loadImage(thumbnailFile);
                if (cropToBounds) {
                    bi = cropToShape(bi, bounds);
                }
                ImageIcon ii = new ImageIcon(bi);
                // The cached thumbnail is scaled to the bounds first and then turned by the file's
                // orientation.
                ii = RotationSupport.adjustOrientation(scaleToFit(ii, bounds, enlarge), file);
                thumbnailCache.update(ii, bounds, cropToBounds);
                return ii;
            }
        } catch (Exception ex) {
        }
        try {
            getMetadata();
            if (meta.metadata != null
                    && meta.metadata.containsDirectory(ExifThumbnailDirectory.class)) {
                ExifThumbnailDirectory dir = meta.metadata
                        .getDirectory(ExifThumbnailDirectory.class);
                // The JPEG bytes embedded in the EXIF data are decoded by ImageIcon.
                byte[] rawImage = dir.getThumbnailData();
                ImageIcon ii = new ImageIcon(rawImage);
                if (cropToBounds) {
                    // ensureBuffered is needed because the image of an ImageIcon need not be a
                    // BufferedImage, and cropToShape uses getSubimage.
                    BufferedImage bi = ensureBuffered(ii);
                    bi = cropToShape(bi, bounds);
                    ii = new ImageIcon(bi);
                }
                ii = RotationSupport.adjustOrientation(scaleToFit(ii, bounds, enlarge), file);
                thumbnailCache.update(ii, bounds, cropToBounds);
                return ii;
            }
        } catch (Exception ex) {
        }
        try {
            // Only the first reader registered for the file's extension is tried.
            Iterator it = ImageIO.getImageReadersBySuffix(IO
                    .extensionOf(file));
            if (it.hasNext()) {
                ImageReader ir = (ImageReader) it.next();
                ImageInputStream iis = null;
                try {
                    iis = ImageIO.createImageInputStream(file);
                    ir.setInput(iis);
                    int minIndex = ir.getMinIndex();
                    // The reader's first image index is used both as the image index and as the
                    // thumbnail index.
                    if (ir.hasThumbnails(minIndex)) {
                        BufferedImage bi = ir.readThumbnail(minIndex, minIndex);
                        if (bi != null) {
                            if (cropToBounds) {
                                bi = cropToShape(bi, bounds);
                            }
                            ImageIcon ii = RotationSupport.adjustOrientation(scaleToFit(new ImageIcon(bi), bounds, enlarge), file);
                            thumbnailCache.update(ii, bounds, cropToBounds);
                            return ii;
                        }
                    }
                } finally {
                    // The stream is closed and the reader disposed on every path, including when
                    // the thumbnail read fails.
                    if (iis != null) {
                        iis.close();
                    }
                    ir.dispose();
                }
            }
        } catch (Exception ex) {
        }
        try {
            // The full image is decoded with subsampling aimed at 160x160. It is also written to
            // the disk cache without firing an event, so the next request can use the disk
            // thumbnail.
            int scale = FileFilters.calculateSubsamplingByScale(file, THUMBNAIL_DIMENSION);
            BufferedImage bi = FileFilters.loadImage(file, scale);
            try {
                setRepresentingIcon(bi, false);
            } catch (Exception e) {
            }
            if (cropToBounds) {
                bi = cropToShape(bi, bounds);
            }
            // The unscaled icon is built first, so a failure while scaling still returns an icon,
            // just one that is not cached.
            ImageIcon ii = new ImageIcon(bi);
            try {
                ii = RotationSupport.adjustOrientation(scaleToFit(new ImageIcon(bi), bounds, enlarge), file);
                thumbnailCache.update(ii, bounds, cropToBounds);
            } catch (Exception e) {
            }
            return ii;
        } catch (Exception e) {
        }
        // Reached only when every stage failed.
        return scaleToFit(brokenImageIcon, bounds, enlarge);
    }

    /**
     * Follows the representing object if there is one. Otherwise a folder gives null and any other
     * object gives its own file, image or not.
     */
    public File getRepresentingIconFile() {
        if (getRepresentingAlbumObject() != null) {
            return representingAlbumObject.getRepresentingIconFile();
        } else if (isFolder()) {
            return null;
        } else {
            return file;
        }
    }

    /**
     * Stores the choice as the folderIcon entry of this folder's meta file, or removes the entry
     * for null, and updates the cache. An IOException is printed and not thrown.
     */
    public void setRepresentingAlbumObject(AlbumObject rep) {
        try {
            AlbumObject oldRep = getRepresentingAlbumObject();
            Map props = getFolderProperties();
            if (rep == null) {
                props.remove("folderIcon");
                representingAlbumObject = null;
            } else {
                // The path is made relative to this folder so that doGetRepresentingAlbumObject
                // can resolve it with getChild from here.
                String path = IO.relativePath(rep.getPathFromRoot(), getPathFromRoot());
                props.put("folderIcon", path);
                representingAlbumObject = rep;
            }
            setFolderProperties(props);
            firePropertyChange("representingAlbumObject", oldRep, representingAlbumObject);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Searches with the children scan enabled. The representing object's path is split at its last
     * slash into folder and name. The result is that folder, joined with the engine's thumbnail
     * directory, then the thumbnail prefix plus the web name of the image. null when no
     * representing image is found.
     */
    public String getThumbnailPath() {
        AlbumObject rep = getRepresentingAlbumObject(this, true);
        if (rep != null) {
            String pathFromRoot = rep.getPathFromRoot();
            int slashIndex = pathFromRoot.lastIndexOf('/');
            String path = "";
            String name;
            // An object directly under the root has no slash in its path, so its thumbnail path
            // starts at the thumbnail directory.
            if (slashIndex == -1) {
                name = pathFromRoot;
            } else {
                path = pathFromRoot.substring(0, slashIndex);
                name = pathFromRoot.substring(slashIndex + 1);
            }
            path = IO.combinePaths(path, factory.engine.getThumbnailDirectory());
            path = IO.combinePaths(path, factory.engine.getThumbnailPrefix()
                    + factory.engine.getTargetName(name));
            return path;
        }
        return null;
    }

    /**
     * Returns the icon unchanged when it already fits and enlarging is off. Otherwise both sides
     * are divided by the larger of the two ratios, which keeps the aspect ratio. For example,
     * 400x300 into 160x160 gives ratios 2.5 and 1.875, so 160x120. With enlarge, 80x60 gives
     * ratios 0.5 and 0.375, so also 160x120. Sizes are truncated by the int cast.
     */
    public static ImageIcon scaleToFit(ImageIcon ii, Dimension boundingBox,
            boolean enlarge) {
        int width = ii.getIconWidth();
        int height = ii.getIconHeight();
        if (!enlarge && width <= boundingBox.width
                && height <= boundingBox.height) {
            return ii;
        }
        double widthScale = (double) width / (double) boundingBox.width;
        double heightScale = (double) height / (double) boundingBox.height;
        double maxScale = Math.max(widthScale, heightScale);
        int newWidth = (int) ((double) width / maxScale);
        int newHeight = (int) ((double) height / maxScale);
        BufferedImage scaled = ensureBuffered(ii.getImage(), width, height);
        scaled = GraphicsUtilities.getFasterScaledInstance(scaled, newWidth,
                newHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
        return new ImageIcon(scaled);
    }

    private static BufferedImage ensureBuffered(ImageIcon ii) {
        return ensureBuffered(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
    }

    /**
     * A BufferedImage is returned as it is. Any other image is drawn into a new ABGR image of the
     * given size.
     */
    private static BufferedImage ensureBuffered(Image img, int iw, int ih) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }

    public String toString() {
        return getName();
    }

    /**
     * Equality and the hash code go by name only, and child-list removal, the visited set and the
     * name map lookups all rely on that.
     */
    public boolean equals(Object o) {
        if (!(o instanceof AlbumObject)) {
            return false;
        }
        AlbumObjectImpl otherAO = (AlbumObjectImpl) o;
        return getName().equals(otherAO.getName());
    }

    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * Null listeners are ignored. The support object is created on first registration, under the
     * object's lock.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Nothing to do when no listener was ever registered.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * A no-op until a listener has been registered.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
    }

    /**
     * Keeps the comments map of the album folder in step, keyed by file name. The entry under the
     * old name is removed. If the map file stays the same, the new name is set, or removed for an
     * empty comment, in one write. Otherwise the old map is written without the entry and the
     * entry goes into the new folder's map. For example, moving a.jpg from trip to home moves its
     * comment from trip's map to home's. IOExceptions are printed.
     */
    static void setComment(String comment, File file, File oldFile) {
        boolean done = false;
        try {
            File oldMapFile = ControlFiles.comments(getAlbumParentFile(oldFile));
            File newMapFile = ControlFiles.comments(getAlbumParentFile(file));
            // When the old map does not exist, there is nothing to remove, and only the new map is
            // written.
            if (oldMapFile.exists()) {
                Map map = IO.readMapFile(oldMapFile);
                if (oldFile != null) {
                    map.remove(oldFile.getName());
                }
                if (newMapFile.equals(oldMapFile)) {
                    if (comment.length() > 0) {
                        map.put(file.getName(), comment);
                    } else {
                        map.remove(file.getName());
                    }
                    done = true;
                }
                IO.writeMapFile(map, oldMapFile);
                if (done) {
                    return;
                }
            }
            Map map = new HashMap();
            if (newMapFile.exists()) {
                map = IO.readMapFile(newMapFile);
            }
            if (comment.length() > 0) {
                map.put(file.getName(), comment);
            } else {
                map.remove(file.getName());
            }
            IO.writeMapFile(map, newMapFile);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Read through the engine's folder-properties reader and written to the folder's meta control
     * file, so both sides handle the same file.
     */
    Map getFolderProperties() throws IOException {
        return AlbumBean.getFolderProperties(file);
    }

    void setFolderProperties(Map properties) throws IOException {
        IO.writeMapFile(properties, ControlFiles.meta(file));
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A copy is returned so that callers cannot change the shared static array.
        return flavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor element : flavors) {
            if (flavor.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 0 gives the object itself, index 1 a one-element File array; any other flavor throws.
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        if (flavor.equals(flavors[0])) {
            return this;
        } else if (flavor.equals(flavors[1])) {
            return new File[]{file};
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * When the factory caches thumbnails, the image is turned by the file's orientation, with the
     * values 6 and 8 exchanged and others kept. If reading the orientation fails, the image is
     * left as it is. It is then scaled to fit 160x160 and saved as JPEG under .milenix/thumbs. The
     * memory icon is cleared so the next request loads the new file. With changed, listeners hear
     * "imageUpdated" even when caching is off.
     */
    public void setRepresentingIcon(BufferedImage thumbnail, boolean changed)
			throws IOException {
		if (factory.isCacheThumbnails()) {
			try {
				int existingOrientation = RotationSupport.getOrientation(file);
				if (existingOrientation == 6) {
				    existingOrientation = 8;
				} else if (existingOrientation == 8) {
				    existingOrientation = 6;
				}
				thumbnail = RotationSupport.adjustOrientation(thumbnail, existingOrientation);
			} catch (IOException ex) {
			}
            AlbumImage ai = new AlbumImage(thumbnail, factory.engine);
            ai = ai.scaleToFit(THUMBNAIL_DIMENSION);
			File thumbnailFile = getCachedThumbnailFile(file);
			// Creates .milenix/thumbs on first use.
			thumbnailFile.getParentFile().mkdirs();
			ai.saveJPEG(thumbnailFile);
			thumbnailCache.clear();
		}
		if (changed) {
			firePropertyChange("imageUpdated", null, null);
		}
	}

    /**
     * A stored filter list is replayed: prescale filters, a fast scale to fit 600x600, then
     * postscale filters. The result is written to the disk cache and imageUpdated is fired.
     * Folders and other files show the icon of their representing object, which is looked up anew.
     */
    public void updateRepresentingIcon() throws IOException {
        // Non-image objects have no thumbnail to render. The cached representing object and the
        // memory icon are dropped, so both are looked up again on the next request.
        if (!isDisplayableImage()) {
            setRep(null);
            thumbnailCache.clear();
            firePropertyChange("imageUpdated", null, null);
            return;
        }
        int scale = FileFilters.calculateSubsamplingByScale(file, THUMBNAIL_DIMENSION);
        BufferedImage im = FileFilters.loadImage(file, scale);
        // Only wider-than-tall images are turned here, the same rule that loadImage applies
        // without oriented.
        if (im.getWidth() > im.getHeight()) {
            im = RotationSupport.adjustOrientation(im, file);
        }
        FilterRenderer filterRenderer = new FilterRenderer();
        AlbumObjectProperties props = getProperties(); // To get filter list
        FilterList fl = (FilterList) props.get("filterList");
        // Without a filter list the subsampled image goes straight to setRepresentingIcon, which
        // does the scaling.
        if (fl != null) {
            filterRenderer.setFilterList(fl);
            im = filterRenderer.applyPrescaleFilters(im);
            im = factory.engine.scaleToFit(im, new Dimension(600,600), "ScaleFast");
            im = filterRenderer.applyPostscaleFilters(im);
        }
        setRepresentingIcon(im, true);
    }

    /**
     * The thumbs folder inside the .milenix folder of the album folder.
     */
    static File getThumbnailsFolder(File f) {
        return new File(getMileNixFolder(f), THUMBNAILS_FOLDER);
    }

    /**
     * <album folder>/.milenix/thumbs/<target name>. For a link, this is the folder holding the
     * link, not the target's folder.
     */
    private File getCachedThumbnailFile(File f) {
        return new File(getThumbnailsFolder(f), factory.engine.getTargetName(f.getName()));
    }

    /**
     * For a link, the folder holding the link rather than the target's folder, so side data stays
     * with the album.
     */
    static File getAlbumParentFile(File f) {
        return f instanceof LinkFile ? ((LinkFile) f).getLink().getParentFile() : f.getParentFile();
    }

    static File getMileNixFolder(File f) {
        return new File(getAlbumParentFile(f), MILENIX_FOLDER_NAME);
    }

    /**
     * Same result as getMileNixFolder.
     */
    static File getMilenixFolder(File f) {
        return getMileNixFolder(f);
    }

    /**
     * After the default fields are read, the transient helpers are rebuilt: the factory from the
     * MileNixContext singleton, a new orderer and an empty thumbnail cache.
     */
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        System.out.println("Read object called");
        ois.defaultReadObject();
        factory = MileNixContext.getInstance().getAlbumObjectfactory();
        orderer = new AlbumObjectOrderer(this);
        thumbnailCache = new ThumbnailCache();
    }

    /**
     * The root gives null unless vars was set. Otherwise a scope is created under the engine's
     * global variables and recorded in the engine's file-variable map under this file. The engine
     * then registers the variables with an output folder made from its interpreted output
     * directory and the parent's path from the root. An IOException becomes a RuntimeException.
     */
    public Scope getVars() {
        if (vars == null && getParent() != null) {
            vars = new Scope(factory.engine.globalVariables).name("Album Object");
            factory.engine.fileVariables.put(file, vars);
            try {
                factory.engine.registerVariables(this, new File(factory.engine.getInterpretedOutputDirectory(), getParent().getPathFromRoot()), true);
            } catch (IOException ex) {
                throw new RuntimeException("Cannot register variables for " + getName(), ex);
            }
        }
        return vars;
    }

    public void setVars(Scope vars) {
        this.vars = vars;
    }

    /**
     * The name is the key used in the name map.
     */
    public String getKey() {
        return getName();
    }

    public TreeCollection getDescendants() {
        return new TreeCollection(this);
    }

    /**
     * The options are collected into an EnumSet, so none gives an empty set and repeated options
     * collapse.
     */
    public TreeCollection getDescendants(IncludeOption... options) {
        EnumSet<IncludeOption> opts = EnumSet.noneOf(IncludeOption.class);
        Collections.addAll(opts, options);
        return new TreeCollection(this, opts);
    }

    public AlbumBean getEngine() {
        return factory.engine;
    }

    /**
     * Follows the parent links up to the object that has no parent.
     */
    public AlbumObject getRoot() {
        AlbumObject ao = this;
        while (ao.getParent() != null) {
            ao = ao.getParent();
        }
        return ao;
    }

    public boolean isView() {
        return this instanceof ViewAlbumObject;
    }

    /**
     * The view this object belongs to, itself if it is one; null outside views.
     */
    public AlbumObject getViewRoot() {
        for (AlbumObject ao = this; ao != null; ao = ao.getParent()) {
            if (ao.isView()) {
                return ao;
            }
        }
        return null;
    }

    /**
     * Looks at the parent's chain only, so a view is under a view only if one of its ancestors is
     * a view.
     */
    public boolean isUnderView() {
        return parent != null && parent.getViewRoot() != null;
    }

    /**
     * Only link objects can be internal links.
     */
    public boolean isInternalLink() {
        return false;
    }

    /**
     * "" for the ancestor itself, "a/b.jpg" for an object two levels below it. An object that is
     * not under the ancestor gives its path from the root.
     */
    public String getPathFrom(AlbumObject ancestor) {
        if (this == ancestor || parent == null) {
            return "";
        } else if (parent == ancestor) {
            return getName();
        } else {
            String parentPath = parent.getPathFrom(ancestor);
            return parentPath.length() == 0 ? getName() : parentPath + '/' + getName();
        }
    }

    public Path getPath() {
        return file.toPath();
    }

    public void fireModelChanged() {
        firePropertyChange("modelChanged", null, null);
    }

    /**
     * Uses the stored date if there is one, otherwise the time the file was created.
     */
    public long getWhenAdded() {
        // Uses 0 to mean "not known yet". The "whenAdded" property is used if present, otherwise
        // the creation date. The result is cached but not saved.
        if (whenAdded == 0) {
            Long stored = (Long) getProperties().get("whenAdded");
            whenAdded = stored != null ? stored : getCreationDate();
        }
        return whenAdded;
    }

    /**
     * Updates the field, saves the property and notifies listeners with the old value.
     */
    public void setWhenAdded(long whenAdded) {
        long old = this.whenAdded;
        this.whenAdded = whenAdded;
        AlbumObjectProperties aop = getProperties();
        aop.put("whenAdded", whenAdded);
        aop.save(false);
        firePropertyChange("whenAdded", old, whenAdded);
    }

    /**
     * Read from the EXIF data once; 0 for folders and files without a camera date.
     */
    public long getCameraDate() {
        // A RuntimeException from reading metadata leaves the value at 0, so the read is tried
        // again on the next call.
        if (cameraDate == 0 && !isFolder()) {
            try {
                cameraDate = getMetadata().getCameraDate();
            } catch (RuntimeException ex) {
            }
        }
        return cameraDate;
    }

    /**
     * The file's creation time where the file system keeps one, otherwise its last modified time.
     */
    public long getCreationDate() {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException ex) {
            // A missing file reports 0 here.
            return file.lastModified();
        }
    }

    /**
     * As for the title: the XMP keywords when XMP is read, otherwise the "tags" property; "" if
     * none.
     */
    public String getKeywords() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    String keywords = xmpProps.getKeywords();
                    if (keywords != null) {
                        return keywords;
                    }
                } catch (XMPException ex) {
                }
            }
        }
        String keywords = (String) getProperties().get(AlbumObjectProperties.TAGS);
        return keywords != null ? keywords : "";
    }

    /**
     * The comma separated keywords, trimmed, without blank ones.
     */
    public Set<String> getKeywordSet() {
        // A LinkedHashSet keeps the order of first appearance and drops duplicates. For example, "
        // a, b,,a " gives [a, b].
        Set<String> set = new LinkedHashSet<String>();
        for (String keyword : getKeywords().split(",")) {
            if (keyword.trim().length() > 0) {
                set.add(keyword.trim());
            }
        }
        return set;
    }

    /**
     * Same pattern as setTitle: XMP is written when enabled and the property always; listeners
     * hear "keywords". An unchanged string writes nothing.
     */
    public void setKeywords(String keywords) {
        String oldKeywords = getKeywords();
        if (!keywords.equals(oldKeywords)) {
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setKeywords(keywords);
                        xmpProps.save();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
            AlbumObjectProperties aop = getProperties();
            aop.put(AlbumObjectProperties.TAGS, keywords);
            aop.save(false);
            firePropertyChange("keywords", oldKeywords, keywords);
        }
    }

    /**
     * The keywords joined as the comma separated string.
     */
    public void setKeywords(Set<String> keywords) {
        // An empty set gives "", which clears the keywords.
        setKeywords(String.join(",", keywords));
    }

    public FileFilters.BasicImageInfo getImageInfo() throws IOException {
        return FileFilters.getBasicImageInfo(file);
    }

    /**
     * The stored pixel size of the image, before any orientation is applied.
     */
    public Dimension getSize() throws IOException {
        FileFilters.BasicImageInfo ii = getImageInfo();
        return new Dimension(ii.width, ii.height);
    }

    /**
     * With oriented, width and height are swapped for images turned a quarter.
     */
    public Dimension getSize(boolean oriented) throws IOException {
        // For example, a 4000x3000 image with orientation left gives 3000x4000 when oriented is
        // true.
        Dimension dim = getSize();
        Orientation o = getOrientation();
        if (oriented && (o == Orientation.left || o == Orientation.right)) {
            return new Dimension(dim.height, dim.width);
        }
        return dim;
    }

    public Orientation getOrientation() {
        return GenericRotationSupport.getOrientation(this);
    }

    /**
     * "latitude,longitude" from the GPS data of the image, or null.
     */
    public String getGpsLocation() {
        // A zero location counts as no location. A RuntimeException while reading metadata also
        // gives null.
        try {
            Metadata md = getMetadata().getMetadata();
            if (md != null && md.containsDirectory(GpsDirectory.class)) {
                GeoLocation loc = md.getDirectory(GpsDirectory.class).getGeoLocation();
                if (loc != null && !loc.isZero()) {
                    return XmpManager.toGpsLocation(loc.getLatitude(), loc.getLongitude());
                }
            }
        } catch (RuntimeException ex) {
        }
        return null;
    }

    /**
     * The image that shows this object: the file itself, an attached image, or the image of the
     * representing object; null if there is none.
     */
    public File getRepresentingImageFile() {
        // Checks the object itself, then an attached image, then the representing object. The rep
        // != this test keeps the lookup from calling itself.
        if (isDisplayableImage()) {
            return file;
        }
        if (getAttachments().isPresent(Attachments.Type.IMAGE)) {
            return getAttachments().get(Attachments.Type.IMAGE);
        }
        AlbumObject rep = getRepresentingAlbumObject();
        return rep != null && rep != this ? rep.getRepresentingImageFile() : null;
    }

    public boolean hasDisplayableImage() {
        return getRepresentingImageFile() != null;
    }

    /**
     * When the stored properties of this object last changed.
     */
    public long getMetaLastModified() {
        return AlbumObjectProperties.getPropertyFile(file).lastModified();
    }

    /**
     * Synchronized so that concurrent callers share one Attachments instance.
     */
    public synchronized Attachments getAttachments() {
        if (attachments == null) {
            attachments = new Attachments(this);
        }
        return attachments;
    }

    /**
     * A missing property counts as false.
     */
    public boolean isUseOriginal() {
        Boolean useOriginal = (Boolean) getProperties().get("useOriginal");
        return useOriginal != null && useOriginal;
    }

    public boolean isIncludeOriginal() {
        Boolean includeOriginal = (Boolean) getProperties().get(AlbumObjectProperties.INCLUDE_ORIGINAL);
        return includeOriginal != null && includeOriginal;
    }

    public ImageRenderer getRenderer() {
        return new ImageRenderer(this);
    }

    /**
     * The entry of this object in its folder's info cache, null without one.
     */
    protected DiskCache.Entry getInfoEntry() {
        // Only objects whose parent is an AbstractFolderAlbumObject have an entry.
        return parent instanceof AbstractFolderAlbumObject ? ((AbstractFolderAlbumObject) parent).getInfoEntry(this) : null;
    }

    protected long getLastRefreshed() {
        return lastRefreshed;
    }

    /**
     * Notes that the children have just been read from disk.
     */
    protected void markAsClean() {
        lastRefreshed = System.currentTimeMillis();
    }

    /**
     * The representing object, looked up once and then kept until setRep; the context stops the
     * search from going round in circles of folder links.
     */
    protected AlbumObjectImpl getRepObject(VisitorContext ctx) {
        // A context that has already visited this object gives null, which ends the walk.
        if (!ctx.visit(this)) {
            return null;
        }
        return (AlbumObjectImpl) getRepresentingAlbumObject();
    }

    /**
     * Sets the kept representing object; null makes the next request look it up again.
     */
    protected void setRep(AlbumObjectImpl rep) {
        representingAlbumObject = rep;
    }

    /**
     * True when this object is the one chosen to represent its own folder.
     */
    public boolean isClosestRepObject() {
        // Asking may trigger the parent's lookup of its representing object. The comparison uses
        // equals, which goes by name.
        return parent != null && equals(parent.getRepresentingAlbumObject());
    }

    /**
     * Drops the template variables, so that they are registered anew when next asked for.
     */
    public void invalidateVars() {
        vars = null;
    }
}
