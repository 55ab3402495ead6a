package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import se.dradedex.io.FastFile;
import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;

class FileCollection implements Serializable {
    /**
     * Name of the meta properties file
     */
    public static final String META_FILE_NAME = "meta.properties";

    /**
     * Folder ordering key.
     */
    public static final String ORDERING_KEY = "ordering";

    /**
     * Name of the milenix ordering.
     */
    public static final String MILENIX_ORDERING = "milenix";

    /**
     * Name of the custom ordering.
     */
    public static final String CUSTOM_ORDERING = "custom";
    
    /**
     * Base directory for the collection.
     */
    File baseDir;

    File albumfilesFile;

    Set<String> excluded = new HashSet();

    AlbumBean engine;

    boolean doSort = false;

    private String ordering;

    private String folderOrdering = "date";

    private boolean foldersFirst;

    private boolean reverseOrdering;

    private boolean reverseFolderOrdering;

    public FileCollection(final AlbumBean engine, final File baseDir) {
        this.engine = engine;
        this.baseDir = baseDir;
        albumfilesFile = new File(baseDir, "albumfiles.txt");
    }

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Loads only once per instance, since ordering is never null afterwards. Without an ordering
     * key, the default is custom when albumfiles.txt exists, otherwise milenix.
     */
    private void readProperties() {
        if (ordering == null) {
            final Map props = getFolderProperties();
            ordering = (String) props.get(ORDERING_KEY);
            if (ordering == null) {
                if (albumfilesFile.exists()) {
                    ordering = CUSTOM_ORDERING;
                } else {
                    ordering = MILENIX_ORDERING;
                }
            }
            final String s = (String) props.get("folderOrdering");
            if (s != null) {
                folderOrdering = s;
            }

            foldersFirst = isTrue("foldersFirst", props);
            reverseOrdering = isTrue("reverseOrdering", props);
            reverseFolderOrdering = isTrue("reverseFolderOrdering", props);
        }
    }

    private void writeProperties() throws IOException {
        final Map props = getFolderProperties();
        props.put(ORDERING_KEY, ordering);
        if (reverseOrdering) {
            props.put("reverseOrdering", "" + reverseOrdering);
        } else {
            props.remove("reverseOrdering");
        }
        // When foldersFirst is off, any stored folderOrdering and reverseFolderOrdering entries
        // are left as they are.
        if (foldersFirst) {
            props.put("foldersFirst", "" + foldersFirst);
            props.put("folderOrdering", folderOrdering);
            props.put("reverseFolderOrdering", "" + reverseFolderOrdering);
        } else {
            props.remove("foldersFirst");
        }
        setFolderProperties(props);
    }

    private boolean isTrue(final String key, final Map props) {
        // Only the exact string "true" counts; case matters.
        return "true".equals((String) props.get(key));
    }

    public String getOrdering() {
        readProperties();
        return ordering;
    }

    public void setOrdering(final String ordering) throws IOException {
        this.ordering = ordering;
        writeProperties();
    }

    public String getFolderOrdering() {
        readProperties();
        return folderOrdering;
    }

    public void setFolderOrdering(final String folderOrdering) throws IOException {
        this.folderOrdering = folderOrdering;
        writeProperties();
    }

    public boolean isFoldersFirst() {
        readProperties();
        return foldersFirst;
    }

    public void setFoldersFirst(final boolean foldersFirst) throws IOException {
        this.foldersFirst = foldersFirst;
        writeProperties();
    }

    public boolean isReverseOrdering() {
        readProperties();
        return reverseOrdering;
    }

    public void setReverseOrdering(final boolean reverseOrdering) throws IOException {
        this.reverseOrdering = reverseOrdering;
        writeProperties();
    }

    public boolean isReverseFolderOrdering() {
        readProperties();
        return reverseFolderOrdering;
    }

    public void setReverseFolderOrdering(final boolean reverseFolderOrdering) throws IOException {
        this.reverseFolderOrdering = reverseFolderOrdering;
        writeProperties();
    }

