/*
 * Represents a web link that can be read from and written to a property-list XML ".webloc" file,
 * and that can fetch its page to find a title, a description and a representative image. The URI
 * is resolved at most once per value by following HTTP Location headers; setURI clears that flag.
 * findRepresentingImage fetches the page with jsoup, on a daemon worker thread when called from
 * the event dispatch thread, and stores title and description as it goes. It then tries a chain of
 * image sources in a fixed order and returns the first one that loads. Credentials given for a
 * page URL are kept in a static map shared by all instances.
 */
package se.dradedex.milenix;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.Jsoup;
import org.jsoup.helper.RequestAuthenticator;
import org.jsoup.parser.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.dradedex.net.MyAuthenticator;
import se.dradedex.util.IO;

public class WebLocation {

	/**
	 * Sent as User-Agent on redirect probes, image requests and the first page fetch; the
	 * encoded-URL page retry does not set it.
	 */
	private static final String USER_AGENT = "curl/7.51.0";
	/**
	 * Keyed by the page URL string, so later fetches of the same page in any instance reuse the
	 * credentials without asking again.
	 */
	private static final Map<String, PasswordAuthentication> authenticatedUrls = Collections.synchronizedMap(new HashMap<>());
	private URI uri;
	private boolean resolved;
	private URL imageUrl;
	private String title;
	private String description;
	private boolean jsonAlbum;
	
	public WebLocation(URL url) {
		try {
			uri = url.toURI();
		} catch (URISyntaxException ex) {
			// A URL that is not a valid URI fails here as an unchecked exception.
			throw new RuntimeException(ex);
		}
	}
	
	public WebLocation(URI uri) {
		this.uri = uri;
	}

	public WebLocation(String uri) throws IOException, URISyntaxException {
		this(new URI(uri));
	}
	
	public URI assertResolved() throws IOException {
		// A relative URI is never resolved, and the flag stays false for it, so each call checks
		// it again.
		if (!resolved && uri.isAbsolute()) {
			uri = toURI(resolveRedirectedURL(uri.toURL()));
			resolved = true;
		}
		return uri;
	}
	
