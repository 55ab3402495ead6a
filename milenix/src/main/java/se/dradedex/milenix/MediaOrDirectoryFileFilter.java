/*
 * Accepts directories and supported image or media files. It rejects names in a fixed skip set,
 * names the ignore pattern matches in full, and the output directory together with its ancestors.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;

/**
 * File filter accepting directories and supported image and media files.
 * Album subdirectories, the output directory and names matching the ignore pattern are rejected.
 */
class MediaOrDirectoryFileFilter implements FileFilter {
    private Set ignoreDirs;
    private String outputPath;
    private Pattern pattern;

    public MediaOrDirectoryFileFilter(AlbumBean engine, File outputDir, String ignorePattern) {
        // Names are lowercased here and in accept, so skipping is case-insensitive: "Gifs" is
        // skipped like "gifs".
        ignoreDirs = new HashSet();
        outputPath = outputDir.getAbsolutePath();
        ignoreDirs.add(engine.getResourceDirectory().toLowerCase());
        ignoreDirs.add("gifs".toLowerCase());
        ignoreDirs.add(engine.getThumbnailDirectory().toLowerCase());
        ignoreDirs.add(engine.getSlideDirectory().toLowerCase());
        pattern = Pattern.compile(ignorePattern);
    }

    public boolean accept(File file) {
        String name = file.getName();
        Matcher m = pattern.matcher(name);
        // This is a string prefix test: with output "/x/album/out", both "/x/album" and
        // "/x/album/out" are rejected. These checks run before the directory test, so they also
        // exclude directories.
        if (ignoreDirs.contains(name.toLowerCase()) || m.matches() || outputPath.startsWith(file.getAbsolutePath()))
            return false;
        if (file.isDirectory())
            return true;
        if (FileFilters.isFileSupported(file))
            return true;
        else
            return FileFilters.isMediaFile(file);
    }
}
