/*
 * Regroups the objects of a tree into folders under newRoot, each named by the upper-cased first
 * character of one attribute. transform resolves the getter by reflection from groupBy, for
 * example "name" to getName, and stores it in func. It then streams the objects, drops those whose
 * cleaned value is empty, sorts them case-insensitively and adds each to its letter folder, which
 * is created on first use. add and safeString rely on func, which transform sets before streaming,
 * and func is transient. equals, hashCode and copy consider only groupBy.
 */
package se.dradedex.milenix.structure;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.Function;

import net.milenix.ObjectException;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;
import se.dradedex.util.IO;

/**
 * Groups album objects into folders named by the initial letter
 * of a chosen attribute.
 */
public class AlphabeticalTransformer implements Transformer<AlphabeticalTransformer> {
    private String groupBy = "name";
    private transient Function<AlbumObject, String> func;

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        try {
            // The getter must be a public no-argument method of AlbumObject, and its result is
            // cast to String.
            final Method method = AlbumObject.class.getMethod(getGetterMethodName(groupBy));
            func = ao -> {
                try {
                    return (String) method.invoke(ao);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    throw new ObjectException(ao, ex);
                }
            };
        } catch (NoSuchMethodException | SecurityException ex) {
            throw new RuntimeException(ex);
        }
        Support.toStream(tree, false)
                .filter(ao -> safeString(ao, func).length() > 0)  // Only nonempty
                .sorted((o1, o2) -> safeString(o1, func).compareToIgnoreCase(safeString(o2, func)))
                .forEach(ao -> {
                    add(ao, newRoot);
                });
        return newRoot;
    }

    private void add(final AlbumObject ao, VirtualFolder parent) {
        // The initial comes from the cleaned value, the same one used to filter and sort, so all
        // three agree. For example, a value of "  apple" gives folder "A".
        String initial = Character.toString(safeString(ao, func).charAt(0)).toUpperCase();
        VirtualFolder folder = (VirtualFolder) parent.getChild(initial);
        if (folder == null) {
            // Backing the folder with a VirtualDirectory makes it report itself as a directory
            // even though it is not on disk.
            folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), initial), parent, parent.getFactory());
            parent.add(folder);
        }
        folder.addFileOf(ao);
    }

    private String safeString(AlbumObject ao, Function<AlbumObject, String> func) {
        String s = func.apply(ao);
        // Trimming comes first, so leading spaces do not decide the initial or the sort order.
        s = s.trim();
        s = IO.webSafe(s);
        return s;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    private static String getGetterMethodName(String attributeName) {
        // Example: "date" becomes "getDate". An empty attribute name fails at charAt(0).
        return "get" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.groupBy);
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
        final AlphabeticalTransformer other = (AlphabeticalTransformer) obj;
        return Objects.equals(this.groupBy, other.groupBy);
    }

    @Override
    public AlphabeticalTransformer copy() {
        AlphabeticalTransformer copy = new AlphabeticalTransformer();
        copy.groupBy = groupBy;
        return copy;
    }
}
