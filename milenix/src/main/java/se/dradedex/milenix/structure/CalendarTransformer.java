/*
 * Sorts the objects of a tree by date, oldest first, and files each into nested folders under
 * newRoot, one level per nonempty date pattern. The date is the camera date, or the file's
 * last-modified time when the camera date is 0. Each level's folder name is the date formatted
 * with that level's pattern in the chosen locale, and the folder is created on first use. Web
 * pages are skipped entirely, and each other object ends up in the deepest folder. equals and
 * hashCode compare only patternGroups, while copy also carries over the locale.
 */
package se.dradedex.milenix.structure;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

/**
 * Finds the dates of the album objects and groups them into folders
 * according to year, month etc. Web pages are left out.
 */
public class CalendarTransformer implements Transformer<CalendarTransformer> {
    /**
     * Defaults to a year level followed by a short-month level.
     */
    private List<String> patternGroups = new ArrayList<>();
    private Locale locale = Locale.getDefault();

    public CalendarTransformer() {
        patternGroups.add(YearOptions.FOUR_DIGIT_YEAR.getPattern());
        patternGroups.add(MonthOptions.SHORT_MONTH.getPattern());
    }

    public List<String> getPatternGroups() {
        // The getter and setter copy the list, so callers cannot change this transformer's list.
        return new ArrayList<>(patternGroups);
    }

    public void setPatternGroups(List<String> patternGroups) {
        this.patternGroups = new ArrayList<>(patternGroups);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        Support.toStream(tree, false)
                .sorted((o1, o2) -> {
                    long d1 = getCameraDate(o1);
                    long d2 = getCameraDate(o2);
                    if (d1 == d2) {
                        return 0;
                    }
                    return (d1 > d2) ? +1 : -1;
                })
                .forEach(ao -> {
                    add(ao, newRoot);
                });
        return newRoot;
    }

    /**
     * If an object has a camera date, use that.
     * Otherwise, use the last modified date.
     */
    private static long getCameraDate(AlbumObject ao) {
        long cameraDate = ao.getCameraDate();
        // A camera date of 0 is treated as absent.
        return cameraDate != 0 ? cameraDate : ao.getFile().lastModified();
    }

    private void add(AlbumObject ao, VirtualFolder parent) {
        Date date = new Date(getCameraDate(ao));
        // Web pages are not added to any folder.
        if (ao.getCategory() != Category.webPage) {
            for (String pattern : patternGroups) {
                // An empty pattern adds no level. If every pattern is empty, the object goes
                // straight into newRoot.
                if (pattern.length() > 0) {
                    DateFormat formatter = new SimpleDateFormat(pattern, locale);
                    // The formatted text names the folder, so dates that format the same share one
                    // folder at that level.
                    String datePart = formatter.format(date);
                    VirtualFolder folder = (VirtualFolder) parent.getChild(datePart);
                    if (folder == null) {
                        folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), datePart), parent, parent.getFactory());
                        parent.add(folder);
                    }
                    // The next pattern nests inside this folder, so the list order sets the
                    // hierarchy.
                    parent = folder;
                }
            }
            parent.addFileOf(ao);
        }
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The locale is left out of hashCode and equals.
        hash = 67 * hash + (this.patternGroups != null ? this.patternGroups.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CalendarTransformer other = (CalendarTransformer) obj;
        if (this.patternGroups != other.patternGroups && (this.patternGroups == null || !this.patternGroups.equals(other.patternGroups))) {
            return false;
        }
        return true;
    }

    @Override
    public CalendarTransformer copy() {
        CalendarTransformer copy = new CalendarTransformer();
        copy.patternGroups = new ArrayList<>(patternGroups);
        copy.locale = this.locale;
        return copy;
    }
}
