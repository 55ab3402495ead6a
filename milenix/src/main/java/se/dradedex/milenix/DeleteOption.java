/*
 * Three constants whose names describe what a delete may keep.
 */
package se.dradedex.milenix;

public enum DeleteOption {
    KEEP_COMMENT,
    KEEP_META,
    KEEP_INCLUDED
}
