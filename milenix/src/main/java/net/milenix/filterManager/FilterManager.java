package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Keeps the original image in bi and the result in biOut, and uses the friend to scale between the
 * prescale and postscale stages.
 */
public class FilterManager extends FilterRenderer implements FilterManagerInterface {

    FilterManagerFriend friend;
    FilterManagerUI filterManagerUI;
    MileNixImageFilter newFilter;
    
    public FilterManager(FilterManagerFriend friend) {
        this.friend = friend;
        // With a null friend no UI is built, and the methods that use friend or filterManagerUI
        // will fail, so callers needing those must pass a friend.
        if (friend != null) {
            filterManagerUI = new FilterManagerUI(this);
        }
    }

    public BufferedImage setImage(BufferedImage bi, FilterList filterList) {
        if (filterList == null) {
            this.filterList = new FilterList();
            this.filterList.setVersionNumber(FilterList.VERSION_NUMBER);
        } else {
            this.filterList = filterList;
        }
        // Renders from a private copy so filters never draw into the caller's image.
        this.bi = cloneBufferedImage(bi);
        // Rendering with scaling also refills prescaleCache and postscaleCache, which undo, redo
        // and applyFilter start from.
        biOut = renderImage(this.bi, true);
        return biOut;
    }

    public void addFilter(MileNixImageFilter filter) {
        // End immediately if the filter is neither a prescale nor a postscale.
        if (!(filter.isPrescale() || filter.isPostscale())) {
            // Such a filter is not initialised and newFilter keeps its previous value.
            return;
        }
        newFilter = filter;
        newFilter.init();
        newFilter.setFilterManager(this);
        
        // If the filter is a prescale filter and the filter list already has
        // a postscale filter on it, we use the prescale cache as previewImage to render.
        // Else we use the current output image.
        BufferedImage filterInputImage;
        // A prescale preview drawn on biOut would already hold the scaling and the postscale
        // effects, so the unscaled prescale cache is used and the preview button is enabled.
        if (newFilter.isPrescale() && filterListHasPostscaleFilters()) {
            // Use prescale cache
            filterInputImage = prescaleCache;
            filterManagerUI.indicatePreview(true);
        } else {
            // Use current output image
            filterInputImage = biOut;
            filterManagerUI.indicatePreview(false);
        }
        
        filterManagerUI.loadFilterInfoPanel(newFilter);
        newFilter.setPreviewImage(filterInputImage);
    }
    
    public void setGUIImage(BufferedImage bi) {
        friend.setImage(bi);
    }
    
    @Override
    public BufferedImage renderImage(BufferedImage bi) {
        return renderImage(bi, false);
    }

    public BufferedImage renderImage(BufferedImage bi, boolean scaleImage) {
        BufferedImage biOutClone = applyPrescaleFilters(bi);
        if (scaleImage) {
            biOutClone = scaleImage(biOutClone);
        }
        biOutClone = applyPostscaleFilters(biOutClone);
        return biOutClone;
    }
    
    protected BufferedImage scaleImage(BufferedImage bi) {
        BufferedImage out = friend.scaleImage(bi);
        // The scaled image before any postscale filter; undo and redo of postscale filters restart
        // from it.
        postscaleCache = cloneBufferedImage(out);
        return out;
    }
    
    /**
     * Checks the filterList to see if there's any
     * filters to undo.
     * 
     * @return true or false
     */
    public boolean isUndoPossible() {
        return (filterList.getPosition() > 0);
    }
    
    public BufferedImage undo() {
        if (filterList.getPosition() > 0) {
            filterList.setPosition(filterList.getPosition()-1);
            // If the removed filter was a prescale filter,
            // all images must be re-rendered (both pre- and postscale),
            // starting over from the original image.
            // Otherwise, only the postscale images must be rendered.
            MileNixImageFilter undoneFilter = filterList.getFilters().get(filterList.getPosition());
            if (undoneFilter.isPrescale()) {
                // Start from original image.
                biOut = applyPrescaleFilters(bi);
                // Then scale.
                biOut = scaleImage(biOut);
                // Finally, apply the postscale filters.
                biOut = applyPostscaleFilters(biOut);
            } else if (undoneFilter.isPostscale() && !undoneFilter.isPrescale()) {
                // Start from postscale cache
                biOut = applyPostscaleFilters(postscaleCache);
            }
        }
        // else do nothing.
        return biOut;
    }
    