    /**
     * An unreadable meta file is treated as empty, so all defaults apply.
     */
    private Map getFolderProperties() {
        try {
            return AlbumBean.getFolderProperties(baseDir);
        } catch (final IOException ex) {
            return new HashMap();
        }
    }

    private void setFolderProperties(final Map properties) throws IOException {
        IO.writeMapFile(properties, new File(baseDir, META_FILE_NAME));
    }

    public void setDoSort(final boolean doSort) {
        this.doSort = doSort;
    }

    /**
     * Line format is name, then optionally a tab and a target path. The "-" prefix on the name is
     * copied onto the target.
     */
    private File getFile(final String line) {
        final StringTokenizer tokens = new StringTokenizer(line, "\t");
        final String fileName = tokens.nextToken();
        if (tokens.hasMoreTokens()) {
            String targetPath = tokens.nextToken();
            if (fileName.startsWith("-")) {
                targetPath = "-" + targetPath;
            }
            // Only one kind of separator is converted: "/" on Windows, "\\" elsewhere.
            if (Platform.isWindows() && targetPath.indexOf('/') != -1) {
                targetPath = targetPath.replace('/', File.separatorChar);
            } else if (targetPath.indexOf('\\') != -1) {
                targetPath = targetPath.replace('\\', File.separatorChar);
            }
            return new LinkFile(baseDir, fileName, new File(targetPath));
        }
        // A single relative name is a plain file under baseDir. A single absolute path becomes a
        // link named after its last component.
        final File f = new File(fileName);
        if (!f.isAbsolute()) {
            return new File(baseDir, fileName);
        }
        return new LinkFile(baseDir, f.getName(), f);
    }

    public File[] listFiles(final FileFilter ff) {
        return listFiles(ff, false);
    }

    public File[] listFiles(final FileFilter ff, final boolean includeExcluded) {
        return listFiles(ff, includeExcluded, false);
    }

