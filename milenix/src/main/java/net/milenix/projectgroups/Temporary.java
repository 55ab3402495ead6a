package net.milenix.projectgroups;

/**
 * Used to mark selected nodes as temporary.
 */
public interface Temporary {
}
