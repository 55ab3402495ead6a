/*
 * Sorts a folder's album objects using ordering settings kept in that folder's properties map.
 * Every getter and setter calls readProperties first; it loads all fields once, on the first call
 * while ordering is still null, and each setter then writes the full set back through
 * writeProperties. sort picks one of three paths: the engine's global settings when the ordering
 * is milenix, the folder's own comparator plus an optional folder comparator, or no reordering at
 * all for custom. sort2 moves folders ahead of other objects and sorts each group with its own
 * comparator. Each nested comparator compares one attribute and flips the sign when reversed.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.math.BigInteger;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * Responsible for sorting an album object array or list, based on the ordering set for the folder that the objects
 * belong to.
 *
 */
public class AlbumObjectOrderer {
    /**
     * Keys in the folder properties map; values are stored as strings, either enum constant names
     * or "true"/"false".
     */
    private static final String ORDERING_KEY = "ordering";
    private static final String REVERSE_ORDERING_KEY = "reverseOrdering";
    private static final String FOLDERS_FIRST_KEY = "foldersFirst";
    private static final String FOLDER_ORDERING_KEY = "folderOrdering";
    private static final String REVERSE_FOLDER_ORDERING_KEY = "reverseFolderOrdering";
    protected AlbumObjectImpl currentFolder;
    /**
     * A null value means the properties have not been read yet, and readProperties uses this as
     * its loaded flag.
     */
    private AlbumObject.Ordering ordering = null;
    /**
     * Used when the stored properties have no folderOrdering key.
     */
    private AlbumObject.Ordering folderOrdering = AlbumObject.Ordering.date;
    private boolean foldersFirst;
    private boolean reverseOrdering;
    private boolean reverseFolderOrdering;
    /**
     * Used for folders that have neither a stored ordering nor an albumfiles.txt; subclasses may
     * change it before the first read.
     */
    protected AlbumObject.Ordering defaultOrdering = AlbumObject.Ordering.milenix;

    /**
     * Creates a new instance.
     *
     * @param currentFolder the folder whose ordering settings are used
     */
    public AlbumObjectOrderer(AlbumObjectImpl currentFolder) {
        this.currentFolder = currentFolder;
    }

    /**
     * @return the folderOrdering
     */
    public AlbumObject.Ordering getFolderOrdering() {
        readProperties();
        return folderOrdering;
    }

    /**
     * @param folderOrdering the folderOrdering to set
     * @throws java.io.IOException If failed to write properties.
     */
    public void setFolderOrdering(AlbumObject.Ordering folderOrdering) throws IOException {
        // Reading before assigning makes the other fields hold their stored values, so
        // writeProperties does not overwrite them with defaults.
        readProperties();
        this.folderOrdering = folderOrdering;
        writeProperties();
    }

    /**
     * @return the foldersFirst
     */
    public boolean isFoldersFirst() {
        readProperties();
        return foldersFirst;
    }

