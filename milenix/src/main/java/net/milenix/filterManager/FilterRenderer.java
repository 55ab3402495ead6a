package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import se.dradedex.milenix.ModifiesSize;

/**
 * Applies the active filters in list order in two stages and keeps caches of each stage's input so
 * single filters can be added or redone without a full re-render.
 */
public class FilterRenderer {

    FilterList filterList;
    BufferedImage bi;
    BufferedImage biOut;

    // The prescale cache saves the image,
    // after all the prescale filters have been rendered.
    // Example: We have a filter list consisting of three
    // prescale filters, PS1, PS2, and PS3, and a postscale
    // filter, Post. When a new filter PS4 is applied to the list,
    // it only operates on the output of the prescale filters,
    // i.e. it does not operate on the input image, but on a
    // stored image - the prescale cache.
    BufferedImage prescaleCache;
    // The postscale cache saves the image before
    // the postscale filters are applied, so that they
    // can be re-rendered from it.
    BufferedImage postscaleCache;
    
    /**
     * Checks if there are any filters in the filter list.
     * @return <code>true</code> if there is at least one filter in the list,
     * otherwise <code>false</code>.
     */
    public boolean hasFiltersInList() {
        // A null list counts as empty; undone filters above position still count here.
        return (filterList != null && filterList.getFilters().size() > 0);
    }
    
    // The image is sent through all prescale and postscale filters,
    // without scaling between them.
    public BufferedImage renderImage(BufferedImage bi) { 
        BufferedImage biOutClone = applyPrescaleFilters(bi);
        biOutClone = applyPostscaleFilters(biOutClone);
        return biOutClone;
    }
    
    protected boolean filterListHasPostscaleFilters() {
        // Only active filters below position count; a filter flagged as both prescale and
        // postscale counts only as prescale.
        for (int i = 0; i < filterList.getPosition(); i++) {
            MileNixImageFilter filter = filterList.getFilters().get(i);
            if (filter != null && filter.isPostscale() && !filter.isPrescale()) {
                return true;
            }
        }
        return false;
    }

    protected boolean filterListHasPrescaleFilters() {
        for (int i = 0; i < filterList.getPosition(); i++) {
            MileNixImageFilter filter = filterList.getFilters().get(i);
            if (filter != null && filter.isPrescale()) {
                return true;
            }
        }
        return false;
    }
    
    public BufferedImage applyPrescaleFilters(BufferedImage bi) {
        // With no prescale filters the cache is the input itself, not a copy.
        prescaleCache = bi;
        // If no prescale filters, return the unchanged image input.
        if (!filterListHasPrescaleFilters()) {
            return bi;
        }
        // Clone the BufferedImage, as it would otherwise only
        // be a copy of the pointer to it.
        BufferedImage biOutClone = cloneBufferedImage(bi);
        for (int i = 0; i < filterList.getPosition(); i++) {
            MileNixImageFilter filter = filterList.getFilters().get(i);
            if (filter != null && filter.isPrescale()) {
                biOutClone = filter.renderImage(biOutClone);
            }
        }
        // A separate copy, so later changes to the returned image cannot alter the cache.
        prescaleCache = cloneBufferedImage(biOutClone);
        return biOutClone;
    }
    
    // Applies all postscale filters that are not
    // also prescale filters.
    public BufferedImage applyPostscaleFilters(BufferedImage bi) {
        postscaleCache = bi;
        if (!filterListHasPostscaleFilters()) {
            return bi;
        }
        
        BufferedImage biOutClone = cloneBufferedImage(bi);
        // A copy separate from the image the filters draw on, so the cache keeps the pre-postscale
        // state.
        postscaleCache = cloneBufferedImage(biOutClone);
        for (int i = 0; i < filterList.getPosition(); i++) {
            MileNixImageFilter filter = filterList.getFilters().get(i);
            if (filter != null && filter.isPostscale() && !filter.isPrescale()) {
                biOutClone = filter.renderImage(biOutClone);
            }
        }
        return biOutClone;
    }
    
    public Dimension getPrescaleFilteredSize(Dimension dim) {
        for (int i = 0; i < filterList.getPosition(); i++) {
            MileNixImageFilter filter = filterList.getFilters().get(i);
            if (filter != null && filter.isPrescale() && filter instanceof ModifiesSize) {
                // Sizes pass through each size-changing filter in list order, each getting the
                // previous result.
                dim = ((ModifiesSize)filter).getModifiedSize(dim, null);
            }
        }
        return dim;
    }
    
    public Dimension getPostscaleFilteredSize(Dimension dim) {
        for (int i = 0; i < filterList.getPosition(); i++) {
            MileNixImageFilter filter = filterList.getFilters().get(i);
            if (filter != null && filter.isPostscale() && !filter.isPrescale() && filter instanceof ModifiesSize) {
                dim = ((ModifiesSize)filter).getModifiedSize(dim, null);
            }
        }
        return dim;
    }

    private static int count = 0;
    public BufferedImage cloneBufferedImage(BufferedImage img) {
        count++;
        return createBufferedImage(img, img.getWidth(), img.getHeight());
    }

    // Copies the image by drawing it onto a new image of the same size and type.
    private static BufferedImage createBufferedImage(BufferedImage img, int iw, int ih) {
        // Keeps the source type; an image of TYPE_CUSTOM is copied as TYPE_INT_ARGB instead.
        int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
        BufferedImage bi = new BufferedImage(iw, ih, type);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        
        // Flushing releases the source's cached resources, but the source stays usable.
        img.flush();
        
        return bi;
    }
    
    public FilterList getFilterList() {
        return filterList;
    }

    public void setFilterList(FilterList filterList) {
        this.filterList = filterList;
    }
}
