package se.dradedex.milenix;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.dradedex.io.LinkFile;

/**
 * Lazy depth-first view over album objects and their descendants. Nothing is cached, so every
 * iteration re-reads children and size() walks the whole tree.
 */
public class TreeCollection extends AbstractCollection<AlbumObject> {

	/**
	 * Exactly one of folder and objects is set. With folder, only its children are traversed and
	 * the folder itself is not returned.
	 */
	private AlbumObject folder; // Either this or objects != null
	private Collection<AlbumObject> objects;
	/**
	 * An empty set means excluded items and hidden folders are filtered out.
	 */
	private EnumSet<IncludeOption> opts = EnumSet.noneOf(IncludeOption.class);
	private boolean ordered = true;
	private Predicate<AlbumObject> filter;

	public TreeCollection(AlbumObject folder) {
		this.folder = folder;
	}

	public TreeCollection(AlbumObject folder, EnumSet<IncludeOption> opts) {
		this.folder = folder;
		this.opts = opts;
	}

	public TreeCollection(Collection<AlbumObject> objects) {
		this.objects = objects;
	}

	public TreeCollection(Collection<AlbumObject> objects, EnumSet<IncludeOption> opts) {
		this.objects = objects;
		this.opts = opts;
	}

	public Predicate<AlbumObject> getFilter() {
		return filter;
	}

	public TreeCollection filter(Predicate<AlbumObject> filter) {
		this.filter = filter;
		return this;
	}

	public static TreeCollection of(AlbumObject root) {
		return of(new AlbumObject[] { root });
	}

	public static TreeCollection of(Collection<AlbumObject> objects) {
		return new TreeCollection(objects);
	}

	public static TreeCollection of(AlbumObject[] objects) {
		return new TreeCollection(Arrays.asList(objects));
	}

	/**
	 * Children are fetched on each call with the current ordering flag, so a later ordered() call
	 * affects the next iteration.
	 */
	private Collection<AlbumObject> source() {
		return folder != null ? folder.getChildren(ordered) : objects;
	}

	public boolean isOrdered() {
		return ordered;
	}

	public TreeCollection ordered(boolean ordered) {
		this.ordered = ordered;
		return this;
	}

	@Override
	public Spliterator<AlbumObject> spliterator() {
		// A null children list from the folder shows up as a NullPointerException when
		// spliterator() is called on it, and is reported here with the folder path.
		try {
			return new TreeSpliterator(doFilter(source()).spliterator());
		} catch (NullPointerException ex) {
			throw new IllegalArgumentException("Null getChildren() for " + folder.getFile().getAbsolutePath());
		}
	}

	@Override
	public Iterator<AlbumObject> iterator() {
		return new TreeIterator(doFilter(source()).iterator());
	}

	/**
	 * Counts by full traversal, so the cost is O(tree size) on every call.
	 */
	@Override
	public int size() {
		int count = 0;
		for (AlbumObject ao : this)
			count++;
		return count;
	}

	/**
	 * Pre-order traversal: a folder is returned before its children. The parent iterator is pushed
	 * on the stack while its subtree is walked.
	 */
	private class TreeIterator implements Iterator<AlbumObject> {
		private Iterator<AlbumObject> it;
		private final Deque<Iterator<AlbumObject>> stack = new ArrayDeque<>();
		/**
		 * Folders are keyed by their link-resolved directory, so a link back to an ancestor, or
		 * two links to one place, are descended into only once.
		 */
		private final Set<File> visited = new HashSet<>();

		public TreeIterator(Iterator<AlbumObject> it) {
			this.it = it;
		}

		/**
		 * Pending stack iterators are checked because the current one can be exhausted while a
		 * parent still has items.
		 */
		@Override
		public boolean hasNext() {
			if (it.hasNext())
				return true;
			for (Iterator<AlbumObject> pending : stack)
				if (pending.hasNext())
					return true;
			return false;
		}

		@Override
		public AlbumObject next() {
			if (it.hasNext()) {
				AlbumObject next = it.next();

				File targetDir = LinkFile.targetOf(next.getFile());
				// A folder already seen is still returned, but its children are not visited again.
				if (next.isFolder() && !visited.contains(targetDir)) {
					visited.add(targetDir);
					List<AlbumObject> children = next.getChildren(ordered);
					if (children != null) {
						stack.push(it);
						it = doFilter(children).iterator();
					}
				}

				return next;
			}
			// Recursion depth here is bounded by the number of exhausted stacked iterators, at
			// most the tree depth.
			if (!stack.isEmpty()) {
				it = stack.pop();
				return next();
			}
			throw new NoSuchElementException();
		}
	}

	/**
	 * Acts as its own Consumer so that one element can be pulled from the inner spliterator into
	 * currentAO.
	 */
	private class TreeSpliterator implements Spliterator<AlbumObject>, Consumer<AlbumObject> {
		private Spliterator<AlbumObject> it;
		private final Deque<Spliterator<AlbumObject>> stack = new ArrayDeque<>();
		/**
		 * Holds elements drained by trySplit. They are served before the inner spliterator
		 * resumes.
		 */
		private final Queue<AlbumObject> queue = new LinkedList<>();
		// We use ConcurrentHashMap in combination with
		// putIfAbsent() instead of a Set in order to do a thread-safe
		// test-and-set operation, as the map is shared between
		// all spliterators split off from this one.
		final private ConcurrentHashMap<File, Boolean> visited;
		private AlbumObject currentAO;

