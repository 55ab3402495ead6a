/*
 * Stores per-folder property maps inside the view root's properties, under "folderImages", keyed
 * by each folder's path from the view root. getProperties creates the outer and inner maps on
 * demand, and saveProperties removes entries for folders no longer in the tree before saving. Both
 * synchronize on the root's property object, so creation and pruning never interleave.
 */
package net.milenix.views;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.TreeCollection;
import se.dradedex.milenix.ViewAlbumObject;

/**
 * Utility class for getting information stored in the root node of the view
 * to handle properties for the ViewAlbumObject objects in the view.
 * 
 */
public class ViewSupport {

    private final AlbumObject viewFolder;
    private final AlbumObject viewRoot;

    public ViewSupport(AlbumObject viewFolder) {
        this.viewFolder = viewFolder;
        this.viewRoot = viewFolder.getViewRoot();
        // Every key is a path relative to the view root, so a folder outside a view is rejected at
        // construction.
        if (viewRoot == null) {
            throw new IllegalArgumentException("Argument is not part of a View");
        }
    }
    
    public AlbumObject getViewRoot() {
        return viewRoot;
    }
    
    private String keyOf(AlbumObject ao) {
        return ao.getPathFrom(viewRoot);
    }
    
    public Map<String, Object> getProperties() {
        synchronized (viewRoot.getProperties()) {
            Map<String, Object> folderImages = (Map<String, Object>) viewRoot.getProperties()
                    .computeIfAbsent("folderImages", k -> new HashMap<>());
            // Returns the stored inner map itself, so changes made by the caller are persisted by
            // the next saveProperties.
            return (Map<String, Object>) folderImages.computeIfAbsent(keyOf(viewFolder), k -> new HashMap<>());
        }
    }
    
    /**
     * Save the properties, and do housekeeping for keys
     */
    public void saveProperties() {
        // While the root view object is still building, neither pruning nor saving takes place.
        if (viewRoot instanceof ViewAlbumObject && ((ViewAlbumObject) viewRoot).isBuilding()) {
            return;
        }
        synchronized (viewRoot.getProperties()) {
            Map<String, Object> folderImages = (Map<String, Object>) viewRoot.getProperties().get("folderImages");
            if (folderImages != null) {
                Set<String> usedKeys = TreeCollection.of(viewRoot)
                        .filter(ao -> ao.isFolder()).stream().map(ao -> keyOf(ao)).collect(Collectors.toSet());

                // Example: if the folder at path "a/b" is no longer in the tree, its "a/b" entry
                // is dropped and the entries of remaining folders are kept.
                folderImages.keySet().removeIf(key -> !usedKeys.contains(key));
            }
            viewRoot.getProperties().save();
        }
    }
}
