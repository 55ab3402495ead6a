package net.milenix.resty.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * An XML resource implementation that does not throw exceptions on receiving error status codes
 * from the server, but instead captures the reponse status and content if available.
 */
public class RobustXMLResource extends XMLResource {

	public RobustXMLResource() {
		super();
	}


	/**
	 * The standard Java implementation does not provide us with any way to get to an error output
	 * stream, so we have to retrieve it manually and branch when an error occurs.
	 */
	void fill(URLConnection anUrlConnection) throws IOException {
		urlConnection = anUrlConnection;

		try {
			// An error status makes getInputStream throw; the body the server sent is then read
			// from getErrorStream.
			inputStream = anUrlConnection.getInputStream();
		} catch (IOException ex) {
			// Only valid for HttpURLConnection; any other connection type throws
			// ClassCastException.
			inputStream = ((HttpURLConnection) anUrlConnection).getErrorStream();
			if (inputStream == null) {
				throw ex; // Rethrow, we did all we could
			} else {
				// This resource now reads the error body, and the exception hands it to the
				// caller.
				throw new RestyException(ex.getMessage(), ex, this);
			}
		}
	}

}
