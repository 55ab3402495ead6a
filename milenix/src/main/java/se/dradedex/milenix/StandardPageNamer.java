/*
 * Names index pages after the engine's index page name and slide pages after the image's base
 * name, both ending in the engine's page extension.
 */
package se.dradedex.milenix;

import java.io.File;

import se.dradedex.util.IO;

/**
 * Standard pagenamer that names pages based on their file name.
 */
public class StandardPageNamer implements PageNamer {

    protected AlbumBean engine;

    public StandardPageNamer(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * @param index 0-based index
     */
    @Override
    public String getIndexName(File dir, int index) {
        // With index name "index" and extension ".html", index 0 gives "index.html", and index 1
        // gives "index2.html".
        if (index == 0) {
            return engine.getIndexPageName() + engine.getPageExtension();
        } else {
            return engine.getIndexPageName() + (index + 1) + engine.getPageExtension();
        }
    }

    @Override
    public String getSlideName(File file) {
        String imageFileName = file.getName();
        String base = IO.baseName(imageFileName);
        return base + engine.getPageExtension();
    }
}
