package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;

/**
 * File filter accepting supported image and media files, but no directories.
 * Files whose name matches the ignore pattern are rejected.
 */
class MediaFileFilter implements FileFilter {
    private Pattern pattern;

    public MediaFileFilter(String ignorePattern) {
        // The pattern is compiled once and must match the whole file name, not just part of it.
        pattern = Pattern.compile(ignorePattern);
    }

    public boolean accept(File file) {
        String name = file.getName();
        if (file.isDirectory())
            return false;
        Matcher m = pattern.matcher(name);
        if (m.matches())
            return false;
        if (FileFilters.isFileSupported(file))
            return true;
        else
            return FileFilters.isMediaFile(file);
    }
}
