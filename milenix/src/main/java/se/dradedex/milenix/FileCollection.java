package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.StringCodec;

/**
 * The files of one album folder as albumfiles.txt lists them: their custom order, the excluded
 * ones ("-" lines) and links ("name TAB target" lines), followed by the folder's other files.
 */
class FileCollection implements Serializable {
    /**
     * One listed file. whenAdded is null when not known, cameraDate 0.
     */
    public static class FileEntry {
        public File file;
        public Long whenAdded;
        public long cameraDate;
        public boolean excluded;

        public FileEntry(File file, Long whenAdded, long cameraDate, boolean excluded) {
            this.file = file;
            this.whenAdded = whenAdded;
            this.cameraDate = cameraDate;
            this.excluded = excluded;
        }
    }

    /**
     * Base directory for the collection.
     */
    File baseDir;

    Set<String> excluded = new HashSet();

    AlbumBean engine;

    boolean doSort = false;

    private boolean allowUpgrading;

    private boolean newFilesFound;

    private Map<String, File> allExisting = new HashMap<String, File>();

    public FileCollection(final AlbumBean engine, final File baseDir) {
        this.engine = engine;
        this.baseDir = baseDir;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public void setDoSort(final boolean doSort) {
        this.doSort = doSort;
    }

    /**
     * When set, listing moves control files found only in the folder's ".milenix" subfolder up
     * into the folder itself (see ControlFiles).
     */
    public void setAllowUpgrading(final boolean allowUpgrading) {
        this.allowUpgrading = allowUpgrading;
    }

    /**
     * True when the last listing found files that albumfiles.txt does not name yet.
     */
    public boolean isNewFilesFound() {
        return newFilesFound;
    }

    /**
     * All files of the folder by name, as found by the last listing, whether the filter accepted
     * them or not.
     */
    public Map<String, File> getAllExisting() {
        return allExisting;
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
     * @return The list of files, ordered as the folder's album objects when sorting is on
     */
    public File[] listFiles(final FileFilter ff, final boolean includeExcluded, final boolean includeMissing) {
        final Collection<FileEntry> entries = listEntries(ff, includeExcluded, includeMissing, false);
        if (entries == null) {
            return null;
        }
        final File[] files = new File[entries.size()];
        int i = 0;
        for (final FileEntry fe : entries) {
            files[i++] = fe.file;
        }
        return sort(files);
    }

    /**
     * The entries in albumfiles.txt order, then the folder's files that it does not name. Null
     * when baseDir cannot be listed.
     *
     * @param ff The filefilter to use.
     * @param includeExcluded If set to true, include excluded files.
     * @param includeMissing Include links whose target does not exist
     * @param forAlbumMaking Listing for making an album rather than for the explorer
     */
    public Collection<FileEntry> listEntries(final FileFilter ff, final boolean includeExcluded, final boolean includeMissing,
            final boolean forAlbumMaking) {
        if (allowUpgrading) {
            ControlFiles.upgrade(baseDir);
        }
        final File[] content = baseDir.listFiles();
        if (content == null) {
            return null;
        }
        final Map<String, File> existing = new HashMap<String, File>();
        for (final File f : content) {
            existing.put(f.getName(), f);
        }
        allExisting = existing;
        newFilesFound = false;
        final File albumfilesFile = ControlFiles.albumfiles(baseDir);
        // Insertion order keeps the albumfiles.txt order. Re-putting an existing name later
        // replaces the entry but keeps its original position.
        final Map<String, FileEntry> entriesByName = new LinkedHashMap<String, FileEntry>();
        excluded = new HashSet();
        if (albumfilesFile.exists()) {
            try {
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
                        // A leading "-" marks an excluded entry. The line is reparsed without it,
                        // and the name is recorded as excluded even if the file is not returned.
                        boolean isExcluded = line.startsWith("-");
                        if (isExcluded) {
                            f = getFile(line.substring(1));
                            excluded.add(f.getName());
                        }
                        // With includeMissing, a link entry is kept even when its target does not
                        // exist; plain entries must always exist.
                        if ((includeExcluded || !isExcluded) && (includeMissing && f instanceof LinkFile || f.exists())
                                && ff.accept(f)) {
                            entriesByName.put(f.getName(), new FileEntry(f, null, 0, isExcluded));
                        }
                    }
                }
            } catch (final IOException ex) {
                // Read failures surface as an unchecked exception carrying only the message text.
                ex.printStackTrace(System.err);
                throw new RuntimeException(ex.toString());
            }
        }
        // Directory entries not named in albumfiles.txt are appended after the listed ones. When
        // the engine excludes by default, they count as excluded.
        for (final File f : content) {
            if (!ff.accept(f) || entriesByName.containsKey(f.getName()) || excluded.contains(f.getName())) {
                continue;
            }
            boolean isExcluded = false;
            if (albumfilesFile.exists()) {
                newFilesFound = true;
                if (engine.isExcludeByDefault()) {
                    excluded.add(f.getName());
                    isExcluded = true;
                }
            }
            if (includeExcluded || !isExcluded) {
                entriesByName.put(f.getName(), new FileEntry(f, null, 0, isExcluded));
            }
        }
        return new ArrayList<FileEntry>(entriesByName.values());
    }

