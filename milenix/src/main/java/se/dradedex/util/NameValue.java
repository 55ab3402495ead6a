package se.dradedex.util;

/**
 * A value with a display name, for use in select lists. It shows as its name.
 */
public class NameValue<T> {
    public String name;
    public T value;

    public NameValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
