/*
 * Holds a project's settings as three maps: main properties, skin variables and user variables.
 * They are built either empty or from an AlbumBean, by binding its bean properties and copying its
 * two variable maps. unionEquals and compareUnion compare two settings leniently: main and skin
 * keys absent from the other side are skipped, and ignoreKeys are left out of main. save flattens
 * all three maps into one Properties stream with "user." and "skin." key prefixes, and
 * getInputStream returns the same output from memory. imageRelated copies out the image settings
 * and the numbered filter user variables.
 */
package se.dradedex.milenix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.PrintSafeHashMap;

/**
 * Holds project settings
 */
public class ProjectSettings {
    /**
     * Bean properties of the engine; the userVariables and skinVariables entries are removed
     * because those values live in the skin and user maps.
     */
    public Properties main;
    public Map<String, Object> skin;
    public Map<String, String> user;
    /**
     * Main keys that unionEquals and compareUnion never compare; filled in the static block.
     */
    private static final Set<String>  ignoreKeys = new HashSet<>();
    static final Set<String> SPECIFIC_KEYS = new HashSet<>();

    public ProjectSettings() {
        main = new Properties();
        skin = new PrintSafeHashMap();
        user = new PrintSafeHashMap();
    }

    /**
     * this() runs first so the skin and user maps exist before putAll. Any failure, from binding
     * or from the engine's getters, is rethrown wrapped in a RuntimeException.
     */
    public ProjectSettings(AlbumBean engine) {
        this();
        try {
            main = BeanBinder.getProperties(engine);
            // Without these removals the variables would be held twice, once in main and once in
            // the separate maps that save writes with their own prefixes.
            main.remove("userVariables");
            main.remove("skinVariables");
            skin.putAll(engine.getSkinVariables());
            user.putAll(engine.getUserVariables());
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static String filterKey(int i) {
        return "filter" + i;
    }

    /**
     * Returns new settings with only the listed main keys that are present here, plus the filter
     * user variables; the skin map stays empty.
     */
    public ProjectSettings imageRelated() {
        ProjectSettings ir = new ProjectSettings();
        copyProps(main, ir.main, "imageSize", "thumbSize", "folderThumbSize", "scalingMethod", "sharpenPercent", "qualityPercent",
                "highQualityThumbs", "keepMetaData", "hiDPIImages", "hiDPIThumbs", "qualityPercentWebP", "smoothScalingType",
                "creator", "rights", "rightsURL", "thumbVariants", "imageVariants");
        // Copies filter1, filter2, … and stops at the first missing index. With filter1, filter2
        // and filter4 set, only filter1 and filter2 are copied.
        for (int i = 1; user.get(filterKey(i)) != null; i++) {
            ir.user.put(filterKey(i), user.get(filterKey(i)));
        }
        return ir;
    }

    static {
        ignoreKeys.add("cpuCores");
        ignoreKeys.add("albumWidth");
        ignoreKeys.add("albumHeight");
        ignoreKeys.add("mileNixVersion");
        ignoreKeys.add("slides");
        ignoreKeys.add("internalVersion");
        ignoreKeys.add("displayVersion");
        SPECIFIC_KEYS.add("directory");
        SPECIFIC_KEYS.add("outputDirectory");
        SPECIFIC_KEYS.add("accountProfileName");
        SPECIFIC_KEYS.add("remoteDirectory");
        SPECIFIC_KEYS.add("notes");
    }
    /**
     * Makes log print one blank line before the first difference of each unionEquals call;
     * unionEquals resets it at the start.
     */
    private boolean firstLog = true;
    /**
     * Returns true if and only if the user variables of src and dst are equal and every
     * main (except ignored keys) and skin property in the src is equal or not present in dst.
     * @param other the dst settings to check against.
     * @return true if this is a subset of the dst settings
     */
    public boolean unionEquals(ProjectSettings other) {
        firstLog  = true;
        boolean equals = true;
        // In debug mode every difference is printed and the loops run to the end. Otherwise the
        // method returns false at the first difference found.
        if (!user.equals(other.user)) {
            equals = false;
            if (!Config.getConfig().isDebugMode()) return false;
            System.out.println("User variable difference detected:");
            System.out.println(user +"\n vs\n" + other.user);
        }
        for (Map.Entry e : main.entrySet()) {
            if (ignoreKeys.contains((String)e.getKey()) ) continue;
            // A main key that is missing in other is not a difference. Keys that exist only in
            // other are never looked at, because only this side's entries are iterated.
            if (!other.main.containsKey(e.getKey())) continue;
            if (!e.getValue().equals(other.main.get(e.getKey()))) {
                equals = false;
                if (Config.getConfig().isDebugMode()) log("main", e, other.main.get(e.getKey()));
                else return false;
            }
        }
        for (Map.Entry e : skin.entrySet()) {
            if (!other.skin.containsKey(e.getKey())) continue;
            if (!e.getValue().equals(other.skin.get(e.getKey()))) {
                equals = false;
                if (Config.getConfig().isDebugMode()) log("skin", e, other.skin.get(e.getKey()));
                else return false;
            }
        }
        return equals;
    }

    /**
     * User variables are compared both ways with Objects.equals, so a key missing on either side
     * counts. For example, this {a=1} against other {a=1, b=2} gives user {b}. Main and skin keys
     * count only when both sides hold them with unequal values. Unlike unionEquals, ignoreKeys is
     * applied to skin as well.
     */
    public Differences compareUnion(ProjectSettings other) {
        Differences diff = new Differences();
        for (Map.Entry e : user.entrySet()) {
            if (!Objects.equals(e.getValue(), other.user.get(e.getKey()))) diff.user.add((String)e.getKey());
        }
        for (Map.Entry e : other.user.entrySet()) {
            if (!Objects.equals(e.getValue(), user.get(e.getKey()))) diff.user.add((String)e.getKey());
        }
        for (Map.Entry e : main.entrySet()) {
            if (ignoreKeys.contains((String)e.getKey())) continue;
            if (other.main.containsKey(e.getKey())) {
                if (!e.getValue().equals(other.main.get(e.getKey()))) {
                    diff.main.add((String)e.getKey());
                }
            }
        }
        for (Map.Entry e : skin.entrySet()) {
            if (ignoreKeys.contains(e.getKey())) continue;
            if (other.skin.containsKey(e.getKey())) {
                if (!e.getValue().equals(other.skin.get(e.getKey()))) {
                    diff.skin.add((String)e.getKey());
                }
            }
        }
        return diff;
    }

    /**
     * Prints only in debug mode, as one line per differing key with both values.
     */
    private void log(String context, Map.Entry e, Object otherVal) {
        if (Config.getConfig().isDebugMode()) {
            if (firstLog) {
                System.out.println("");
                firstLog = false;
            }
            System.out.println(context + " property '" + e.getKey() + "' difference: '" + e.getValue() + "' vs '" + otherVal + "'");
        }
    }

    /**
     * Combines the same three maps that equals compares, so equal settings get equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 19 * hash + (this.main != null ? this.main.hashCode() : 0);
        hash = 19 * hash + (this.skin != null ? this.skin.hashCode() : 0);
        hash = 19 * hash + (this.user != null ? this.user.hashCode() : 0);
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
        final ProjectSettings other = (ProjectSettings) obj;
        // Fields that are the same reference, including both null, count as equal. Otherwise this
        // side must be non-null and equal to the other side.
        if (this.main != other.main && (this.main == null || !this.main.equals(other.main))) {
            return false;
        }
        if (this.skin != other.skin && (this.skin == null || !this.skin.equals(other.skin))) {
            return false;
        }
        if (this.user != other.user && (this.user == null || !this.user.equals(other.user))) {
            return false;
        }
        return true;
    }

    /**
     * try-with-resources closes the file stream even when writing fails.
     */
    public void save(File f) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            save(fos);
        }
    }

