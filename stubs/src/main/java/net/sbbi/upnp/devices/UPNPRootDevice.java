/*
 * Stand-in for the UPnP library's root device description (the library is not served): the
 * model name and the description's address of a gateway that weupnp found.
 */
package net.sbbi.upnp.devices;

import java.net.MalformedURLException;
import java.net.URL;

public class UPNPRootDevice {
	private final String modelName;
	private final String location;

	public UPNPRootDevice(String modelName, String location) {
		this.modelName = modelName;
		this.location = location;
	}

	public String getModelName() {
		return modelName;
	}

	public URL getDeviceDefLoc() {
		try {
			return location == null ? null : new URL(location);
		} catch (MalformedURLException ex) {
			return null;
		}
	}
}
