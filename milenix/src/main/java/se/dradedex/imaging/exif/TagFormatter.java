/*
 * Strategy that converts one raw EXIF tag value, given its directory, into a display value.
 */
package se.dradedex.imaging.exif;

import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;

import java.io.Serializable;

public interface TagFormatter extends Serializable
{
    public Object format(Directory exif, Object data) throws MetadataException;
}
