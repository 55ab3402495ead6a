package net.milenix.component;

/**
 * An object with a checked state of its own, for lists of check boxes.
 */
public class Selectable<T> {

    private final T object;
    protected boolean selected;

    public Selectable(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The object's own text, shown by the list.
     */
    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
