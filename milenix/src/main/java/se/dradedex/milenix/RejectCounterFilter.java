/*
 * Passes the wrapped predicate's verdict through unchanged. For each object that is rejected but
 * passes VISIBLE_FILTER, it adds one to that object's category count in the inherited
 * CategoryCounters.
 */
package se.dradedex.milenix;

import java.util.function.Predicate;

public class RejectCounterFilter extends CategoryCounters implements AlbumObjectFilter {
    private final Predicate<AlbumObject> next;

    public RejectCounterFilter(Predicate<AlbumObject> next) {
        this.next = next;
    }

    @Override
    public boolean test(AlbumObject ao) {
        boolean ret = next.test(ao);
        if (!ret) {
            if (VISIBLE_FILTER.test(ao)) {
                add(ao.getCategory(), 1);
            }
        }
        return ret;
    }
}
