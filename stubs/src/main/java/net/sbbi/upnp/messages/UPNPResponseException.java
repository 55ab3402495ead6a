/*
 * Stand-in for the UPnP library's error answer of a device (the library is not served); the
 * UPnP work is handed on to weupnp (org.bitlet.weupnp), see InternetGatewayDevice.
 */
package net.sbbi.upnp.messages;

public class UPNPResponseException extends Exception {

	public UPNPResponseException(String message) {
		super(message);
	}
}
