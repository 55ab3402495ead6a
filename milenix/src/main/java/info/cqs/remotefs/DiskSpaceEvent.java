/*
 * Carries the server name, user name and password of the connection whose remote disk usage
 * changed, along with the event source.
 */
package info.cqs.remotefs;

import java.util.EventObject;

public class DiskSpaceEvent extends EventObject {
	public final String serverName;
	public final String userName;
	public final String password;

	public DiskSpaceEvent(Object source, String serverName, String userName, String password) {
		super(source);
		this.serverName = serverName;
		this.userName = userName;
		this.password = password;
	}


}
