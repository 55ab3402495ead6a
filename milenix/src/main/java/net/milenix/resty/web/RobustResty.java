package net.milenix.resty.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * An implementation of the client interface that does not throw exceptions when receiving error
 * status codes from server.
 * <p/>
 * By default, the Resty client throws an Exception when receiving an error status code like
 * "404 Not Found" or "500 Server Error". If this is cumbersome, this RobustResty throws an
 * exception anyway (for code compatibility), but the thrown exception will contain the response
 * data from the server, if the cause is one that the server could provide data for.
 * <p/>
 * If this is true, the cause of the exception is of type RestyException and can be caught and
 * handled if desired.
 */
public class RobustResty extends Resty {

	public RobustResty() {
		super();
	}


	/**
	 * The cast relies on doGET returning the resource passed in, here always a RobustTextResource.
	 */
	public RobustTextResource text(URI anUri) throws IOException {
		return (RobustTextResource) doGET(anUri, new RobustTextResource());
	}


	public RobustTextResource text(URI anUri, AbstractContent content) throws IOException {
		return (RobustTextResource) doPOSTOrPUT(anUri, content, new RobustTextResource());
	}


	public RobustXMLResource xml(URI anUri) throws IOException {
		return (RobustXMLResource) doGET(anUri, new RobustXMLResource());
	}


	public RobustXMLResource xml(URI anUri, AbstractContent requestContent) throws IOException {
		return (RobustXMLResource) doPOSTOrPUT(anUri, requestContent, new RobustXMLResource());
	}


	/**
	 * Construct a form content with standard url encoding
	 */
	public static FormContent form(Map data) {
		return new FormContent(encodeFormData(data));
	}


	/**
	 * Joins pairs with '&' in the map's iteration order, so a LinkedHashMap keeps the field order.
	 * An empty map gives "". A null key or value throws NullPointerException through toString.
	 * Example: {a=1, b=x y} gives "a=1&b=x+y".
	 */
	private static String encodeFormData(Map data) {
		try {
			String result = "";
			Iterator it = data.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				// After the first pair the result is never empty, because each pair adds at least
				// '=', so this test works even for empty keys.
				if (!result.equals("")) {
					result += "&";
				}
				result += URLEncoder.encode(e.getKey().toString(), "UTF-8") + '='
						+ URLEncoder.encode(e.getValue().toString(), "UTF-8");
			}
			return result;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex); // UTF-8 is always supported
		}
	}


}
