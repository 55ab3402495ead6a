package se.dradedex.util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.milenix.util.Parameters;

/**
 * String helpers: shortening, tag stripping and the string forms of keyword sets, maps and
 * parameter lists used when beans are stored as text.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Cuts s to at most max characters. A cut string ends with an ellipsis, which counts as one
     * of the characters. Null stays null.
     */
    public static String limit(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        return max > 1 ? s.substring(0, max - 1) + '\u2026' : s.substring(0, Math.max(max, 0));
    }

    /**
     * Removes HTML tags, so "&lt;html&gt;A &lt;b&gt;bold&lt;/b&gt; word" gives "A bold word".
     * Entities are left as they are.
     */
    public static String stripTags(String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll("<[^>]*>", "");
    }

    /**
     * Splits a keyword list, as written by {@link #setToString}, into its keywords. Commas,
     * semicolons and tabs separate keywords; they are trimmed, blanks are dropped and the order is
     * kept. Null gives an empty set.
     */
    public static Set<String> stringToSet(String s) {
        Set<String> set = new LinkedHashSet<String>();
        if (s != null) {
            for (String item : s.split(",|;|\t")) {
                item = item.trim();
                if (item.length() > 0) {
                    set.add(item);
                }
            }
        }
        return set;
    }

    /**
     * Joins keywords with ", ", the form the XMP keyword list uses.
     */
    public static String setToString(Set<String> set) {
        return String.join(", ", set);
    }

    /**
     * Reads a map back from its toString form, "{a=1, b=2}" (the braces may be left out). Keys
     * and values are trimmed; an entry without "=" gets the value "".
     */
    public static Map stringToMap(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        s = s.trim();
        if (s.startsWith("{") && s.endsWith("}")) {
            s = s.substring(1, s.length() - 1);
        }
        for (String entry : s.split(", ")) {
            int eq = entry.indexOf('=');
            String key = (eq >= 0 ? entry.substring(0, eq) : entry).trim();
            if (key.length() > 0) {
                map.put(key, eq >= 0 ? entry.substring(eq + 1).trim() : "");
            }
        }
        return map;
    }

    /**
     * Reads a parameter list back from {@link Parameters#toString()}: one "name=value" pair a
     * line, split at the first "=".
     */
    public static Parameters stringToParameters(String s) {
        Parameters params = new Parameters();
        for (String line : s.split("\r?\n")) {
            if (line.length() > 0) {
                int eq = line.indexOf('=');
                params.add(eq >= 0 ? line.substring(0, eq) : line, eq >= 0 ? line.substring(eq + 1) : "");
            }
        }
        return params;
    }

    /**
     * Joins the parts that are neither null nor empty, with sep between them.
     */
    public static String concat(String sep, String... parts) {
        StringBuilder buf = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (buf.length() > 0) {
                    buf.append(sep);
                }
                buf.append(part);
            }
        }
        return buf.toString();
    }

    /**
     * "ResizePlugin" with suffix "Plugin" gives "Resize". Strings without the suffix are returned
     * as they are.
     */
    public static String stripSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /**
     * Two lower-case hex digits for each UTF-8 byte of s.
     */
    public static String toHexString(String s) {
        StringBuilder buf = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            buf.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return buf.toString();
    }
}
