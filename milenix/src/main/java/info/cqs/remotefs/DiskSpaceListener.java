/*
 * Disk-space callback; it runs on a watcher thread, not on the caller's thread.
 */
package info.cqs.remotefs;

import java.util.EventListener;

public interface DiskSpaceListener extends EventListener {
	public void diskSpaceAffected(DiskSpaceEvent e);
}
