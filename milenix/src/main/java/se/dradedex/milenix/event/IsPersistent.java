/*
 * Declares no members, so it only marks the types that implement it.
 */
package se.dradedex.milenix.event;

public interface IsPersistent {
}
