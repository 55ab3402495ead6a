/*
 * Specializes the CaseInsensitiveHashMap base to AlbumObject values and adds no members.
 */
package se.dradedex.milenix;

import net.milenix.util.CaseInsensitiveHashMap;

public class NameMap extends CaseInsensitiveHashMap<AlbumObject> {
}