		public TreeSpliterator(Spliterator<AlbumObject> it,
				ConcurrentHashMap<File, Boolean> visited) {
			this.it = it;
			this.visited = visited;
		}

		public TreeSpliterator(Spliterator<AlbumObject> it) {
			this(it, new ConcurrentHashMap<File, Boolean>());
		}

		// If there's a queued item from trySplit()
		// use that instead of calling doTryAdvance.
		@Override
		public boolean tryAdvance(Consumer<? super AlbumObject> action) {
			AlbumObject queued = queue.poll();
			if (queued != null) {
				action.accept(queued);
				return true;
			}

			return doTryAdvance(action);
		}

		/**
		 * Same pre-order descent as TreeIterator. The folder is handed to the action before its
		 * children are pushed.
		 */
		private boolean doTryAdvance(Consumer<? super AlbumObject> action) {
			boolean ret = it.tryAdvance(this);

			if (ret) {
				action.accept(currentAO);

				File targetDir = LinkFile.targetOf(currentAO.getFile());
				if (currentAO.isFolder()
						&& visited.putIfAbsent(targetDir, Boolean.TRUE) == null) {
					List<AlbumObject> children = currentAO.getChildren(ordered);
					if (children != null) {
						stack.push(it);
						it = doFilter(children).spliterator();
						// A folder without subfolders gets a LeafOnlySpliterator,
						// whose splits need no tree handling.
						if (!children.stream().filter(ao -> ao.isFolder()).findAny().isPresent())
							it = new LeafOnlySpliterator<>(it);
					}
				}
			} else {
				if (!stack.isEmpty()) {
					it = stack.pop();
					// Continues in the parent without polling the queue, so drained elements
					// keep their order.
					return doTryAdvance(action);
				}
			}
			return ret;
		}

		/**
		 * Leaf splits stay unwrapped. Any other split becomes a TreeSpliterator that shares the
		 * visited map, so subtrees are still descended into.
		 */
		private final Spliterator<AlbumObject> wrap(Spliterator<AlbumObject> sub) {
			if (sub instanceof LeafOnlySpliterator)
				return sub;
			return new TreeSpliterator(sub, visited);
		}

		// If the sub-Spliterator supports splitting, let it do so
		// and wrap it into a new TreeSpliterator with the shared visited set
		// (to avoid duplicate detections of folders in more than one thread).
		// If that Spliterator cannot be split,
		// empty it into the queue until we got more stuff.
		@Override
		public Spliterator<AlbumObject> trySplit() {
			Spliterator<AlbumObject> sub = it.trySplit();
			if (sub != null)
				return wrap(sub);
			if (!(it instanceof LeafOnlySpliterator)) {
				// Draining consumes elements into the queue. They are still returned by this
				// spliterator afterwards, just not by the split-off part.
				while (doTryAdvance(ao -> queue.add(ao))) {
					sub = trySplit();
					if (sub != null)
						return wrap(sub);
				}
			}
			return null;
		}

		@Override
		public long estimateSize() {
			// The tree size is unknown without walking it, so the size is reported as unbounded
			// and SIZED is not claimed.
			return Long.MAX_VALUE;
		}

		@Override
		public int characteristics() {
			return Spliterator.NONNULL | Spliterator.ORDERED | Spliterator.DISTINCT;
		}

		// Consumer implementation to extract single item from sub-tryAdvance
		@Override
		public void accept(AlbumObject ao) {
			currentAO = ao;
		}
	}

	/**
	 * With both EXCLUDED and HIDDEN set and no filter, the source collection is returned as is,
	 * with no copy. Otherwise a new list is built.
	 */
	private Collection<AlbumObject> doFilter(Collection<AlbumObject> all) {
		if (opts.contains(IncludeOption.EXCLUDED)
				&& opts.contains(IncludeOption.HIDDEN)
				&& filter == null)
			return all;

		return all.stream()
		.filter(ao
				-> ((opts.contains(IncludeOption.EXCLUDED)
						|| (opts.contains(IncludeOption.EXCLUDED_FILES) && !ao.isFolder())
						|| ao.isIncluded())
						&& (opts.contains(IncludeOption.HIDDEN) || (!ao.isFolder() || !ao.isHidden())))
						).filter(ao -> filter != null ? filter.test(ao) : true)
		.collect(Collectors.toList());
	}

	// Marks a spliterator over a folder without subfolders.
	// Splits keep this type, so they are not wrapped as TreeSpliterators.
	private static final class LeafOnlySpliterator<AlbumObject>
			implements Spliterator<AlbumObject> {
		Spliterator<AlbumObject> split;

		public LeafOnlySpliterator(Spliterator<AlbumObject> split) {
			this.split = split;
		}

		@Override
		public boolean tryAdvance(Consumer<? super AlbumObject> action) {
			return split.tryAdvance(action);
		}

		@Override
		public Spliterator<AlbumObject> trySplit() {
			// Wrapping each split keeps the leaf marker, so splits are never turned into tree
			// traversals.
			Spliterator<AlbumObject> sub = split.trySplit();
			return sub != null ? new LeafOnlySpliterator<>(sub) : null;
		}

		@Override
		public long estimateSize() {
			return split.estimateSize();
		}

		@Override
		public int characteristics() {
			return split.characteristics();
		}
	}
}
