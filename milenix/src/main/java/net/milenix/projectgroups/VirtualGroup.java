package net.milenix.projectgroups;

/**
 * Marker for "virtual" groups.
 * Please note that this marker does not automatically give a group its virtual behavior.
 */
public interface VirtualGroup {
}
