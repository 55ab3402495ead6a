package se.dradedex.milenix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import us.monoid.web.RobustResty;
import us.monoid.web.XMLResource;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A utility class to handle the Widget API.
 * 
 */
public class Widgets {

	/**
	 * Check if there are active widgets to apply to the gallery. The user has
	 * to be signed in and widget injection has to be enabled for the album.
	 * Then we check to see if we have the widgets in the album object cache,
	 * and if not get them online. If any of them is active we return true,
	 * if not we return false.
	 * 
	 * @param rootFolder
	 * @param engine
	 * @return
	 */
	public static boolean hasWidgets(AlbumObject rootFolder, AlbumBean engine) {
		AlbumObjectProperties props = rootFolder.getProperties();
		// No widgets count unless the user is signed in and the album enables widget injection.
		if (!SignInManager.getInstance().isSignedIn() || !engine.isWidgetInjection())
			return false;
		@SuppressWarnings("unchecked")
		List<Widget> widgets = (List<Widget>) props.get("widgets");
		if (widgets == null) {
			try {
				widgets = getRemoteWidgets(rootFolder);
				// The fetched list is cached in the root properties and saved, so later calls skip
				// the network.
				props.put("widgets", widgets);
				props.save(true);
			} catch (IOException ex) {
				// Assume widgets when they cannot be fetched
				return true;
			}
		}
		for (Widget widget : widgets) {
			if (Boolean.TRUE.equals(widget.getActive()))
				return true;
		}
		return false;
	}

	/**
	 * Fetches the available widgets from the Widget API. The request includes
	 * the CID of the signed in user, the album URL if known and the language.
	 * 
	 * @return A list of widgets
	 * @throws IOException 
	 */
	public static List<Widget> getRemoteWidgets(AlbumObject rootFolder) throws IOException {
		AlbumObjectProperties props = null;
		if (rootFolder != null)
			props = rootFolder.getProperties();
		RobustResty r = new RobustResty();
		Map<String, String> data = new HashMap<String, String>();
		SignInManager mgr = SignInManager.getInstance();
		if (mgr.isSignedIn())
			data.put("cid", AccountManager.getCid(mgr.getUserName(), mgr.getPassword()));
		if (props != null && props.containsKey("albumURL"))
			data.put("albumUrl", Notifier.urlEncode((String) props.get("albumURL")));
		data.put("lang", Config.getConfig().getInterpretedLanguage());
		XMLResource xml = r.xml(MileNixSite.getInstance().getWidgetsAPIUrl(), RobustResty.form(data));
		String errorCode;
		try {
			// A missing errorCode element presumably comes back as an empty string. Only a
			// non-empty code counts as an error.
			errorCode = xml.get("/reply/errorCode", String.class);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
		if (errorCode.length() > 0)
			throw new IOException("Caught exception in reply from Widget API: " + errorCode);
		try {
			NodeList nodes = xml.get("/reply/widgets/widget", NodeList.class);
			return parseWidgetXML(nodes);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Parse the widget XML.
	 * 
	 * @param nodes
	 *            The widgets to parse
	 * @throws XPathExpressionException
	 *             Something is wrong with the XPath
	 */
	static List<Widget> parseWidgetXML(NodeList nodes) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		List<Widget> widgets = new ArrayList<Widget>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			String sActive = (String) xpath.evaluate("@active", n, XPathConstants.STRING);
			// An absent "active" attribute gives null, which hasWidgets treats as inactive. Other
			// values parse case-insensitively, and only "true" counts.
			Boolean active = sActive.length() != 0 ? Boolean.valueOf(sActive) : null;
			Widget w = new Widget((String) xpath.evaluate("@id", n, XPathConstants.STRING),
					(String) xpath.evaluate("name", n, XPathConstants.STRING),
					(String) xpath.evaluate("description", n, XPathConstants.STRING),
					(String) xpath.evaluate("icon", n, XPathConstants.STRING), active);
			widgets.add(w);
		}
		return widgets;
	}
}