    /**
     * User and skin entries are set after main, so a main key already named like "user.x" or
     * "skin.x" would be overwritten.
     */
    public void save(OutputStream os) throws IOException {
        Properties props = new Properties();
        props.putAll(main);
        addUserVariables(props);
        addSkinVariables(props);
        props.store(os, "mileNix Project");
    }

    /**
     * Serializes through save into a byte array, so the stream reflects the settings at call time.
     */
    public InputStream getInputStream() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        save(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    private void addUserVariables(Properties props) {
        for (Map.Entry<String, String> item : user.entrySet()) {
            props.setProperty("user." + item.getKey(), item.getValue().toString());
        }
    }

    private void addSkinVariables(Properties props) {
        for (Map.Entry<String, Object> item : skin.entrySet()) {
            props.setProperty("skin." + item.getKey(), item.getValue().toString());
        }
    }

    /**
     * Keys that have no value in from are skipped, so to keeps whatever it already had for them.
     */
    private void copyProps(Properties from, Properties to, String... propertyNames) {
        for (String name : propertyNames) {
            String val = from.getProperty(name);
            if (val != null) {
                to.setProperty(name, val);
            }
        }
    }

    /**
     * Names of the keys that differ, one set per section, filled by compareUnion.
     */
    public static class Differences {
        public Set<String> main = new HashSet<>();
        public Set<String> skin = new HashSet<>();
        public Set<String> user = new HashSet<>();

    }
}
