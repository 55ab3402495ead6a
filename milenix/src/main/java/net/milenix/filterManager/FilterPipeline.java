package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.function.Predicate;
import java.util.logging.Level;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.ModifiesSize;
import se.dradedex.util.Stopwatch;

/**
 * This class encapsulates all actions related to using a set of image filters.
 * The class serves two purposes:<br /><br />
 * 
 * <ul>
 * <li> Abstract away how and in what order image filters are
 *   called to process the image, in what circumstances and how it is modified
 *   (IOW the details of the image filter library API).
 * <li> Provide meta information about the filters involved.
 * </ul>
 */
public class FilterPipeline {
	private FilterList filterList;
	
	/**
	 * Create FilterPipeline from FilterList
	 */
	public FilterPipeline(FilterList filterList) {
		this.filterList = filterList;
	}
	
	/**
	 * Create FilterPipeline from AlbumObject.
	 * List of filters is retrieved via the AlbumObject's property map.
	 */
	public FilterPipeline(AlbumObject ao) {
		// Without a "filterList" property the pipeline holds null, and every method then returns
		// its input unchanged.
		this((FilterList) ao.getProperties().get("filterList"));
	}
	
	/**
	 * Return internal list 
	 */
	public FilterList getFilterList() {
		return filterList;
	}
	
	/**
	 * Runs every applicable filter with no condition: prescale pass first, then postscale pass on
	 * its result.
	 */
	public BufferedImage processFilters(BufferedImage im) {
	    im = processPrescaleFilters(im, null);
	    im = processPostscaleFilters(im, null);
	    return im;
	}
	
	/**
	 * Apply the pre-scale transformations
	 */
	public BufferedImage processPrescaleFilters(BufferedImage im) {
		return processPrescaleFilters(im, null);
	}

	/**
	 * Apply the pre-scale transformations
	 * If condition is passed
	 */
	public BufferedImage processPrescaleFilters(BufferedImage im, Predicate<MileNixImageFilter> f)
	{
	    if (filterList == null) {
	        return im;
	    }

	    // Only filters before the list's position are applied, in list order; entries at or after
	    // it are skipped, as are null entries.
	    for (int i = 0; i < filterList.getPosition(); i++) {
			MileNixImageFilter filter = filterList.getFilters().get(i);
			if ((filter != null) && filter.isPrescale() && ((f == null) || f.test(filter))) {
		        if (MileNix.logger.isLoggable(Level.FINER))
		            System.out.println("Rendering with tool " + filter.getClass());
				Stopwatch sw = new Stopwatch(filter.getName());
				sw.start();

				im = filter.renderImage(im);
				
				MileNix.logger.finer(sw.toString());
			}
		}
		
		return im;
	}

	/**
	 * Apply postscale transformations
	 */
	public BufferedImage processPostscaleFilters(BufferedImage im) {
		return processPostscaleFilters(im, null);
	}

	/**
	 * Apply postscale transformations
	 * If condition is passed
	 */
	public BufferedImage processPostscaleFilters(
			BufferedImage im, Predicate<MileNixImageFilter> f)
	{
	    if (filterList == null) {
	        return im;
	    }

		for (int i = 0; i < filterList.getPosition(); i++) {
			MileNixImageFilter filter = filterList.getFilters().get(i);
			// A filter flagged as both prescale and postscale runs only in the prescale pass, so
			// it is never applied twice.
			if ((filter != null) && (filter.isPostscale() && !filter.isPrescale()) &&
			    ((f == null) || f.test(filter)))
			{
		        if (MileNix.logger.isLoggable(Level.FINER))
		            System.out.println("Rendering with tool " + filter.getClass());
				Stopwatch sw = new Stopwatch(filter.getName());
				sw.start();

				im = filter.renderImage(im);
			}
		}
		
		return im;		
	}
	
	/**
	 * Return Dimension of image after rendering prescale filters.
	 * The Dimension of the unmodified image is passed, and the returned one
	 * may still be modified with ModifiesSize filters.
	 */
	public Dimension getPrescaleFilteredSize(Dimension dim) {
	    if (filterList == null) {
	        return dim;
	    }

		for (int i = 0; i < filterList.getPosition(); i++) {
			MileNixImageFilter filter = filterList.getFilters().get(i);
			// Only filters that implement ModifiesSize change the size; each receives the size
			// produced by the one before it.
			if ((filter != null) && filter.isPrescale() && (filter instanceof ModifiesSize)) {
				dim = ((ModifiesSize) filter).getModifiedSize(dim, null);
			}
		}
		
		return dim;
	}
	
	/**
	 * Return Dimension of image after rendering postscale filters.
	 * The Dimension of the unmodified image is passed, and the returned one
	 * may still be modified with ModifiesSize filters.
	 */
	public Dimension getPostscaleFilteredSize(Dimension dim) {
	    if (filterList == null) {
	        return dim;
	    }

		for (int i = 0; i < filterList.getPosition(); i++) {
			MileNixImageFilter filter = filterList.getFilters().get(i);
			// Uses the same rule as the postscale render pass, so the predicted size matches the
			// filters actually run.
			if ((filter != null) && (filter.isPostscale() && !filter.isPrescale()) && (filter instanceof ModifiesSize)) {
				dim = ((ModifiesSize) filter).getModifiedSize(dim, null);
			}
		}
		
		return dim;
	}
}
