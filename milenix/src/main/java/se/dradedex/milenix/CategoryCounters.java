/*
 * Keeps one thread-safe integer tally per Category, indexed by the enum ordinal, and can copy,
 * merge, total and print them. Changes to a single category made through increase or
 * add(Category,int) are reported to PropertyChangeListeners under the category's name. Merging
 * another counter set with add(CategoryCounters) updates the tallies without firing events. The
 * listener support is created on the first registration, so counting does no event work until
 * someone listens.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.atomic.AtomicInteger;

public class CategoryCounters {
    /**
     * Sized to the number of Category constants so that each ordinal has its own slot; getCount,
     * add and every loop rely on this mapping.
     */
    private AtomicInteger[] counters = new AtomicInteger[Category.values().length];

    private PropertyChangeSupport changeSupport;

    public CategoryCounters() {
        for (int i=0; i<counters.length; i++)
            counters[i] = new AtomicInteger();
    }

    /**
     * Takes a snapshot of the original's current values; the new object shares no counters and no
     * listeners with it.
     */
    public CategoryCounters(CategoryCounters original) {
        for (int i=0; i<counters.length; i++)
            counters[i] = new AtomicInteger();
        for (int i=0; i<counters.length; i++)
            counters[i].addAndGet(original.counters[i].get());
    }

    public CategoryCounters increase(Category category)
    {
        return add(category, 1);
    }

    /**
     * Reads the old value before adding so listeners get both ends of the change: images at 4 plus
     * 3 fires old 4 and new 7. A value of 0 gives equal old and new values, and
     * PropertyChangeSupport fires nothing then.
     */
    public CategoryCounters add(Category category, int value) {
        int oldVal = counters[category.ordinal()].get();
        int newVal = counters[category.ordinal()].addAndGet(value);
        firePropertyChange(category.name(), oldVal, newVal);
        return this;
    }

    /**
     * Adds each slot of cnt into the matching slot here, firing no property change events.
     */
    public CategoryCounters add(CategoryCounters cnt) {
        for (int i=0; i<counters.length; i++)
            counters[i].addAndGet(cnt.counters[i].intValue());
        return this;
    }

    public int getCount(Category category)
    {
        return counters[category.ordinal()].intValue();
    }

    /**
     * Counts everything that is not a folder: 2 folders, 5 images and 1 video give a total of 8,
     * so this returns 6.
     */
    public int getFileCount()
    {
        int total = getTotalCount();
        return total - getCount(Category.folder);
    }

    public int getTotalCount()
    {
        int total = 0;
        for (AtomicInteger counter : counters)
            total += counter.intValue();
        return total;
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("CategoryCounters { ");
        for (Category cat : Category.values()) {
            buf.append(cat);
            buf.append("=");
            buf.append(getCount(cat));
            buf.append(" ");
        }
        buf.append("}");
        return buf.toString();
    }

    /**
     * Add a PropertyChangeListener that is notified of changes to
     * any of the category counters.
     *
     * @param listener  The PropertyChangeListener to be added
     *
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        // The first registration creates the support object; until then firePropertyChange returns
        // at once.
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove a PropertyChangeListener.
     *
     * @param listener  The PropertyChangeListener to be removed
     *
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Add a PropertyChangeListener for a specific property. The listener
     * will be invoked only when a call on firePropertyChange with the
     * name of that property is called with change notification.
     *
     * @param listener  The PropertyChangeListener to be added
     *
     */
    public synchronized void addPropertyChangeListener(Category category, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        // Registers under the category's name, which is the property name that add fires with, so
        // this listener hears only that category.
        changeSupport.addPropertyChangeListener(category.name(), listener);
    }

    protected void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