    public boolean isRedoPossible() {
        return (filterList.getFilters().size() > filterList.getPosition());
    }
    
    public BufferedImage redo() {
        // Redo is only possible while undone filters remain at or after position.
        if (filterList.getFilters().size() > filterList.getPosition()) {
            filterList.setPosition(filterList.getPosition()+1);
            // If the redone filter was a prescale filter, all images
            // need to be re-rendered. Otherwise, only the postscale images
            // must be re-rendered.
            MileNixImageFilter redoneFilter = filterList.getFilters().get(filterList.getPosition()-1);
            if (redoneFilter.isPrescale()) {
                // The prescale cache already holds the earlier prescale results, so only the
                // redone filter runs, and its output becomes the new cache.
                biOut = redoneFilter.renderImage(cloneBufferedImage(prescaleCache));
                prescaleCache = cloneBufferedImage(biOut);

                biOut = scaleImage(biOut);
                biOut = applyPostscaleFilters(biOut);
            } else if (redoneFilter.isPostscale() && !redoneFilter.isPrescale()) {
                biOut = redoneFilter.renderImage(cloneBufferedImage(biOut));
            }
        }
        // else do nothing
        return biOut;
    }
    
    protected BufferedImage renderPreview() {
        // This method should only be called when the
        // newFilter is valid (not null).
        //
        // The image returned from this method is used simply
        // to show a preview/zoom of the image.
        BufferedImage previewImage = cloneBufferedImage(bi);
        if (newFilter.isPrescale()) {
            previewImage = newFilter.renderImage(cloneBufferedImage(prescaleCache));
            previewImage = friend.scaleImage(previewImage);
            previewImage = applyPostscaleFilters(previewImage);
        } else if (newFilter.isPostscale() && !newFilter.isPrescale()) {
            previewImage = newFilter.renderImage(cloneBufferedImage(biOut));
        } else {
            previewImage = biOut;
        }
        return previewImage;        
    }
    
    public JPanel getFilterControls() {
        return newFilter.getControls();       
    }
    
    public JPanel getFilterManagerControls() {
        return filterManagerUI;
    }

    // Cursor details
    public void setCursor(Cursor cursor) {
        friend.getImageComponent().setCursor(cursor);
    }
    
    public Cursor getCursor() {
        return friend.getImageComponent().getCursor();
    }

    /**
     * The full size of the image that a new filter works on: the original after the earlier
     * prescale filters.
     */
    public Dimension getImageSize() {
        return new Dimension(prescaleCache.getWidth(), prescaleCache.getHeight());
    }

    // METHODS FOR GUI COMPONENTS LOCATED IN FILTERMANAGERUI
    
    protected void applyFilter() {
        // Clear the filter list after the current
        // position.
        if (filterList.getFilters().size() > filterList.getPosition()) {
            int listSize = filterList.getFilters().size();
            for (int i = filterList.getPosition(); i < listSize; i++) {
                // Removes at the fixed index position each time; e.g. size 5 and position 2
                // removes three times at index 2, leaving 2 filters.
                filterList.getFilters().remove(filterList.getPosition());
            }
        }
        
        // Add the new filter and position.
        filterList.getFilters().add(newFilter);
        filterList.setPosition(filterList.getPosition()+1);
        
        // Begin rendering with the new filter.
        // If prescale, render from the prescale cache and re-render the rest.
        // Else, render on the current output image.
        if (newFilter.isPrescale()) {
            // Same path as redo: only the new filter runs on the prescale cache, and the remaining
            // stages are re-rendered after it.
            biOut = newFilter.renderImage(cloneBufferedImage(prescaleCache));
            prescaleCache = cloneBufferedImage(biOut);
            biOut = scaleImage(biOut);
            biOut = applyPostscaleFilters(biOut);
        } else if (newFilter.isPostscale() && !newFilter.isPrescale()) {
            biOut = newFilter.renderImage(cloneBufferedImage(biOut));
        }
        
        // biOut is the output image, which need to be returned
        // to the friend.

        friend.filterMenuClosed(biOut, true);
    }

    public void cancel() {
        // biOut is unchanged.
        friend.filterMenuClosed(biOut, false);
    }
    
    public MileNixImageFilter getNewFilter() {
        return newFilter;
    }
    
}
