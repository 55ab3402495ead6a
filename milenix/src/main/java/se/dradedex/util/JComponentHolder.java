package se.dradedex.util;

/**
 * Marker for classes whose component fields are bound by name (BeanBinder, PropertyBinder,
 * MapBinder). The fields of superclasses are included as long as they implement this interface
 * too.
 */
public interface JComponentHolder {
}
