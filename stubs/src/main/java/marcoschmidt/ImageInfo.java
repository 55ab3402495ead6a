/*
 * Stand-in for marcoschmidt.ImageInfo (Marco Schmidt's image information class), which no Maven
 * registry serves. Only the members the program calls are here, and only JPEG files are
 * recognised: check() reads the JPEG segments up to the image data and collects the text of the
 * comment (COM) segments.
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
	 * @return true if the input is a JPEG file whose segments could be read
	 */
	public boolean check() {
		comments.clear();
		try {
			DataInputStream din = new DataInputStream(in);
			if (din.readUnsignedByte() != 0xFF || din.readUnsignedByte() != 0xD8)
				return false;
			while (true) {
				int marker = din.readUnsignedByte();
				if (marker != 0xFF)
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
				if (type == 0xFE && collectComments)
					comments.add(toString(data));
			}
		} catch (IOException ex) {
			return false;
		}
	}

	private String toString(byte[] data) throws UnsupportedEncodingException {
		return (encoding == null) ? new String(data) : new String(data, encoding);
	}

	public int getNumberOfComments() {
		return comments.size();
	}

	public String getComment(int index) {
		return comments.get(index);
	}
}
