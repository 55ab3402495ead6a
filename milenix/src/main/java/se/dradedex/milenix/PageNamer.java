package se.dradedex.milenix;

import java.io.File;

/**
 * Supplies the file names of the generated index pages and slide pages.
 */
public interface PageNamer {
    /**
     * Name to use for the given index.
     * @param folder The folder for which the index should be generated
     * @param page The page number, that is 0 for the first page, 1 for the second page etc. 
     */
	String getIndexName(File folder, int page);
	
	String getSlideName(File imageFile);
}