	private static URI toURI(URL url) {
		try {
			return url.toURI();
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private static URL toURL(URI uri) {
		try {
			// Returns null for a null or relative URI instead of throwing.
			return uri != null && uri.isAbsolute() ? uri.toURL() : null;
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public WebLocation(File webLocFile) throws IOException {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setValidating(false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// External DTDs and entities are switched off above, so the DOCTYPE that
			// writeToStreamResult emits is not fetched when the file is read back.
			Document doc = docBuilder.parse(webLocFile);
			doc.getDocumentElement().normalize();
			NodeList keys = doc.getElementsByTagName("key");
			for (int i = 0; i < keys.getLength(); ++i) {
				Node key = keys.item(i);
				if (key.getTextContent().equals("URL")) {
					// The value is the next element sibling, skipping the whitespace text nodes
					// between the key and its value element.
					Node value = key.getNextSibling();
					while (value != null && value.getNodeType() != Node.ELEMENT_NODE)
						value = value.getNextSibling();
					// If the file has more than one URL key, the last one wins.
					uri = new URI(value.getTextContent());
				}
				if (key.getTextContent().equals("jsonAlbum")) {
					Node value = key.getNextSibling();
					while (value != null && value.getNodeType() != Node.ELEMENT_NODE)
						value = value.getNextSibling();
					// Only the exact text "true" sets the flag.
					jsonAlbum = "true".equals(value.getTextContent());
				}
			}
				
			if (uri == null)
				throw new IOException("Missing URL value in " + webLocFile);
		} catch (ParserConfigurationException | SAXException | URISyntaxException ex) {
			throw new IOException(ex);
		}
	}
	
	@Deprecated
	public URL getUrl() throws MalformedURLException {
		return uri != null ? uri.toURL() : null;
	}
	
	public URI getURI() {
		return uri;
	}
	
	public void setURI(URI uri) {
		this.uri = uri;
		// The new URI must be resolved again on the next call that needs it.
		resolved = false;
	}
	
	private Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("plist");
		rootElement.setAttribute("version", "1.0");
		doc.appendChild(rootElement);

		Element dict = doc.createElement("dict");
		rootElement.appendChild(dict);

		Element key = doc.createElement("key");
		key.appendChild(doc.createTextNode("URL"));
		dict.appendChild(key);

		Element string = doc.createElement("string");
		string.appendChild(doc.createTextNode(uri.toASCIIString()));
		dict.appendChild(string);
		
		if (uri.isAbsolute()) {
			try {
				URI jsonURI = uri.resolve("data1.json");
				IO.readTextUrl(jsonURI.toURL());
				jsonAlbum = true;
			} catch (IOException ex) {
			}
		}
		if (jsonAlbum) {
			key = doc.createElement("key");
			key.appendChild(doc.createTextNode("jsonAlbum"));
			dict.appendChild(key);

			string = doc.createElement("string");
			string.appendChild(doc.createTextNode("true"));
			dict.appendChild(string);
		}

		return doc;
	}
	
	private void writeToStreamResult(Document doc, StreamResult result) throws IOException {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// The public and system identifiers are written into the DOCTYPE so the output matches
			// the standard property-list header.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Apple//DTD PLIST 1.0//EN");
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
		} catch (TransformerException pce) {
			throw new RuntimeException(pce);
		}
	}
	
	public String getFileName() {
		if (uri != null) {
			try {
				// Resolution is attempted first so that the host is the one at the end of any
				// redirects; if it fails, the unresolved host is used.
				assertResolved();
			} catch (IOException ex) {
			}
		}
		String host = uri != null ? uri.getHost() : "rel";
		if (host == null)
			host = "rel";
		// The suffix is the last three digits of the clock: a time ending in 437 on host
		// example.com gives "example.com-437.webloc". Names may repeat.
		return host + "-" + (System.currentTimeMillis() % 1000) + ".webloc";
	}

	public void writeToFile(File f) throws IOException {
		try {
			Document doc = createDocument();
			StreamResult result = new StreamResult(f);
			writeToStreamResult(doc, result);
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public BufferedImage readImage(URL u) throws IOException {
		// The page URL is passed as the referrer. imageUrl is only recorded when the read
		// succeeds.
		BufferedImage im = readImage(u, getUrl());
		imageUrl = u;
		return im;
	}

	public static BufferedImage readImage(URL u, URL referrer) throws IOException {
		if ("file".equals(u.getProtocol()))
			return ImageIO.read(u);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setRequestProperty("User-Agent", USER_AGENT);
		if (referrer != null)
			conn.setRequestProperty("Referer", referrer.toExternalForm());
		try (InputStream is = conn.getInputStream()) {
			BufferedImage im = ImageIO.read(is);
			if(im == null)
				throw new IOException("Couldn't read image");
			return im;
		}
	}
	
	private static URL resolveRedirectedURL(URL u, int hops) throws IOException {
		if (hops == 0)
			return u;
		URLConnection conn = u.openConnection();
		conn.setRequestProperty("User-Agent", USER_AGENT);
		// Redirects are switched off so the Location header of the 3xx response itself can be
		// read.
		if (conn instanceof HttpURLConnection) {
			((HttpURLConnection) conn).setInstanceFollowRedirects(false);
		}
		// Reading a header sends the request. Without a Location header, the current URL is the
		// final one.
		String location = conn.getHeaderField("Location");
		if (conn instanceof HttpURLConnection) {
			((HttpURLConnection) conn).disconnect();
		}
		if (location != null) {
			URL url;
			try {
				url = new URL(u, location);
			} catch (MalformedURLException ex) {
				// Maybe location contains unescaped characters
				url = new URL(u.getProtocol(), u.getHost(), u.getPort(), IO.urlEncode(location));
			}
			hops--;
			// With the limit of 5 from the overload, a chain A→B→C stops at C when C has no
			// Location. A longer chain returns whatever URL is reached after five hops, with no
			// request made for it.
			return resolveRedirectedURL(url, hops);
		} else {
			return u;
		}
	}
	
	private static URL resolveRedirectedURL(URL u) throws IOException {
		return resolveRedirectedURL(u, 5);
	}
	
	/**
	 * Each instance runs page fetches on a daemon worker thread, which ends when idle, so a page
	 * fetch started from the event dispatch thread can run off it while a secondary loop keeps
	 * the UI responsive.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	/**
	 * Shared with the callable, which exits it in its finally block; it is reset on every call,
	 * and stays null off the event dispatch thread.
	 */
	private SecondaryLoop loop = null;
	
	public BufferedImage findRepresentingImage() throws IOException {
		assertResolved();
		if (!uri.isAbsolute())
			return null;
		final String urlString = toURL(uri).toExternalForm();
		loop = null;
		if (SwingUtilities.isEventDispatchThread())
			loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		Callable<org.jsoup.nodes.Document> callable = () -> {
			try {
				RequestAuthenticator ra = auth -> {
					// Only the first authentication challenge for a page URL goes to
					// MyAuthenticator; after that, the stored credentials are used.
					PasswordAuthentication pa = authenticatedUrls.get(urlString);
					if (pa == null) {
						try {
							Authenticator authenticator = new MyAuthenticator(null);
							pa = authenticator.requestPasswordAuthenticationInstance(uri.getHost(), null,
									uri.getPort(), uri.getScheme(), null, "basic", uri.toURL(), Authenticator.RequestorType.SERVER);
						} catch (MalformedURLException ex1) {
							throw new RuntimeException(ex1);
						}
						if (pa == null)
							return null;
						authenticatedUrls.put(urlString, pa);
					}
					return auth.credentials(pa.getUserName(), new String(pa.getPassword()));
				};
				return Jsoup.connect(urlString).userAgent(USER_AGENT).timeout(60000).auth(ra).get();
			} catch (SSLHandshakeException ex1) {
				// After a handshake failure, the page is read again through a socket factory that
				// sends no server name, then parsed with the page URL as its base.
				String content = IO.readTextUrl(toURL(uri),
						new ForgivingSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault()));
				return Jsoup.parse(content, urlString);
			} catch (IOException ex1) {
				// Any other I/O failure gets one retry with the URL encoded and a 2 second
				// timeout.
				return Jsoup.connect(IO.urlEncode(urlString)).timeout(2000).get();
			} finally {
				if(loop != null)
					loop.exit();
			}
		};
		org.jsoup.nodes.Document doc;
		if (loop != null) {
			Future<org.jsoup.nodes.Document> futureDoc = executor.submit(callable);
			// Events keep being dispatched here until the callable exits the loop, which it does
			// whether it succeeds or fails.
			loop.enter();
			try {
				doc = futureDoc.get();
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			} catch (ExecutionException ex) {
				// The worker's failure is rethrown with its original cause.
				throw new IOException(ex.getCause());
			}
		} else {
			try {
				doc = callable.call();
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		}
	
		// The og:title meta tag is preferred, then the head title. The og:description tag is
		// preferred, then the plain description meta.
		title = getMetaContent(doc, "property", "og:title");
		if (title == null) {
			org.jsoup.nodes.Element t = doc.selectFirst("head > title");
			if (t != null)
				title = t.text();
		}
		description = getMetaContent(doc, "property", "og:description");
		if (description == null)
			description = getMetaContent(doc, "name", "description");
		String ogImage = getMetaContent(doc, "property", "og:image");
		if (ogImage != null) {
			try {
				org.jsoup.nodes.Element meta = doc.selectFirst("meta[property=og:image]");
				return readImage(new URL(meta.absUrl("content")));
			} catch (IOException ex) {
				// Probably wrong URL
			}
		}
		for (String imgName : new String[] { "folderimage.jpg", "folderthumb.jpg", }) {
			try {
				return readImage(new URL(toURL(uri), imgName));
			} catch (IOException ex) {
				// Seems like there is no image there. Just move on.
			}
		}
		for (org.jsoup.nodes.Element img : doc.select("img[src]")) {
			// Spaces are escaped, and a thumbnail path is swapped for the full slide:
			// ".../thumbs/p 1.jpg" becomes ".../slides/p%201.jpg". Because src is absolute, the
			// base URL is ignored.
			String src = img.absUrl("src").replace(" ", "%20");
			if (src.contains("thumbs/")) {
				src = src.replace("thumbs/", "slides/");
				try {
					return readImage(new URL(toURL(uri), src));
				} catch (IOException ex) {
					// Seems like there is no image there. Just move on.
				}
			}
		}
		for (org.jsoup.nodes.Element img : doc.select("img[src]")) {
			try {
				String src = img.absUrl("src").replace(" ", "%20");
				// A size that is not a number throws, is caught below, and the image is skipped.
				int w = img.hasAttr("width") ? Integer.parseInt(img.attr("width")) : 0;
				int h = img.hasAttr("height") ? Integer.parseInt(img.attr("height")) : 0;
				// Declared sizes need at least 120 in both dimensions. Downloaded images need more
				// than 120 in both, so a 120x120 image passes on its attributes but not after
				// download. A declared width that is too small skips the image without downloading
				// it. With no width declared, the image is downloaded and measured.
				if (w >= 120 && h >= 120) {
					return readImage(new URL(toURL(uri), src));
				} else if (w != 0)
					continue;
				BufferedImage bi = readImage(new URL(src));
				if (bi != null && bi.getWidth() > 120 && bi.getHeight() > 120)
					return bi;
			} catch (Exception ex) {
				// Seems like there is no image there. Just move on.
			}
		}
		try {
			URL rssUrl = new URL(toURL(uri), "album.rss");
			org.jsoup.nodes.Document rssDoc = Jsoup.parse(rssUrl.openStream(), "UTF-8", rssUrl.toExternalForm(),
					Parser.xmlParser());
			// The first media:content or content element in the album feed is used, and its url
			// attribute is resolved against the feed URL. With no such element, the search ends
			// with null.
			org.jsoup.nodes.Element media = rssDoc.selectFirst("media|content, content");
			if (media == null)
				return null;
			return readImage(new URL(media.absUrl("url")));
		} catch (Exception ex) {
			// Seems like there is no image there. Just move on.
		}
		return null;
	}

	private String getMetaContent(org.jsoup.nodes.Document doc, String attr, String value) {
		// Matches the first meta tag whose attribute equals the value. Gives null when there is
		// none, or when it has no content attribute.
		org.jsoup.nodes.Element el = doc.selectFirst("meta[" + attr + "=" + value + "]");
		return el != null && el.hasAttr("content") ? el.attr("content") : null;
	}

	public URL getImageUrl() {
		// Null until the instance readImage has loaded an image.
		return imageUrl;
	}

	public String getTitle() {
		// Empty until findRepresentingImage has found a title.
		return title != null ? title : "";
	}
	
	public boolean isJsonAlbum() {
		return jsonAlbum;
	}

	public String getDescription() {
		return description != null ? description : "";
	}
	
	/**
	 * Every createSocket overload passes the socket made by the default factory through
	 * customizeSSLSocket. The factory is used only for the retry after a handshake failure.
	 */
	class ForgivingSSLSocketFactory extends SSLSocketFactory {

		SSLSocketFactory 	factory;

		ForgivingSSLSocketFactory (SSLSocketFactory factory) {
			this.factory = factory;
		}

		@Override
		public Socket createSocket (Socket s, String host, int port, boolean autoClose) throws IOException {
			return customizeSSLSocket (factory.createSocket (s, host, port, autoClose));
		}

		@Override
		public String[] getDefaultCipherSuites () {
			return factory.getDefaultCipherSuites ();
		}

		@Override
		public String[] getSupportedCipherSuites () {
			return factory.getSupportedCipherSuites ();
		}

		@Override
		public Socket createSocket (String host, int port) throws IOException {
			return customizeSSLSocket (factory.createSocket (host, port));
		}

		@Override
		public Socket createSocket (InetAddress host, int port) throws IOException {
			return customizeSSLSocket (factory.createSocket (host, port));
		}

		@Override
		public Socket createSocket (String host, int port, InetAddress localHost, int localPort) throws IOException {
			return customizeSSLSocket (factory.createSocket (host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket (InetAddress address, int port, InetAddress localAddress, int localPort)	throws IOException {
			return customizeSSLSocket (factory.createSocket (address, port, localAddress, localPort));
		}

		// Disables SNI on the socket
		private Socket customizeSSLSocket (Socket sock) throws SocketException {
			if (sock instanceof SSLSocket) {
				SSLSocket			skt = (SSLSocket) sock;
				SSLParameters		p = skt.getSSLParameters ();

				// An empty server-name list means no server_name extension is sent in the
				// handshake.
				p.setServerNames (new ArrayList<> ());
				skt.setSSLParameters (p);
			}
			return sock;
		}
	}
}
