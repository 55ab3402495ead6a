/*
 * Describes one skin, stored either as a directory or as a zip file named after it, and answers
 * its name, version, default style and preview image, and can unpack a zipped one. Zip entries are
 * read under "<name>/", so a zipped skin is expected to hold a top-level folder matching its base
 * name. Properties are loaded on first use and cached. Equality, hashing and ordering all use only
 * the name, so a zipped and an unpacked copy of the same skin compare equal.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.ImageIcon;

import se.dradedex.util.IO;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.VersionNumber;

public class SkinInfo implements Comparable<SkinInfo> {

    private final File skinFile;
    private SkinProperties props;

    public SkinInfo(File skinFile) {
        this.skinFile = skinFile;
    }
    
    public String getName () {
        return IO.baseName(skinFile);
    }

    public boolean isZipped() {
        // True for any regular file; a path that does not exist is neither zipped nor a directory.
        return skinFile.isFile();
    }
    
    public boolean isBundled() {
        // A skin counts as bundled when its file is not under chainedSkinsDir.
        return !IO.isSubdirectoryOf(skinFile, Config.getConfig().chainedSkinsDir);
    }

    public VersionNumber getVersion() {
        return getProperties().getVersion();
    }

    public File getSkinFile() {
        return skinFile;
    }

    public String getDefaultStyle() {
        try {
            if (skinFile.isDirectory()) {
                File stylesDir = new File(skinFile, "styles");
                // An IOException while reading hints.jap is caught below and gives "".
                Properties skinProps = IO.readPropertyFile(new File(skinFile, "hints.jap"));
                String style = skinProps.getProperty("style");
                // The hinted style is used only if a file of that name exists in styles.
                if (style != null && new File(stylesDir, style).exists()) {
                    return style;
                }
                // listFiles has no guaranteed order, so which accepted style is first may vary
                // between systems.
                File[] styles = stylesDir.listFiles(new StyleFileFilter());
                if (styles != null && styles.length > 0) {
                    return styles[0].getName();
                }
                else return "";
            }
            else {
                // The pattern keeps only entries under "<name>/styles/".
                TreeSet<Path> styles = IO.listZipEntries(skinFile, getName()+"/styles/.+");
                // If opening hints.jap throws IOException, the outer catch returns "" even when
                // styles exist.
                try (InputStream is = IO.openFromZip(skinFile, getName()+"/hints.jap")) {
                    Properties skinProps = new Properties();
                    skinProps.load(is);
                    String style = skinProps.getProperty("style");
                    // For a skin named "Blue" with style "dark.css", this checks for
                    // Path.of("Blue", "styles", "dark.css").
                    if (style != null && styles.contains(Path.of(getName(), "styles", style))) {
                        return style;
                    }
                    // TreeSet.first() takes the first style in Path order; a zip with no styles
                    // gives "".
                    if (styles.isEmpty()) {
                        return "";
                    }
                    return styles.first().getFileName().toString();
                }
            }
        }
        catch (IOException ex) {
            return "";
        }
    }

    public ImageIcon getPreview(String style) {
        if (!skinFile.isDirectory()) {
            // Looks for a style-specific jpg named after the style's base name.
            String stylePath = getName() + "/styles/" + IO.baseName(style) + ".jpg";
            try {
                try (InputStream is = IO.openFromZip(skinFile, stylePath)) {
                    return new ImageIcon(is.readAllBytes());
                }
            } catch (IOException ex) { 
                // Fall back to the common preview
                try (InputStream is = IO.openFromZip(skinFile, getName() + "/preview.jpg")) {
                    return new ImageIcon(is.readAllBytes());
                }
                catch (IOException ex2) {
                    // Neither image could be read, so there is no preview.
                    return null;
                }
            }
        }
        else {
            // Check for style specific preview
            File f = new File(skinFile, "styles/" + IO.baseName(style) + ".jpg");
            // Checks for a style-specific preview, falling back to the common one.
            if (!f.exists()) {
                // Check for common preview
                f = new File(skinFile, "preview.jpg");
            }
            if (f.exists()) {
                return new ImageIcon(f.getAbsolutePath());
            }
        }
        // Reached only for a directory skin that has neither preview file.
        return null;
    }

    /**
     * Loaded lazily. For a zip whose skin.properties cannot be read the properties are empty, as
     * for a directory without one.
     */
    private SkinProperties getProperties() {
        if (props == null) {
            if (skinFile.isDirectory()) {
                props = new SkinProperties(skinFile);
            }
            else {
                try (InputStream is = IO.openFromZip(skinFile, getName()+"/skin.properties")) {
                    props = new SkinProperties(is);
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                    // No skin.properties lies under a zip file, so this gives empty properties
                    props = new SkinProperties(skinFile);
                }
            }
        }
        return props;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes only the name, matching equals.
        hash = 97 * hash + Objects.hashCode(getName());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SkinInfo other = (SkinInfo) obj;
        return Objects.equals(getName(), other.getName());
    }

    @Override
    public int compareTo(SkinInfo o) {
        // Plain String order, so it is case-sensitive and uppercase names sort before lowercase
        // ones.
        return getName().compareTo(o.getName());
    }

    /**
     * Unzips into bundled-skins/<name> under the config directory, recycling any earlier copy
     * first. After an unzip error, which is printed, the partial directory is deleted, so the
     * returned directory does not exist.
     */
    public File install() {
        if (!skinFile.isFile()) {
            throw new IllegalArgumentException("Not a zipped skin");
        }
        // The target is bundled-skins under the config directory, not the skins folder the zip
        // came from.
        File bundledSkinsDir = new File(MiniConfig.getMiniConfig().configDir, "bundled-skins");
        File unzippedDir = new File(bundledSkinsDir, getName());
        if (unzippedDir.exists()) {
            // An earlier copy is recycled first, so old files do not mix with the new ones.
            IO.recycle(unzippedDir);
        }
        try {
            Stopwatch sw = new Stopwatch().start();
            System.out.print("Unzipping skin "+getName()+": ");
            // Extracts into bundled-skins itself. The files land in unzippedDir because the
            // entries sit under a top-level folder named after the skin.
            IO.unzip(skinFile, unzippedDir.getParentFile());
            System.out.println(sw);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            IO.deleteDir(unzippedDir);
        }
        return unzippedDir;
    }
    
    @Override
    public String toString() {
        // Calling getVersion here loads and caches the properties as a side effect.
        return "SkinInfo { skinFile="+skinFile+" version="+getVersion()+ " }";
    }

}
