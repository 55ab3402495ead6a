/*
 * Finds skins across a chain of skin directories, where each directory may point to a background
 * directory that is searched after it. streamSkins walks the chain recursively into one stream of
 * SkinInfo. listSkins folds that stream into a case-insensitive map keyed by skin name. getFile
 * uses the map to resolve a name to a skin file, installing zipped skins first.
 */
package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.milenix.util.Profiler;

import se.dradedex.milenix.SkinInfo;
import se.dradedex.util.IO;

public class ChainedSkinsDirectory extends ChainedDirectory {

    public static final String BUNDLED_SKINS_NAME = "bundled-skins"; //NOI18N
    
    public ChainedSkinsDirectory(File dir) {
        super(dir);
    }

    public ChainedSkinsDirectory(File dir, ChainedDirectory backgroundDir) {
        super(dir, backgroundDir);
    }

    @Override
    public File getFile(String name) {
        // Passing the name limits the listing to skins with exactly that name, so only those are
        // built and merged.
        SkinInfo skinInfo = listSkins(name).get(name);
        
        if (skinInfo != null) {
            if (skinInfo.isZipped()) {
                return skinInfo.install();
            }
            return skinInfo.getSkinFile();
        }
        
        // With no matching skin, the name is resolved against this directory even if no such file
        // exists.
        return new File(this, name);
    }    

    private static File[] safeListFiles(File dir, FileFilter filter) {
        File[] files = dir.listFiles(filter);
        if (files == null) {
            // listFiles returns null if the directory can't be read
            files = new File[0];
        }
        return files;
    }

    /** Filters directories and zipped mileNix skins */
    
    FileFilter dirsFilter = f -> f.isDirectory();
    
    FileFilter dirsAndZippedSkinsFilter = f -> f.isDirectory() 
            || IO.extensionOf(f).toLowerCase().equals("jaskin")
            || IO.extensionOf(f).toLowerCase().equals("zip");

    public Map<String, SkinInfo> listSkins() {
        return listSkins(null);
    }
    
    /** Lists all skins available, including zipped skin bundles. */
    private Map<String, SkinInfo> listSkins(String name) {
        try (Profiler.Sample _s = Profiler.profile("Listing skins")) {
            return streamSkins(this, name)
                    .collect(Collectors.toMap(
                            SkinInfo::getName,
                            Function.identity(),
                            // Merge to keep the one with the highest version
                            (existing, incoming) -> {
                                // When two directories hold a skin of the same name, the higher
                                // version wins. On equal versions the earlier one, from the front
                                // of the chain, is kept. For example, version 1.2 here and 1.5 in
                                // the background yields the background copy.
                                return incoming.getVersion().compareTo(existing.getVersion()) > 0
                                        ? incoming
                                        : existing;
                            },
                            () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)
                    ));
        }
    }
    
    /** Helper method converting a chain of ChainedSkinDirectories into a single stream of SkinInfo */
    private static Stream<SkinInfo> streamSkins(ChainedSkinsDirectory dir, String nameFilter) {
        // Only the last directory in the chain, the one without a background, also accepts .jaskin
        // and .zip files; the others contribute directories only.
        Stream<SkinInfo> main = Arrays.stream(
                    safeListFiles(dir.getDirectory(),
                        dir.getBackgroundDirectory() == null
                                ? dir.dirsAndZippedSkinsFilter
                                : dir.dirsFilter))
                .map(SkinInfo::new)
                .filter(skin -> nameFilter == null || skin.getName().equals(nameFilter));
        
        Stream<SkinInfo> bg = dir.getBackgroundDirectory() != null
                ? streamSkins((ChainedSkinsDirectory) dir.getBackgroundDirectory(), nameFilter)
                : Stream.empty();
        
        return Stream.concat(main, bg);
    }
}
