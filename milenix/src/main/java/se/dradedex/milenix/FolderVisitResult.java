/*
 * The result a folder visit returns: carry on or stop.
 */
package se.dradedex.milenix;

public enum FolderVisitResult {
	proceed, abort
}
