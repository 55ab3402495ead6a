/*
 * Stand-in for the web services of the program's maker (account, sign-in, licence, quota, widgets,
 * album notifications, inbox, sign-up, sign-in services, place names, and the external address and
 * reachability checks of album sharing). Those servers are not rebuilt: the program finds its
 * services through its site file (progDir/system/pad.xml), which points every service here, at
 * 127.0.0.1 and DEFAULT_PORT. Every service (under /integration/) answers "not available"; the
 * sign-in and licence answers always refuse. The address check tells the caller its own address,
 * as seen from here. Web pages and downloads are not found (404).
 *
 * Run: java -cp <stubs classes> standin.MakerServer [port]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MakerServer {
	/**
	 * The port that progDir/system/pad.xml names.
	 */
	public static final int DEFAULT_PORT = 18765;

	/**
	 * The error code of every refusal; the program shows the text "ui." + code.
	 */
	public static final String ERROR_CODE = "serviceNotAvailable";

	private static final String REFUSED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<reply><result>refused</result><errorCode>" + ERROR_CODE + "</errorCode></reply>\n";

	private final HttpServer server;

	public MakerServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		ex.getRequestBody().readAllBytes();
		int status = 200;
		String type = "text/xml; charset=UTF-8";
		String body;
		if (!path.startsWith("/integration/")) {
			// Web pages and downloads (skins, dictionaries, helper programs, code)
			status = 404;
			type = "text/plain; charset=UTF-8";
			body = "Not available\n";
		} else if (path.endsWith("/widgets")) {
			// No remote widgets
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reply><errorCode></errorCode><widgets></widgets></reply>\n";
		} else if (path.endsWith("/protected-paths")) {
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<protected-paths></protected-paths>\n";
		} else if (path.endsWith("/oauth-services")) {
			// No sign-in services
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reply></reply>\n";
		} else if (path.endsWith("/places")) {
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames><status message=\"Service not available\"/></geonames>\n";
		} else if (path.endsWith("/checkip")) {
			type = "text/html; charset=UTF-8";
			body = "<html><head><title>Current IP Check</title></head><body>Current IP Address: "
					+ ex.getRemoteAddress().getAddress().getHostAddress() + "</body></html>\n";
		} else if (path.endsWith("/proxy")) {
			status = 503;
			type = "text/plain; charset=UTF-8";
			body = "Not available\n";
		} else {
			body = REFUSED;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		MakerServer s = new MakerServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		s.start();
		System.out.println("Maker services stand-in listening on 127.0.0.1:" + s.getPort());
	}
}
