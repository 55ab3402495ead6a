/*
 * Presents album objects as a collection that can be filtered by category, type, visibility and a
 * custom predicate and cut into pages. Filtering methods and page return modified copies, so a
 * base Paginator can be reused for several views, while reset changes the instance itself. The
 * filtered list is built lazily in update on first use and cached in items until a filter change
 * clears it. Size and iteration both count within the selected page, or over all filtered items
 * when the page is -1.
 */
package se.dradedex.milenix;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Paginator extends AbstractCollection<AlbumObject> {
    private CategoryFilter categoryFilter = new CategoryFilter();
    private VisibleFilter visibleFilter = new VisibleFilter(categoryFilter);
    private final AlbumBean engine;
    /**
     * -1 means no paging: size and iteration cover every filtered item.
     */
    private int page = -1;
    private List<AlbumObject> items;
    private Collection<AlbumObject> allItems;
    
    public Paginator(AlbumBean engine, AlbumObject currentFolder) {
        this.engine = engine;
        allItems = currentFolder.getChildren();
    }

    public Paginator(AlbumBean engine, Collection<AlbumObject> allItems) {
        this.engine = engine;
        this.allItems = allItems;
    }
    
    /**
     * The category filter is copied, but allItems and the cached items list are shared with the
     * original.
     */
    public Paginator(Paginator original) {
        this.engine = original.engine;
        this.categoryFilter = new CategoryFilter(original.categoryFilter);
        this.categoryFilter.setNext(original.categoryFilter.getNext());
        this.visibleFilter = new VisibleFilter(categoryFilter);
        this.allItems = original.allItems;
        this.page = original.page;
        this.items = original.items;
    }
    
    /**
     * The cached items list is kept, since the filters are unchanged.
     */
    public Paginator page(int page) {
        Paginator clone = new Paginator(this);
        clone.page = page;
        return clone;
    }
    
    public int getPage() {
        return page;
    }
    
    @Override
    public int size() {
        update();
        // With 3 rows and 4 columns a page holds 12; for 30 items, page 2 gives min(12, 30 - 24) =
        // 6.
        return page == -1
            ? totalSize()
            : Math.min(getItemsPerPage(), totalSize() - page * getItemsPerPage());
    }
    
    public int totalSize() {
        update();
        return items.size();
    }

    public int totalPages() {
        update();
        // 30 items at 12 per page gives ceil(2.5) = 3; an empty list reports 1 page rather than 0.
        int res = (int)Math.ceil((float)totalSize()/getItemsPerPage());
        return res == 0 ? 1 : res;
    }

    public int getItemsPerPage() {
        // Rows of zero or less count as 999 rows, so all items fit on one page in practice.
        return (engine.getRows() > 0 ? engine.getRows() : 999) * engine.getCols();
    }
    
    public Paginator include(Category... cats) {
        Paginator clone = new Paginator(this);
        clone.categoryFilter.include(cats);
        // Clearing the cache forces the list to be refiltered with the new category rules.
        clone.items = null;
        return clone;
    }
    
    public Paginator exclude(Category... cats) {
        Paginator clone = new Paginator(this);
        clone.categoryFilter.exclude(cats);
        clone.items = null;
        return clone;
    }
    
    public Paginator include(String... types) {
        Paginator clone = new Paginator(this);
        clone.categoryFilter.include(types);
        clone.items = null;
        return clone;
    }
    
    public Paginator exclude(String... types) {
        Paginator clone = new Paginator(this);
        clone.categoryFilter.exclude(types);
        clone.items = null;
        return clone;
    }
    
    public Paginator dirs() {
        return include(Category.folder);
    }
    
    public Paginator nodirs() {
        return exclude(Category.folder);
    }

    public Paginator thumbnails() {
        return exclude(Category.folder, Category.webPage, Category.webLocation);
    }    

    public Paginator filter(Predicate<AlbumObject> filter) {
        Paginator clone = new Paginator(this);
        clone.categoryFilter.setNext(filter);
        clone.items = null;
        return clone;        
    }
    
    public Paginator reset() {
        page = -1;
        categoryFilter.reset();
        items = null;
        return this;
    }
    
    @Override
    public Iterator<AlbumObject> iterator() {
        update();
        return new PageIterator();
    }

    private void update() {
        if (items == null) {
            // Changes to allItems after this point are not seen until a filter change or reset
            // clears items.
            items = allItems.stream().filter(visibleFilter::test).collect(Collectors.toList());
        }
    }
    
    private class PageIterator implements Iterator<AlbumObject> {
        private int i = 0;
        
        private int index(int i) {
            // Converts a position within the page to an index in items; with no paging it is the
            // position itself.
            return (page == -1 ? 0 : page) * getItemsPerPage() + i;
        }

        @Override
        public boolean hasNext() {
            if (page == -1) {
                return i < totalSize();
            } else {
                return i < getItemsPerPage() && index(i) < totalSize();
            }
        }

        @Override
        public AlbumObject next() {
            try {
                // An index past the end is reported as NoSuchElementException, as the Iterator
                // contract expects.
                return items.get(index(i++));
            } catch (IndexOutOfBoundsException ex) {
                throw new NoSuchElementException("i=" + i);
            }
        }
    }
    
    private static class VisibleFilter extends AbstractAlbumObjectFilter {
        public VisibleFilter(AbstractAlbumObjectFilter next) {
            super(next);
        }

        @Override
        protected boolean doTest(AlbumObject ao) {
            return VISIBLE_FILTER.test(ao);
        }
    }
}
