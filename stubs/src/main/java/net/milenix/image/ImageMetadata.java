/*
 * Stand-in for the image metadata of the program's native image codecs (AVIF, LibRaw), which no
 * registry serves. Those codecs cannot run here, so no reader hands one out; it only carries the
 * raw EXIF and XMP blocks that the program asks for.
 */
package net.milenix.image;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

public class ImageMetadata extends IIOMetadata {

	private byte[] xmp;
	private byte[] exif;

	public byte[] getXmp() {
		return xmp;
	}

	public void setXmp(byte[] xmp) {
		this.xmp = xmp;
	}

	public byte[] getEXIF() {
		return exif;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Holds no format of its own: an empty tree.
	 */
	@Override
	public Node getAsTree(String formatName) {
		return new IIOMetadataNode(formatName);
	}

	@Override
	public void mergeTree(String formatName, Node root) {
	}

	@Override
	public void reset() {
		xmp = null;
		exif = null;
	}
}
