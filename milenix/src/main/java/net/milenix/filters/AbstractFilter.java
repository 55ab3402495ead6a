package net.milenix.filters;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.dradedex.util.annotations.Unbound;

/**
 * Base of the album-wide effects: keeps the property change listeners, whether the filter applies
 * to closeups and thumbnails, and the template that holds the filter's default settings.
 */
public abstract class AbstractFilter implements MileNixFilter {

    /**
     * Fires the property changes of the filter; a clone gets its own.
     */
    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private boolean closeups = true;
    private boolean thumbnails = true;
    /**
     * A copy of this filter holding the default settings, null when the defaults are those of a
     * new instance.
     */
    private transient AbstractFilter template;

    public AbstractFilter() {
    }

    public AbstractFilter(boolean closeups, boolean thumbnails) {
        this.closeups = closeups;
        this.thumbnails = thumbnails;
    }

    @Override
    public boolean isCloseups() {
        return closeups;
    }

    public void setCloseups(boolean closeups) {
        boolean oldCloseups = this.closeups;
        this.closeups = closeups;
        changeSupport.firePropertyChange("closeups", oldCloseups, closeups);
    }

    @Override
    public boolean isThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(boolean thumbnails) {
        boolean oldThumbnails = this.thumbnails;
        this.thumbnails = thumbnails;
        changeSupport.firePropertyChange("thumbnails", oldThumbnails, thumbnails);
    }

    /**
     * Stores a copy of the current settings as the defaults that {@link #getTemplate()} supplies.
     *
     * @return this filter
     */
    public MileNixFilter setAsTemplate() {
        template = copy();
        return this;
    }

    /**
     * Returns a new object holding this filter's default settings: a copy of the settings stored
     * by {@link #setAsTemplate()}, or else a new instance. Writing to it leaves the defaults as
     * they are.
     */
    @Unbound
    public Object getTemplate() {
        if (template != null) {
            return template.copy();
        }
        try {
            return getClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A shallow copy with listeners of its own.
     */
    private AbstractFilter copy() {
        try {
            AbstractFilter copy = (AbstractFilter) clone();
            copy.changeSupport = new PropertyChangeSupport(copy);
            copy.template = null;
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    @Override
    public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(prop, l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(prop, l);
    }
}