    /**
     * @param foldersFirst the foldersFirst to set
     * @throws java.io.IOException If failed to write properties.
     */
    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        readProperties();
        this.foldersFirst = foldersFirst;
        writeProperties();
    }

    /**
     * @return the ordering
     */
    public AlbumObject.Ordering getOrdering() {
        readProperties();
        return ordering;
    }

    /**
     * @param ordering the ordering to set
     * @throws java.io.IOException If failed to write properties.
     */
    public void setOrdering(AlbumObject.Ordering ordering) throws IOException {
        readProperties();
        this.ordering = ordering;
        writeProperties();
    }

    /**
     * @return the reverseFolderOrdering
     */
    public boolean isReverseFolderOrdering() {
        readProperties();
        return reverseFolderOrdering;
    }

    /**
     * @param reverseFolderOrdering the reverseFolderOrdering to set
     * @throws java.io.IOException If failed to write properties.
     */
    public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
        readProperties();
        this.reverseFolderOrdering = reverseFolderOrdering;
        writeProperties();
    }

    /**
     * @return the reverseOrdering
     */
    public boolean isReverseOrdering() {
        readProperties();
        return reverseOrdering;
    }

    /**
     * @param reverseOrdering the reverseOrdering to set
     * @throws java.io.IOException If failed to write properties.
     */
    public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        readProperties();
        this.reverseOrdering = reverseOrdering;
        writeProperties();
    }

    /**
     * Reached through the folder's factory; only the milenix branch of sort uses the engine.
     */
    private AlbumBean getEngine() {
        return currentFolder.factory.engine;
    }

    private void readProperties() {
        // Loading happens once per instance, so changes made to the stored properties elsewhere
        // after the first read are not seen here.
        if (ordering == null) {
            Map props;
            try {
                props = getFolderProperties();
            } catch (IOException ex) {
                // When the read fails, every setting falls back as if the folder had no stored
                // properties.
                props = new HashMap<>();
            }
            if (props.containsKey(ORDERING_KEY)) {
                // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
                // for any other string.
                ordering = AlbumObject.Ordering.valueOf((String) props.get(ORDERING_KEY));
            } else {
                // No stored ordering: a folder with an albumfiles.txt keeps the order listed there,
                // as folders did before the ordering was stored; others get the default
                ordering = ControlFiles.albumfiles(currentFolder.getFile()).exists() ? AlbumObject.Ordering.custom : defaultOrdering;
            }
            // If the key is absent, folderOrdering keeps its current value, which is date on a
            // first read.
            final String s = (String) props.get(FOLDER_ORDERING_KEY);
            if (s != null) {
                folderOrdering = AlbumObject.Ordering.valueOf(s);
            }
            // A flag reads as true only when the stored value is exactly the string "true"; an
            // absent key or any other value gives false.
            foldersFirst = isTrue(FOLDERS_FIRST_KEY, props);
            reverseOrdering = isTrue(REVERSE_ORDERING_KEY, props);
            reverseFolderOrdering = isTrue(REVERSE_FOLDER_ORDERING_KEY, props);
        }
    }

    private void writeProperties() throws IOException {
        // A failed read aborts the write instead of replacing the stored properties with only the
        // ordering keys.
        final Map<String, Object> props = getFolderProperties();
        // Always stored, since a folder without the key but with an albumfiles.txt reads as custom
        props.put(ORDERING_KEY, ordering.name());
        // A false value is stored by removing the key, which readProperties reads back as false.
        if (reverseOrdering) {
            props.put(REVERSE_ORDERING_KEY, "" + reverseOrdering);
        } else {
            props.remove(REVERSE_ORDERING_KEY);
        }
        // When foldersFirst is off, only its flag is removed, and any stored folderOrdering and
        // reverseFolderOrdering keys stay in place for later; when it is on, all three are
        // written, including reverseFolderOrdering as "false".
        if (foldersFirst) {
            props.put(FOLDERS_FIRST_KEY, "" + foldersFirst);
            props.put(FOLDER_ORDERING_KEY, folderOrdering.name());
            props.put(REVERSE_FOLDER_ORDERING_KEY, "" + reverseFolderOrdering);
        } else {
            props.remove(FOLDERS_FIRST_KEY);
        }
        setFolderProperties(props);
    }

    /**
     * Get the folder properties for the current folder.
     *
     * @return the folder properties for the current folder.
     */
    protected Map<String, Object> getFolderProperties() throws IOException {
        return currentFolder.getFolderProperties();
    }

    /**
     * Paired with getFolderProperties, so a subclass can redirect both reading and writing to
     * another store.
     */
    protected void setFolderProperties(Map props) throws IOException {
        currentFolder.setFolderProperties(props);
    }

    private boolean isTrue(String key, Map props) {
        return "true".equals(props.get(key));
    }

    /**
     * Maps the engine's image ordering names to Ordering constants; any unrecognised name falls
     * back to simpleName.
     */
    private AlbumObject.Ordering toOrdering(String mileNixOrdering) {
        switch (mileNixOrdering) {
            case "OrderByDate":
                return AlbumObject.Ordering.date;
            case "OrderByAddedDate":
                return AlbumObject.Ordering.addedDate;
            case "OrderByCameraDate":
                return AlbumObject.Ordering.cameraDate;
            case "OrderByName":
                return AlbumObject.Ordering.name;
            default:
                return AlbumObject.Ordering.simpleName;
        }
    }

    /**
     * Sort image objects according to the currently set ordering and reverseOrder.
     *
     * @param objects the objects to sort.
     * @return A sorted list of objects.
     */
    public List<AlbumObject> sort(List<AlbumObject> objects) {
        // Not very efficient...
        ArrayList<AlbumObject> list = new ArrayList<>();
        // toArray with a generator returns a new array, so sorting it leaves the caller's list in
        // its original order; the result is a fresh ArrayList.
        AlbumObject[] arr = objects.toArray(AlbumObject[]::new);
        list.addAll(Arrays.asList(sort(arr)));
        return list;
    }

    /**
     * Sort image objects according to the currently set ordering and reverseOrder.
     *
     * @param objects the objects to sort.
     * @return The sorted array of objects.
     */
    public AlbumObject[] sort(AlbumObject[] objects) {
        // Ensures the settings are loaded before the branch below reads the ordering.
        readProperties();
        // milenix means the engine's global image ordering settings apply instead of this folder's
        // own stored settings.
        if (getOrdering() == AlbumObject.Ordering.milenix) {
            final AlbumObject.Ordering imageOrdering = toOrdering(getEngine().getImageOrdering());
            final boolean reverseOrder = getEngine().isReverseOrder();
            final boolean directoriesFirst = getEngine().isDirectoriesFirst();

            // A custom comparator from the engine compares File objects. It takes precedence over
            // imageOrdering and reverseOrder and is adapted through CustomComparator.
            Comparator customImageOrdering = getEngine().getCustomImageOrdering();
            Comparator fileComparator;
            if (customImageOrdering != null) {
                fileComparator = new CustomComparator(customImageOrdering);
            } else {
                fileComparator = getComparator(imageOrdering, reverseOrder);
            }

            // When directories go first, they are always ordered by ascending natural name,
            // whatever reverseOrder says.
            sort2(objects, fileComparator, directoriesFirst ? new NaturalOrderComparator(false) : null);
        } else if (getOrdering() != AlbumObject.Ordering.custom) {
            final Comparator fileComparator = getComparator(getOrdering(), isReverseOrdering());
            Comparator directoryComparator = null;
            if (isFoldersFirst()) {
                directoryComparator = getComparator(getFolderOrdering(), isReverseFolderOrdering());
            }
            sort2(objects, fileComparator, directoryComparator);
        }
        // The array is sorted in place, and the caller's own instance is returned.
        return objects;
    }

    /**
     * A null folderComparator means one sort over every object. Otherwise the array is sorted
     * three times: first to partition it, then each part on its own.
     */
    private static AlbumObject[] sort2(AlbumObject[] objects, Comparator<AlbumObject> objectComparator, Comparator folderComparator) {
        if (folderComparator == null) {
            Arrays.sort(objects, objectComparator);
            return objects;
        }
        // Move images to the end
        Arrays.sort(objects, AlbumObject.Ordering.foldersFirst.getComparator());
        int i;
        // Find index of first non-folder object
        for (i = 0; i < objects.length && objects[i].isFolder(); i++);
        Arrays.sort(objects, 0, i, folderComparator);
        Arrays.sort(objects, i, objects.length, objectComparator);
        return objects;
    }

    /**
     * Any ordering without its own case, such as simpleName, milenix or custom, falls back to
     * case-insensitive name comparison.
     */
    static Comparator<AlbumObject> getComparator(AlbumObject.Ordering ordering, boolean reverse) {
        switch (ordering) {
            case date:
                return new LastModifiedDateComparator(reverse);
            case name:
                return new NaturalOrderComparator(reverse);
            case cameraDate:
                return new CameraDateComparator(reverse);
            case addedDate:
                return new AddedDateComparator(reverse);
            case creationDate:
                return new CreationDateComparator(reverse);
            case rating:
                return new RatingComparator(reverse);
            case title:
                return new TitleComparator(reverse);
            case comment:
                return new CommentComparator(reverse);
            case category:
                return new CategoryComparator(reverse);
            case extension:
                return new FileExtentionComparator(reverse);
            case foldersFirst:
                // As an image ordering, this only separates folders from other objects and ties
                // all others. Since Arrays.sort on objects is stable, objects of the same kind
                // keep their incoming order.
                return new FoldersFirstComparator(reverse);
            default:
                return new SimpleFileNameComparator(reverse);
        }
    }

    /**
     * Adapts the engine's File comparator so it can sort AlbumObjects, by passing each object's
     * getFile() through.
     */
    private static class CustomComparator implements Comparator<AlbumObject> {
        Comparator fileComparator;

        public CustomComparator(Comparator fileComparator) {
            this.fileComparator = fileComparator;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            return fileComparator.compare(o1.getFile(), o2.getFile());
        }
    }

    private static class SimpleFileNameComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public SimpleFileNameComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // Case is ignored, so "a.jpg" and "A.jpg" tie and "B.jpg" sorts after both.
            int diff = o1.getName().compareToIgnoreCase(o2.getName());
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }

    private static class FileExtentionComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public FileExtentionComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // Only the extension strings from IO.extensionOf are compared, ignoring case; objects
            // with equal extensions tie and keep their input order.
            int diff = IO.extensionOf(o1.getName()).compareToIgnoreCase(IO.extensionOf(o2.getName()));
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }

    private static class FoldersFirstComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public FoldersFirstComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // For a folder against a file the result is -1, and for a file against a folder it is
            // +1. Two folders or two non-folders give 0.
            int diff = 0;
            if (o1.isFolder()) {
                diff--;
            }
            if (o2.isFolder()) {
                diff++;
            }
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }

    /**
     * Splits each name into runs of letters, digits or other characters and compares them pair by
     * pair, so numbers inside names compare by value.
     */
    private static class NaturalOrderComparator implements Comparator<AlbumObject> {

        private final boolean reverse;
        private final Collator collator;

        public NaturalOrderComparator() {
            this(false, Locale.getDefault());
        }

        public NaturalOrderComparator(boolean reverse) {
            this(reverse, Locale.getDefault());
        }

        public NaturalOrderComparator(boolean reverse, Locale locale) {
            this.reverse = reverse;
            this.collator = Collator.getInstance(locale);
            // At PRIMARY strength, letter runs that differ only in case or accents usually compare
            // as equal.
            this.collator.setStrength(Collator.PRIMARY);
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            final String a = o1.getName();
            final String b = o2.getName();

            int idxA = 0;
            int idxB = 0;
            int lenA = a.length();
            int lenB = b.length();

            // The loop stops when either name runs out. If every pair of chunks is equal, the
            // shorter name comes first, or the longer one when reversed.
            while (idxA < lenA && idxB < lenB) {
                Chunk chunkA = nextChunk(a, idxA);
                Chunk chunkB = nextChunk(b, idxB);

                // Compare types first
                int typeCmp = Integer.compare(chunkA.type, chunkB.type);
                if (typeCmp != 0) {
                    return reverse ? -typeCmp : typeCmp;
                }

                int cmp;
                switch (chunkA.type) {
                    case 0: // OTHER
                        // Code point comparison for symbols
                        cmp = compareCodepoint(chunkA.value, chunkB.value);
                        break;
                    case 1: // DIGIT
                        // BigInteger accepts digit runs of any length without overflow, so "img2"
                        // comes before "img10" because 2 < 10. Runs such as "007" and "7" compare
                        // as equal.
                        BigInteger nA = new BigInteger(chunkA.value);
                        BigInteger nB = new BigInteger(chunkB.value);
                        cmp = nA.compareTo(nB);
                        break;
                    case 2: // LETTER
                        cmp = collator.compare(chunkA.value, chunkB.value);
                        break;
                    default:
                        cmp = 0;
                        break;
                }

                if (cmp != 0) {
                    return reverse ? -cmp : cmp;
                }

                // Each name advances by its own chunk length, and the lengths can differ. For
                // example, "a07" and "a7" match chunk for chunk, then the final length check puts
                // "a7" first.
                idxA += chunkA.length;
                idxB += chunkB.length;
            }

            // Tie-breaker: shorter strings first (or reversed)
            return reverse ? Integer.compare(lenB, lenA) : Integer.compare(lenA, lenB);
        }

        /**
         * Compares the two strings one UTF-16 char at a time. When one is a prefix of the other,
         * the longer one sorts first: "--" comes before "-".
         */
        private int compareCodepoint(String s1, String s2) {
            int len1 = s1.length();
            int len2 = s2.length();
            int lim = Math.min(len1, len2);
            for (int i = 0; i < lim; i++) {
                int c1 = s1.charAt(i);
                int c2 = s2.charAt(i);
                if (c1 != c2) {
                    return Integer.compare(c1, c2);
                }
            }
            return Integer.compare(len2, len1);
        }

        /**
         * length always equals value.length() for chunks built in nextChunk, and it is the amount
         * compare advances by.
         */
        private static class Chunk {

            final String value;
            final int type; // 0: OTHER, 1: DIGIT, 2: LETTER
            final int length;

            Chunk(String value, int type, int length) {
                this.value = value;
                this.type = type;
                this.length = length;
            }
        }

        private Chunk nextChunk(String s, int index) {
            int len = s.length();
            if (index >= len) {
                return new Chunk("", 2, 0);
            }
            char c = s.charAt(index);
            int start = index;
            int type = charType(c);

            // Extends the run for as long as the character type stays the same. For example,
            // "img12.jpg" splits into "img", "12", ".", "jpg".
            while (index < len && charType(s.charAt(index)) == type) {
                index++;
            }

            return new Chunk(s.substring(start, index), type, index - start);
        }

        private int charType(char c) {
            if (!Character.isLetterOrDigit(c)) {
                return 0;
            }
            if (Character.isDigit(c)) {
                return 1;
            }
            return 2; // LETTER (includes unicode)
        }
    }

    private static class LastModifiedDateComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public LastModifiedDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // The long difference is clamped to -1, 0 or 1 before the int cast, so large time gaps
            // cannot lose their sign when truncated.
            long diff = o1.getLastModified() - o2.getLastModified();
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff = -diff;
            }
            return (int) diff;
        }
    }

    private static class AddedDateComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public AddedDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            long diff = o1.getWhenAdded() - o2.getWhenAdded();
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff = -diff;
            }
            return (int) diff;
        }
    }

    private static class CameraDateComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public CameraDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            long d1 = o1.getCameraDate();
            long d2 = o2.getCameraDate();
            // A camera date of 0 counts as missing, and the file system's modification time of the
            // backing file is used instead.
            if (d1 == 0) {
                d1 = o1.getFile().lastModified();
            }
            if (d2 == 0) {
                d2 = o2.getFile().lastModified();
            }
            long diff = d1 - d2;
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff = -diff;
            }
            return (int) diff;
        }
    }

    private static class CreationDateComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public CreationDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            long diff = o1.getCreationDate() - o2.getCreationDate();
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff = -diff;
            }
            return (int) diff;
        }
    }

    private static class RatingComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public RatingComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // Unlike the other comparators, the default direction puts higher ratings first.
            // Ratings 5 and 3 give a diff of 2, which is returned as -2, so 5 comes first; reverse
            // puts lower ratings first.
            int diff = o1.getRating() - o2.getRating();
            return reverseOrder ? diff : -diff;
        }
    }

    /**
     * Returns s1 unless it is empty, so the title and comment comparators fall back to the name
     * for objects with no text.
     */
    private static String get(String s1, String s2) {
        return s1.length() > 0 ? s1 : s2;
    }

    private static class TitleComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public TitleComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            int diff = get(o1.getTitle(), o1.getName()).compareToIgnoreCase(get(o2.getTitle(), o2.getName()));
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }

    private static class CommentComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public CommentComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            int diff = get(o1.getComment(), o1.getName()).compareToIgnoreCase(get(o2.getComment(), o2.getName()));
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }

    private static class CategoryComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public CategoryComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // The sort key is the category text, then the extension, then the name, joined into
            // one string and compared ignoring case, so the category decides first.
            int diff = (o1.getCategory().toString() + IO.extensionOf(o1.getName()) + o1.getName())
                    .compareToIgnoreCase(o2.getCategory().toString() + IO.extensionOf(o2.getName()) + o2.getName());
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }
}
