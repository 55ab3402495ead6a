/*
 * Horizontal placements; LogoFilter turns left, center and right into an x position.
 */
package net.milenix.filters;

public enum Alignment {
    left, center, right
}
