/*
 * Stand-in for the UPnP library's internet gateway device (the library is not served), handing
 * on to weupnp (org.bitlet.weupnp): discovery, port mapping and the external address.
 */
package net.sbbi.upnp.impls;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.xml.sax.SAXException;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

/**
 * Discovers gateways through weupnp and passes port mapping and external address calls on to the
 * found device, turning its SAX errors into UPNPResponseException.
 */
public class InternetGatewayDevice {
	private final GatewayDevice device;

	private InternetGatewayDevice(GatewayDevice device) {
		this.device = device;
	}

	/**
	 * The gateways that answer within the timeout (milliseconds), or null when none does.
	 */
	public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
		GatewayDiscover discover = new GatewayDiscover();
		discover.setTimeout(timeout);
		Map<?, GatewayDevice> found;
		try {
			found = discover.discover();
		} catch (SAXException | ParserConfigurationException ex) {
			throw new IOException(ex);
		}
		if (found == null || found.isEmpty()) {
			return null;
		}
		return found.values().stream().map(InternetGatewayDevice::new).toArray(InternetGatewayDevice[]::new);
	}

	public UPNPRootDevice getIGDRootDevice() {
		return new UPNPRootDevice(device.getModelName(), device.getLocation());
	}

	public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
			String internalClient, int leaseDuration, String protocol) throws IOException, UPNPResponseException {
		try {
			// remoteHost and leaseDuration are ignored here, as remoteHost is in
			// deletePortMapping, unlike the UPnP library, which passes them to the gateway.
			return device.addPortMapping(externalPort, internalPort, internalClient, protocol, description);
		} catch (SAXException ex) {
			throw new UPNPResponseException(ex.getMessage());
		}
	}

	public boolean deletePortMapping(String remoteHost, int externalPort, String protocol) throws IOException, UPNPResponseException {
		try {
			return device.deletePortMapping(externalPort, protocol);
		} catch (SAXException ex) {
			throw new UPNPResponseException(ex.getMessage());
		}
	}

	public String getExternalIPAddress() throws IOException, UPNPResponseException {
		try {
			return device.getExternalIPAddress();
		} catch (SAXException ex) {
			throw new UPNPResponseException(ex.getMessage());
		}
	}
}
