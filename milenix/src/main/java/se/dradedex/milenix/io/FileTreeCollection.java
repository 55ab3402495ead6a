/*
 * Presents a directory's contents, or a given set of top-level files, as a lazily walked
 * collection of Files in depth-first pre-order. Both iterator() and spliterator() first call
 * source(), which assigns a fresh visited set to the shared field and returns the top-level
 * entries. TreeIterator or TreeSpliterator then lists each directory the first time it is reached.
 * It pushes the parent's cursor onto a stack and pops it once the children run out. Nothing is
 * stored between traversals, so size() and every other walk list the tree from disk again.
 */
package se.dradedex.milenix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import se.dradedex.io.CachedFile;

/**
 * Collection that does a depth-first listing of a directory tree.
 * Directories already visited are not listed again, so cyclic structures
 * are handled, for example a tree built from VirtualDirectory objects
 * with multiple parents.
 */
public class FileTreeCollection extends AbstractCollection<File> {
    static AtomicLong splitCount = new AtomicLong(0);

    private File dir;
    private Collection<File> objects;
    private FileFilter fileFilter;
    /**
     * A concurrent key set, so spliterator parts running on different threads can add to it at the
     * same time.
     */
    private Set<File> visited;

    public FileTreeCollection(File dir) {
        this.dir = dir;
    }

    public FileTreeCollection(File dir, FileFilter filter) {
        this.dir = dir;
        this.fileFilter = filter;
    }

    public FileTreeCollection(Collection<File> objects) {
        this.objects = objects;
    }

    public FileTreeCollection(File[] objects, FileFilter filter) {
        this.objects = Arrays.asList(objects);
        this.fileFilter = filter;
    }

    public FileTreeCollection(File[] objects) {
        this.objects = Arrays.asList(objects);
    }

    public FileTreeCollection(Collection<File> objects, FileFilter filter) {
        this.objects = objects;
        this.fileFilter = filter;
    }

    public static FileTreeCollection of(Collection<File> objects) {
        return new FileTreeCollection(objects);
    }

    /**
     * With a root directory, the root is marked visited and only its listing is returned, so the
     * root itself is never an element. With explicit objects, those objects are the top level, and
     * any directories among them are descended into.
     */
    private Collection<File> source() {
        visited = ConcurrentHashMap.newKeySet();
        if (dir != null) {
            visited.add(dir);
        }
        return dir != null ? Arrays.asList(CachedFile.listFiles(dir, fileFilter)) : objects;
    }

    @Override
    public Spliterator<File> spliterator() {
        // Arrays.asList throws NullPointerException when the root's listing is null, for example
        // for an unreadable directory. It is rethrown as IllegalArgumentException naming that
        // directory.
        try {
            return new TreeSpliterator(source().spliterator());
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException("Null getChildren() for " + dir.getAbsolutePath());
        }
    }

    @Override
    public Iterator<File> iterator() {
        return new TreeIterator(source().iterator());
    }

    /**
     * Counts by a full traversal, so each call lists every directory again, and an unreadable
     * directory throws here too.
     */
    @Override
    public int size() {
        int count = 0;
        Iterator<File> it = iterator();
        while (it.hasNext()) {
            it.next();
            count++;
        }
        return count;
    }

    /**
     * it is the cursor over the current directory's entries, and stack holds the cursors of the
     * enclosing levels.
     */
    private class TreeIterator implements Iterator<File> {
        private Iterator<File> it;
        private final Deque<Iterator<File>> stack = new ArrayDeque<>();

        public TreeIterator(Iterator<File> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            if (it.hasNext()) {
                return true;
            }
            // The current level can be empty while an outer level still has entries. Example: root
            // [a/, b] with a/ empty; after a is returned, it is empty but the stacked root cursor
            // still has b.
            for (Iterator i : stack) {
                if (i.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public File next() {
            if (it.hasNext()) {
                File next = it.next();
                // The visited check stops a directory reached through two parents from being
                // listed twice. The directory itself is still returned each time it is reached.
                if (next.isDirectory() && !visited.contains(next)) {
                    visited.add(next);
                    CachedFile[] contents = CachedFile.listFiles(next, fileFilter);
                    if (contents == null) {
                        throw new UncheckedIOException(new IOException("Can't access " + next));
                    }
                    List<File> children = Arrays.asList(contents);
                    // The parent cursor is saved so its remaining entries resume after all the
                    // children, which gives pre-order.
                    stack.push(it);
                    it = children.iterator();
                }
                return next;
            }
            if (!stack.isEmpty()) {
                it = stack.pop();
                // Pops one level and retries, recursing once for each exhausted level in a row.
                return next();
            }
            throw new NoSuchElementException();
        }
    }

    /**
     * Acts as its own Consumer, so the wrapped spliterator's tryAdvance hands the element over
     * through currentFile.
     */
    private class TreeSpliterator implements Spliterator<File>, Consumer<File> {
        private Spliterator<File> it;
        private final Deque<Spliterator<File>> stack = new ArrayDeque<>();
        private File currentFile;
        private File dir;

        public TreeSpliterator(Spliterator<File> it) {
            this.it = it;
        }

        private TreeSpliterator(Spliterator<File> it, File dir) {
            this.it = it;
            this.dir = dir;
        }

        @Override
        public boolean tryAdvance(Consumer<? super File> action) {
            boolean ret = it.tryAdvance(this);
            if (ret) {
                action.accept(currentFile);
                // visited.add tests and inserts in one step, so only one thread descends into a
                // directory that is shared between parallel parts.
                if (currentFile.isDirectory() && visited.add(currentFile)) {
                    CachedFile[] contents = CachedFile.listFiles(currentFile, fileFilter);
                    if (contents == null) {
                        throw new UncheckedIOException(new IOException("Can't access " + currentFile));
                    }
                    List<File> children = Arrays.asList(contents);
                    stack.push(it);
                    // The children are wrapped in a nested TreeSpliterator, so deeper levels are
                    // handled by that spliterator's own stack.
                    it = new TreeSpliterator(children.spliterator(), dir);
                }
            } else if (!stack.isEmpty()) {
                it = stack.pop();
                return tryAdvance(action);
            }
            return ret;
        }

        @Override
        public Spliterator<File> trySplit() {
            // Only the current level's cursor is split; the stacked outer levels stay with this
            // spliterator.
            Spliterator<File> sub = it.trySplit();
            if (sub != null) {
                return new TreeSpliterator(sub, dir);
            }
            return null;
        }

        @Override
        public long estimateSize() {
            // The size is unknown until the tree is listed, and Long.MAX_VALUE is the Spliterator
            // convention for an unknown size.
            return Long.MAX_VALUE;
        }

        @Override
        public int characteristics() {
            // SIZED is not reported, matching the unknown estimate.
            return NONNULL | IMMUTABLE;
        }

        @Override
        public void accept(File f) {
            this.currentFile = f;
        }

        @Override
        public String toString() {
            return "Spliterator for " + dir;
        }
    }
}