    /**
     * Orders the files as the folder's album objects are ordered (AlbumObjectOrderer), in place.
     * A null array, as from listing a non-directory, is returned unchanged.
     */
    private File[] sort(final File[] files) {
        if (doSort && files != null) {
            final AlbumObjectFactory factory = new AlbumObjectFactory(engine, false);
            final FolderAlbumObject folder = new FolderAlbumObject(baseDir, null, factory);
            final AlbumObject[] objects = new AlbumObject[files.length];
            // Objects are mapped back by identity: links may answer getFile with their target.
            final Map<AlbumObject, File> fileOf = new IdentityHashMap<AlbumObject, File>();
            for (int i = 0; i < files.length; i++) {
                objects[i] = factory.createInstance(files[i], folder);
                fileOf.put(objects[i], files[i]);
            }
            folder.orderer.sort(objects);
            for (int i = 0; i < files.length; i++) {
                files[i] = fileOf.get(objects[i]);
            }
        }
        return files;
    }

    /**
     * Based on the excluded set from the last listing.
     */
    public boolean isExcluded(final File f) {
        return excluded.contains(f.getName());
    }

    /**
     * Writes albumfiles.txt: one CRLF line per entry, a "-" prefix for excluded entries, and for
     * links a tab and then the absolute target path. If the configured encoding cannot represent
     * every name, UTF-8 is used instead.
     */
    public static void saveEntries(final List<FileEntry> entries, final AlbumBean engine, final File albumfilesFile) throws IOException {
        final StringBuilder content = new StringBuilder();
        content.append("# This file is created by MileNix. It sets custom file filtering and ordering for this image directory.\r\n"
                + "# Each row indicate a file and it's order. Files not listed here are added to the end of the album\r\n"
                + "# Rows beginning with \"-\" indicate excluded files.\r\n"
                + "# Rows containing a tab character indicate links, where the text before the tab is the logical file name\r\n"
                + "# and the path to the right is the target path.\r\n"
                + "# Note: This file allows absolute paths to files and directories in other locations and thereby\r\n"
                + "# allows you to compile albums consisting of files from several different locations.\r\n\r\n");
        for (final FileEntry fe : entries) {
            if (fe.excluded) {
                content.append('-');
            }
            content.append(fe.file.getName());
            if (fe.file instanceof LinkFile) {
                content.append('\t');
                content.append(fe.file.getAbsolutePath());
            }
            content.append("\r\n");
        }
        String textEncoding = engine.isWriteUTF8() ? "UTF-8" : engine.getTextEncoding();
        final String s = content.toString();
        if (!textEncoding.equals("UTF-8") && !StringCodec.isEncodable(s, textEncoding)) {
            textEncoding = "UTF-8";
        }
        IO.writeTextFile(s, albumfilesFile, textEncoding);
    }
}
