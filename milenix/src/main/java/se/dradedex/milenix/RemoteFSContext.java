package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSDelegate;

import java.awt.Window;
import java.util.Set;

/**
 * This is the context that is passed about in the remote file system tree.
 * The main reason is to have access to the remote file system.
 * But in addition to this it is also used to communicate some state.
 */
public interface RemoteFSContext
{
	/**
	 * When true, album detection is off and plain files are listed as tree nodes.
	 */
	public abstract boolean isAdvancedMode();

	public abstract Window getOwningWindow();

	public abstract RemoteFSDelegate getRemoteFS();

	public abstract String getBasePath();

	/**
	 * Remote paths of folders shown with a lock, compared exactly against remotePath().
	 */
	public abstract Set<String> getProtectedPaths();
}
