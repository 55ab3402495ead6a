package se.dradedex.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces many search strings in one pass. At each position the longest search string that
 * matches wins ("ccc" before "cc"), and replaced text is never scanned again, so two strings can
 * be swapped for each other.
 */
public class Replacer {

    private final Map<String, String> replacements = new HashMap<String, String>();

    /** Search strings by first character, longest first */
    private final Map<Character, List<String>> byFirstChar = new HashMap<Character, List<String>>();

    /**
     * Adds a search string and its replacement. Adding a search string again changes its
     * replacement. An empty search string is ignored.
     */
    public void add(String search, String replace) {
        if (search.length() == 0) {
            return;
        }
        if (replacements.put(search, replace) == null) {
            List<String> list = byFirstChar.get(search.charAt(0));
            if (list == null) {
                list = new ArrayList<String>();
                byFirstChar.put(search.charAt(0), list);
            }
            int i = 0;
            while (i < list.size() && list.get(i).length() >= search.length()) {
                i++;
            }
            list.add(i, search);
        }
    }

    /**
     * The text with every search string replaced. Null stays null.
     */
    public String replace(String s) {
        if (s == null || replacements.isEmpty()) {
            return s;
        }
        StringBuilder buf = new StringBuilder(s.length() + 16);
        int i = 0;
        int len = s.length();
        nextChar:
        while (i < len) {
            List<String> candidates = byFirstChar.get(s.charAt(i));
            if (candidates != null) {
                for (String search : candidates) {
                    if (s.startsWith(search, i)) {
                        buf.append(replacements.get(search));
                        i += search.length();
                        continue nextChar;
                    }
                }
            }
            buf.append(s.charAt(i++));
        }
        return buf.toString();
    }

    /**
     * Reads all of in, and writes it to out with the replacements made. Neither is closed.
     */
    public void processStreams(Reader in, PrintWriter out) throws IOException {
        StringBuilder buf = new StringBuilder();
        char[] chars = new char[8192];
        int n;
        while ((n = in.read(chars)) != -1) {
            buf.append(chars, 0, n);
        }
        out.print(replace(buf.toString()));
        out.flush();
    }
}
