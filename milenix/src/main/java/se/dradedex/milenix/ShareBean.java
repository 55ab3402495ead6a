/*
 * Runs the inherited HTTP server for album sharing, adding request logging, UPnP port mapping,
 * discovery of the external address, a reachability test, and storage of settings and shares in an
 * XML file in the user's home directory. start applies the logging configuration before the server
 * starts. Both start and stop report to status listeners, and status messages from the port
 * mapping arrive through statusChanged and are forwarded the same way. The external address is
 * looked up once and cached. albumAccessTest uses that address to probe the ping servlet, first
 * directly and then through a proxy.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.mortbay.http.NCSARequestLog;
import org.mortbay.http.RequestLog;

import se.dradedex.milenix.event.StatusListener;
import se.dradedex.net.JettyHttpServer;
import se.dradedex.net.NetUtil;
import se.dradedex.net.PortMapping;
import se.dradedex.net.PortMappingListener;
import se.dradedex.net.Share;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.XMLDocument;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;

public class ShareBean extends JettyHttpServer implements PortMappingListener {
	public static final String NO_LOGGING = "no";
	public static final String CONSOLE_LOGGING = "console";
	public static final String FILE_LOGGING = "file";

	static final File settingsFile = new File(System.getProperty("user.home"),
			".milenix-sharing.xml");
	private PortMapping portMapping = null;
	/**
	 * Copy-on-write list: add and remove replace it with a modified clone, so fireStatusChanged
	 * can walk a snapshot without holding the lock.
	 */
	private transient Vector statusListeners;

	/**
	 * Cached after the first lookup in getExternalAddress; a port mapping created later does not
	 * change it.
	 */
	private String externalAddress;
	private String hostName = "";
	private boolean autoStart;
	private boolean doPortMapping = true;
	private String logType = NO_LOGGING;
	private String logFileName = "albumsharing.log";
	private String logDateFormat;
	private NCSARequestLog logger = new NCSARequestLog();
	/**
	 * Both flags hold the results of the last albumAccessTest call.
	 */
	boolean loopbackAccessOk = false;
	boolean accessViaProxyOk = false;

	public ShareBean() {
		setPort(NetUtil.getFreeServerPort());
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public String getLogDateFormat() {
		return logger.getLogDateFormat();
	}

	public void setLogDateFormat(String logDateFormat) {
		logger.setLogDateFormat(logDateFormat);
		// Kept in the field as well so that setLogger can reapply it and saveSettings can write
		// it.
		this.logDateFormat = logDateFormat;
	}

	/**
	 * "no" removes the request log. "console" logs with no file name. Any other value, including
	 * "file", logs to logFileName.
	 */
	public void setLogger() {
		if (logType.equals(NO_LOGGING)) {
			server.setRequestLog(null);
			return;
		}
		if (logDateFormat != null && logDateFormat.length() > 0)
			logger.setLogDateFormat(logDateFormat);
		if (logType.equals(CONSOLE_LOGGING)) {
			logger.setFilename(null);
		} else {
			logger.setFilename(logFileName);
		}
		server.setRequestLog(logger);
	}

	/**
	 * Bypasses logType; the next start calls setLogger, which replaces this log.
	 */
	public void setRequestLog(RequestLog logger) {
		server.setRequestLog(logger);
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isDoPortMapping() {
		return doPortMapping;
	}

	public void setDoPortMapping(boolean doPortMapping) {
		this.doPortMapping = doPortMapping;
	}

	@Override
	public void start() throws Exception {
		// The logging configuration must be applied before the server starts so that the current
		// logType is in effect.
		setLogger();
		super.start();
		fireStatusChanged("Web server started");
	}

	@Override
	public void stop() throws InterruptedException {
		super.stop();
		fireStatusChanged("Web server stopped");
	}

	/**
	 * Assure that a port mapping is active, creates one if necessary.
	 * 
	 * @throws UPNPResponseException
	 *             passed on
	 * @throws IOException
	 *             passed on
	 */
	public void ensurePortMapping() throws UPNPResponseException, IOException {
		// An existing mapping is moved when the server port has changed. A new one is created only
		// when the local host address is site-local, such as 192.168.x.x, with this bean as its
		// listener.
		if (portMapping != null) {
			if (portMapping.getPort() != getPort())
				portMapping.setMapping(getPort());
		} else {
			// Try to create a port mapping, only if we seem to be behind NAT
			if (java.net.InetAddress.getLocalHost().isSiteLocalAddress())
				portMapping = new PortMapping("MileNix album sharing",
						getPort(), this);
		}
	}

	private String getExternalAddressFromWeb() throws IOException {
		URL url = new URL(MileNixSite.getInstance().getCheckIpUrl());
		Object content = url.getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				(InputStream) content));
		String line;
		try {
			line = reader.readLine();
		} finally {
			reader.close();
		}
		return line.substring(line.indexOf(":") + 1, line.indexOf("</body>"))
				.trim();
	}

	public String getExternalAddress() throws UPNPResponseException, IOException {
		// Sources in order: the port mapping's reported address, then a web lookup when behind a
		// site-local address, then the local host address.
		if (externalAddress == null) {
			if (portMapping != null)
				externalAddress = portMapping.getExternalAddress();
			else if (java.net.InetAddress.getLocalHost().isSiteLocalAddress())
				externalAddress = getExternalAddressFromWeb();
			else
				externalAddress = java.net.InetAddress.getLocalHost()
						.getHostAddress();
		}
		return externalAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean albumAccessTest() {
		try {
			// If the direct probe succeeds, this assumed true is left as it is. An exception sets
			// it to false, while loopbackAccessOk keeps its earlier value.
			accessViaProxyOk = true; // Assume, now test
			// First try local access
			String url1 = "http://" + getExternalAddress() + ":" + getPort()
					+ "/PingServlet";
			loopbackAccessOk = albumAccessTest(new URL(url1), 700);
			if (loopbackAccessOk)
				return true;
			// Now test via proxy
			String url2 = MileNixSite.getInstance().getAccessTestProxyUrl() + "?url=http://"
					+ getExternalAddress() + ":" + getPort() + "/PingServlet";
			accessViaProxyOk = albumAccessTest(new URL(url2), 2000);
			return accessViaProxyOk;
		} catch (Exception ex) {
			ex.printStackTrace();
			accessViaProxyOk = false;
			return false;
		}
	}

	/**
	 * A plain TCP connect with the timeout runs first so that unreachable hosts fail fast, because
	 * the HTTP fetch that follows sets no timeout. A URL without a port uses 80. Success requires
	 * the first response line to match the fixed marker exactly; any exception gives false.
	 */
	private boolean albumAccessTest(URL url, int timeout) {
		try {
			Socket sock = new Socket();
			try {
				int port = url.getPort();
				if (port == -1)
					port = 80;
				sock.connect(new InetSocketAddress(url.getHost(), port), timeout);
			} finally {
				sock.close();
			}

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			Object content = conn.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					(InputStream) content));
			try {
				String line = reader.readLine();
				return line.equals("MileNix album sharing");
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Overwrites the settings file with one sharing element holding the server attributes and one
	 * share child per share, including its user name and password.
	 */
	public void saveSettings() throws IOException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
				settingsFile)));
		Element sharing = new Element("sharing");
		sharing.setAttribute("port", getPort());
		sharing.setAttribute("hostName", hostName);
		sharing.setAttribute("autoStart", autoStart);
		sharing.setAttribute("doPortMapping", doPortMapping);
		sharing.setAttribute("logType", logType);
		sharing.setAttribute("logDateFormat", logDateFormat);
		sharing.setAttribute("logFileName", logFileName);
		for (Iterator it = getShares().iterator(); it.hasNext();) {
			Share share = (Share) it.next();
			Element el = new Element("share");
			el.setAttribute("uri", share.uri);
			el.setAttribute("localPath", share.localPath);
			el.setAttribute("active", share.active);

			el.setAttribute("passwordProtect", share.passwordProtect);
			el.setAttribute("userName", share.userName);
			el.setAttribute("password", share.password);

			sharing.addContentElement(el);
		}
		XMLDocument doc = new XMLDocument(sharing);
		out.print(doc);
		out.close();
	}

	/**
	 * A missing file leaves every setting and share unchanged. The sharing attributes are applied
	 * through BeanBinder. The loop finds each share element by searching the text that follows the
	 * previous one, and missing userName or password become "". Shares are replaced only when a
	 * sharing element is found.
	 */
	public void loadSettings() throws IOException, ElementException {
		LinkedList shares = new LinkedList();
		if (!settingsFile.exists())
			return;
		String doc = IO.readTextFile(settingsFile);
		String rest;
		Element el;
		Element sharingElement = Elements.getElementByName("sharing", doc, false);
		if (sharingElement != null) {
			Map attrs = sharingElement.getAttributes();
			if (attrs != null) {
				BeanBinder.setProperties(this, attrs);
			}
			rest = sharingElement.getContent();
			while ((el = Elements.getElementByName("share", rest, false)) != null) {
				Share share = new Share(el.getAttribute("localPath"), el
						.getAttribute("uri"), el.getBooleanAttribute("active"));

				share.passwordProtect = el.getBooleanAttribute("passwordProtect");
				share.userName = el.getAttribute("userName", "");
				share.password = el.getAttribute("password", "");

				shares.add(share);
				rest = el.getPostElement();
			}

			setShares(shares);
		}
	}

	/**
	 * Adding the same listener twice has no effect.
	 */
	public synchronized void addStatusListener(StatusListener l) {
		Vector v = statusListeners == null ? new Vector(2)
				: (Vector) statusListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			statusListeners = v;
		}
	}

	public synchronized void removeStatusListener(StatusListener l) {
		if ((statusListeners != null) && statusListeners.contains(l)) {
			Vector v = (Vector) statusListeners.clone();
			v.removeElement(l);
			statusListeners = v;
		}
	}

	protected void fireStatusChanged(String msg) {
		Vector listeners = statusListeners; // Alias for thread safety
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((StatusListener) listeners.elementAt(i)).statusChanged(msg);
		}
	}

	/**
	 * Callback used by the port mapping; it passes the message on to this bean's own status
	 * listeners.
	 */
	public void statusChanged(String msg) {
		fireStatusChanged(msg);
	}

}
