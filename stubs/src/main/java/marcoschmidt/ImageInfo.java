/*
 * Stand-in for marcoschmidt.ImageInfo (Marco Schmidt's image information class), which no Maven
 * registry serves. Only the members the program calls are here, and only GIF and JPEG files are
 * recognised: check() reads the GIF header, or the JPEG segments up to the image data, for the
 * width and height and collects the text of the JPEG comment (COM) segments.
 */
package marcoschmidt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ImageInfo {
	private InputStream in;
	private boolean collectComments;
	private String encoding;
	private final List<String> comments = new ArrayList<String>();
	private int width;
	private int height;
	private String formatName;

	public void setInput(InputStream in) {
		this.in = in;
	}

	public void setCollectComments(boolean collectComments) {
		this.collectComments = collectComments;
	}

	/**
	 * The character encoding of the comment texts; null means the platform default.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return true if the input is a GIF or JPEG file whose header could be read
	 */
	public boolean check() {
		comments.clear();
		try {
			DataInputStream din = new DataInputStream(in);
			int b1 = din.readUnsignedByte(), b2 = din.readUnsignedByte();
			if (b1 == 'G' && b2 == 'I')
				return checkGif(din);
			if (b1 == 0xFF && b2 == 0xD8)
				return checkJpeg(din);
			return false;
		} catch (IOException ex) {
			return false;
		}
	}

	private boolean checkGif(DataInputStream din) throws IOException {
		byte[] rest = new byte[4]; // "F87a" or "F89a"
		din.readFully(rest);
		if (rest[0] != 'F')
			return false;
		width = din.readUnsignedByte() | din.readUnsignedByte() << 8;
		height = din.readUnsignedByte() | din.readUnsignedByte() << 8;
		formatName = "GIF";
		return true;
	}

	private boolean checkJpeg(DataInputStream din) throws IOException {
		formatName = "JPEG";
		while (true) {
			if (din.readUnsignedByte() != 0xFF)
				return false;
			int type = din.readUnsignedByte();
			while (type == 0xFF) // Fill bytes
				type = din.readUnsignedByte();
			if (type == 0xD9 || type == 0xDA) // End of image or start of scan
				return true;
			if (type >= 0xD0 && type <= 0xD7 || type == 0x01) // No length
				continue;
			int length = din.readUnsignedShort() - 2;
			if (length < 0)
				return false;
			byte[] data = new byte[length];
			din.readFully(data);
			if (type == 0xFE && collectComments) {
				comments.add((encoding == null) ? new String(data) : toString(data));
			} else if (type >= 0xC0 && type <= 0xCF && type != 0xC4 && type != 0xC8 && type != 0xCC && length >= 5) {
				// Start of frame: precision, height, width
				height = (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
				width = (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
			}
		}
	}

	private String toString(byte[] data) throws UnsupportedEncodingException {
		return new String(data, encoding);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getFormatName() {
		return formatName;
	}

	public int getNumberOfComments() {
		return comments.size();
	}

	public String getComment(int index) {
		return comments.get(index);
	}
}
