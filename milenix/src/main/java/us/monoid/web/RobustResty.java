package us.monoid.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Similar to {@link Resty}, but any http error will be wrapped in a {@link RestyException} thrown on
 * a {@link RobustTextResource} or {@link RobustXMLResource}.
 */
public class RobustResty
	extends Resty
	{
	/**
	 * Perform an HTTP-request and format the response as a String.
	 * Default is an HTTP GET.
	 */
	@Override
	public RobustTextResource text( URI anUri )
		throws IOException
		{
		// The cast holds because doGET returns the resource object passed in, here a
		// RobustTextResource.
		return ((RobustTextResource)doGET( anUri, new RobustTextResource() ));
		}


	@Override
	public RobustTextResource text( URI anUri, AbstractContent content )
		throws IOException
		{
		// The content decides whether the request is a POST or a PUT.
		return ((RobustTextResource)doPOSTOrPUT( anUri, content, new RobustTextResource() ));
		}


	/**
	 * Perform an HTTP-request and format the response as an XML DOM.
	 */
	@Override
	public RobustXMLResource xml( URI anUri )
		throws IOException
		{
		// Same cast rule as text: the passed RobustXMLResource is returned.
		return ((RobustXMLResource)doGET( anUri, new RobustXMLResource() ));
		}


	@Override
	public RobustXMLResource xml( URI anUri, AbstractContent requestContent )
		throws IOException
		{
		return ((RobustXMLResource)doPOSTOrPUT( anUri, requestContent, new RobustXMLResource() ));
		}


  /**
   * Encode form data from a Map.
   * @param data
   */
  public static FormContent form (Map data) {
    return new FormContent(encodeFormData(data));
  }

  private static String encodeFormData (Map data) {
    try {
      // Pairs are joined with "&" and each key and value is URL-encoded; an empty map gives "".
      String result = "";
      Iterator it = data.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry) it.next();
        // An empty first pair leaves result empty, so no "&" is written before the second one.
        if (!result.equals(""))
          result += "&";
        // Entry order is the map's iteration order; a null key or value throws
        // NullPointerException.
        result += URLEncoder.encode(e.getKey().toString(), "UTF-8") + "=" +
          URLEncoder.encode(e.getValue().toString(), "UTF-8");
      }
      return result;
    } catch (UnsupportedEncodingException ex) {
      // UTF-8 is always supported, so this branch should not be reached.
      throw new RuntimeException(ex);
    }
  }
	}