    /**
     *
     * @param ff The filefilter to use.
     * @param includeExcluded If set to true, include excluded files.
     * @param includeMissing Include files that does not exist on the filesystem
     * @return The list of files
     */
    public File[] listFiles(final FileFilter ff, final boolean includeExcluded, final boolean includeMissing) {
        if (!albumfilesFile.exists()) {
            return sort(baseDir.listFiles(ff));
        }
        try {
            // Reset on every listing that reads albumfiles.txt, so isExcluded reflects only the
            // most recent such call. A folder without that file leaves the previous set untouched.
            excluded = new HashSet();
            // Insertion order keeps the albumfiles.txt order. Re-putting an existing name later
            // replaces the File but keeps its original position.
            final Map<String, File> list = new LinkedHashMap();
            final String text = IO.readTextFile(albumfilesFile);
            final StringTokenizer lines = new StringTokenizer(text, "\n");
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                line = line.trim();
                if (line.length() != 0 && line.charAt(0) != '#' && !line.equals("and the path to the right is the target path.")) {
                    File f = getFile(line);
                    // When the blockLinks system property is "true", link entries are dropped
                    // entirely and are not even recorded as excluded.
                    if ("true".equals(System.getProperty("blockLinks", "false")) && f instanceof LinkFile) {
                        continue;
                    }
                    // A leading "-" marks an excluded entry. The line is reparsed without it, and
                    // the name is recorded as excluded even if the file is not returned.
                    if (line.startsWith("-")) {
                        f = getFile(line.substring(1));
                        excluded.add(f.getName());
                        // With includeMissing, a link entry is kept even when its target does not
                        // exist; plain entries must always exist.
                        if (includeExcluded && (includeMissing && f instanceof LinkFile || f.exists())) {
                            if (ff.accept(f)) {
                                list.put(f.getName(), f);
                            }
                        }
                    } else if (includeMissing && f instanceof LinkFile || f.exists()) {
                        if (ff.accept(f)) {
                            list.put(f.getName(), f);
                        }
                    }
                }
            }
            // Directory entries not named in albumfiles.txt are appended after the listed ones.
            // When the engine excludes by default, they count as excluded.
            final File[] content = baseDir.listFiles(ff);
            for (final File f : content) {
                if (!list.containsKey(f.getName())) {
                    if (engine.isExcludeByDefault()) {
                        excluded.add(f.getName());
                    }
                }
                if (includeExcluded || !excluded.contains(f.getName())) {
                    list.put(f.getName(), f);
                }
            }
            final File[] files = (File[]) (File[]) list.values().toArray(new File[list.size()]);
            return sort(files);
        } catch (final java.io.IOException ex) {
            // Read failures surface as an unchecked exception carrying only the message text.
            ex.printStackTrace(System.err);
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Sorts the array in place. A null array, as from listing a non-directory, is returned
     * unchanged.
     */
    private File[] sort(File[] files) {
        if (doSort && files != null) {
            for (int i = 0; i < files.length; i++) {
                // Comparison runs on FastFile wrappers, which are unwrapped afterwards so callers
                // get the original File objects back.
                files[i] = new FastFile(files[i]);
            }
            if (getOrdering().equals(MILENIX_ORDERING)) {
                final String imageOrdering = engine.getImageOrdering();
                final boolean reverseOrder = engine.isReverseOrder();
                final boolean directoriesFirst = engine.isDirectoriesFirst();
                final Comparator customImageOrdering = engine.getCustomImageOrdering();
                Comparator fileComparator;
                if (customImageOrdering != null) {
                    fileComparator = customImageOrdering;
                } else {
                    fileComparator = getComparator(imageOrdering, reverseOrder);
                }
                // With milenix ordering, the engine's settings apply. Directories-first sorts
                // folders by name ascending.
                sort2(files, fileComparator, directoriesFirst ? new FileNameComparator(false) : null);
            } else if (getOrdering().equals(CUSTOM_ORDERING)) {
                // Custom ordering keeps the listed order
            } else {
                Comparator fileComparator = getComparator(getOrdering(), isReverseOrdering());
                Comparator directoryComparator = null;
                if (isFoldersFirst()) {
                    directoryComparator = getComparator(getFolderOrdering(), isReverseFolderOrdering());
                }
                sort2(files, fileComparator, directoryComparator);
            }
            for (int i = 0; i < files.length; i++) {
                files[i] = ((FastFile) files[i]).unWrap();
            }
            return files;
        }
        return files;
    }

    /**
     * Directories are moved ahead of files first. Arrays.sort on objects is stable, so each group
     * keeps its incoming order until its own range is sorted below. Then the loop finds the first
     * non-directory index, e.g. 3 folders and 5 files give i = 3.
     */
    private static File[] sort2(final File[] files, final Comparator fileComparator, final Comparator directoryComparator) {
        if (directoryComparator == null) {
            Arrays.sort(files, fileComparator);
            return files;
        }
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                int diff = 0;
                if (((File) o1).isDirectory()) {
                    diff--;
                }
                if (((File) o2).isDirectory()) {
                    diff++;
                }
                return diff;
            }
        });
        int i;
        for (i = 0; i < files.length && files[i].isDirectory(); i++) {
        }
        Arrays.sort(files, 0, i, directoryComparator);
        Arrays.sort(files, i, files.length, fileComparator);
        return files;
    }

    /**
     * Unknown keys fall back to SimpleFileNameComparator. Both the short and "OrderBy" key forms
     * are accepted.
     */
    private static Comparator getComparator(final String key, final boolean reverse) {
        if (key.equals("date") || key.equals("OrderByDate")) {
            return new FileDateComparator(reverse);
        } else if (key.equals("name") || key.equals("OrderByName")) {
            return new FileNameComparator(reverse);
        } else if (key.equals("cameraDate")) {
            return new CameraDateComparator(reverse);
        } else if (key.equals("rating")) {
            return new RatingComparator(reverse);
        } else {
            return new SimpleFileNameComparator(reverse);
        }
    }

    /**
     * Based on the excluded set from the last listFiles call.
     */
    public boolean isExcluded(final File f) {
        return excluded.contains(f.getName());
    }
}
