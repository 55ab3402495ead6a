package net.milenix.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of name and value pairs, such as the options of a command line. A name may
 * appear more than once; an empty value stands for an option without a value.
 */
public class Parameters implements Iterable<Map.Entry<String, String>> {

    private final List<Map.Entry<String, String>> entries = new ArrayList<>();

    public void add(String name, String value) {
        entries.add(new AbstractMap.SimpleEntry<>(name, value));
    }

    /**
     * The value of the first pair with this name, or null.
     */
    public String get(String name) {
        for (Map.Entry<String, String> e : entries) {
            if (e.getKey().equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Removes every pair with this name and returns the first value removed, or null.
     */
    public String remove(String name) {
        String removed = null;
        for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext();) {
            Map.Entry<String, String> e = it.next();
            if (e.getKey().equals(name)) {
                if (removed == null) {
                    removed = e.getValue();
                }
                it.remove();
            }
        }
        return removed;
    }

    public boolean containsKey(String name) {
        for (Map.Entry<String, String> e : entries) {
            if (e.getKey().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return entries.iterator();
    }

    /**
     * One "name=value" pair a line, the form StringUtil.stringToParameters reads back.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> e : entries) {
            buf.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return buf.toString();
    }
}
