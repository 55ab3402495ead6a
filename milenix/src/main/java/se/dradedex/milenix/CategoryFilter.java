/*
 * Decides whether an album object passes, judged by its Category and by its lower-cased file
 * extension against four include and exclude sets built up with chainable calls. doTest applies
 * the sets in a fixed order, and each step can overwrite the verdict of the step before. When no
 * set applies, everything passes.
 */
package se.dradedex.milenix;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import se.dradedex.util.IO;

public class CategoryFilter extends AbstractAlbumObjectFilter {
    protected Set<Category> includes = new HashSet<Category>();
    protected Set<Category> excludes = new HashSet<Category>();
    protected Set<String> includeTypes = new HashSet<String>();
    protected Set<String> excludeTypes = new HashSet<String>();

    public CategoryFilter() {}

    public CategoryFilter(CategoryFilter original) {
        includes = new HashSet<Category>(original.includes);
        excludes = new HashSet<Category>(original.excludes);
        includeTypes = new HashSet<String>(original.includeTypes);
        excludeTypes = new HashSet<String>(original.excludeTypes);
    }

    public CategoryFilter(AbstractAlbumObjectFilter next) {
        super(next);
    }

    public CategoryFilter include(Category... cats) {
        includes.addAll(Arrays.asList(cats));
        return this;
    }

    public CategoryFilter exclude(Category... cats) {
        excludes.addAll(Arrays.asList(cats));
        return this;
    }

    /**
     * Types are stored lower-cased, and doTest lower-cases the extension too, so "JPG" and "jpg"
     * match alike.
     */
    public CategoryFilter include(String... types) {
        for (String type : types)
            includeTypes.add(type.toLowerCase());
        return this;
    }

    public CategoryFilter exclude(String... types) {
        for (String type : types)
            excludeTypes.add(type.toLowerCase());
        return this;
    }

    public CategoryFilter dirs() {
        return include(Category.folder);
    }

    public CategoryFilter nodirs() {
        return exclude(Category.folder);
    }

    public CategoryFilter thumbnails() {
        return exclude(Category.folder, Category.webPage, Category.webLocation);
    }

    /**
     * Clear all: include categories, exclude categories and file extentions.
     */
    public CategoryFilter reset() {
        includes = new HashSet<Category>();
        excludes = new HashSet<Category>();
        includeTypes = new HashSet<String>();
        excludeTypes = new HashSet<String>();
        return this;
    }

    @Override
    public boolean doTest(AlbumObject ao) {
        String ext = IO.extensionOf(ao.getFile()).toLowerCase();
        Category cat = ao.getCategory();
        // ret stays null until some set gives a verdict, which lets the last step tell "no filter"
        // apart from an explicit answer.
        Boolean ret = null;

        if (!includes.isEmpty())
            // called with include filter -> exclude everything not explicitly included
            ret = includes.contains(cat);

        // take precedence over includes
        if (excludes.contains(cat))
            ret = false;

        // An extension include is ORed with the earlier verdict, so it widens the result: with
        // include(folder) and include("jpg"), both a jpg image (false || true) and a folder pass.
        // It can also re-admit an object whose category the excludes step set to false, because
        // that false is simply ORed over.
        if (!includeTypes.isEmpty())
            // called with file extension filter -> exclude everything not explicitly included
            ret = includeTypes.contains(ext) || isTrue(ret);

        // take precedence over file extension includes
        if (excludeTypes.contains(ext))
            ret = false;

        // ret is still null here only when includes and includeTypes are empty and neither exclude
        // set matched.
        if (ret != null)
            return ret;

        // no filter params specified -> include everything
        return true;
    }

    private static boolean isTrue(Boolean ret) {
        return ret != null && ret;
    }
}
