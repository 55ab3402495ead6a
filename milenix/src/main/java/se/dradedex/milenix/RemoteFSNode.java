package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import net.milenix.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.awt.Cursor;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.util.IO;

/**
 * A <code>DefaultMutableTreeNode</code> that knows about remote file systems.
 * A RemoteFSNode lazily loads its children when they are first requested.
 * Note that a node typically reflects a dir and it's contents.
 * <p>Use it the same way as a <code>JTree</code>
 * <code>TreeNode</code> - <code>getChildCount</code>,
 * <code>getChildAt</code>, <code>isLeaf</code>, etc.</p>
 *
 * @see RemoteFSContext for what remote fs that is used.
 */
public class RemoteFSNode extends DefaultMutableTreeNode
{
	private boolean childrenDefined = false;
	private boolean albumChecked = false;
	private String remoteName;
	private long remoteSize;
	private int plainFileCount = 0; // number of non-dir files
	private boolean link;
	private boolean leaf;
	private boolean album;
	private boolean passwordProtected;
	private RemoteFSContext context;
	// false means album and password protection are looked up on the
	// remote file system when first queried.
	private static boolean lateDiscovery = true;


	/**
	 * Create a RemoteFSNode.
	 * <p>This is typically some root node on a server.
	 * A dir in other words.</p>
	 * @param name local name, typically corresponds to remoteName.
	 * @param remoteName the directory name on the remote file system.
	 * @param context the context.
	 */
	public RemoteFSNode(String name, String remoteName, RemoteFSContext context)
	{
		this(name, false, false, context);
		this.remoteName = remoteName;
		// A null remote name marks the root. Its children are supplied by the caller and never
		// loaded from the server.
		if (remoteName == null) // root
		{
			childrenDefined = true;
		}
	}

	/**
	 * Create a RemoteFSNode.
	 * @param name local name, typically corresponds to remoteName.
	 * @param link this is a unix link.
	 * @param leaf this is a plain file, not a directory.
	 * @param context the context.
	 */
	public RemoteFSNode(String name, boolean link, boolean leaf,
			RemoteFSContext context)
	{
		this.remoteName = name;
		this.link = link;
		this.leaf = leaf;
		this.context = context;
		super.setUserObject(name);
	}

	/**
	 * Create a RemoteFSNode.
	 * @param remoteFile the remote file.
	 * @param leaf this is a plain file, not a directory.
	 * @param context the context.
	 */
	public RemoteFSNode(RemoteFile remoteFile, boolean leaf, RemoteFSContext context)
	{
		this.remoteName = remoteFile.getName();
		this.remoteSize = remoteFile.size();
		this.link = remoteFile.isLink();
		this.leaf = leaf;
		this.context = context;
		super.setUserObject(remoteName);
	}

	public static boolean isLateDiscovery()
	{
		return lateDiscovery;
	}

	public static void setLateDiscovery(boolean lateDiscovery)
	{
		RemoteFSNode.lateDiscovery = lateDiscovery;
	}

	@Override
	public void setUserObject(Object userObject)
	{
		super.setUserObject(userObject);
	}

	@Override
	public boolean isLeaf()
	{
		return leaf;
	}

	public boolean isLink()
	{
		return link;
	}

	public long getSize()
	{
		return remoteSize;
	}

	public boolean isPasswordProtected()
	{
		// Only directories are checked. A failed lookup reports false and is not retried, because
		// albumChecked is already set.
		if (!leaf && !lateDiscovery && !albumChecked)
		{
			albumChecked = true;
			try
			{
				discover();
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
				return false;
			}
		}
		return passwordProtected;
	}

	public boolean isAlbum()
	{
		if (context.isAdvancedMode())
		{
			return false;
		}
		// In advanced mode this returns false before any network lookup. A failed lookup is not
		// retried until invalidateNodeOnly().
		if (!lateDiscovery && !albumChecked)
		{
			albumChecked = true;
			try
			{
				discover();
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
				return false;
			}
		}
		return album;
	}

	private void discover() throws IOException, RemoteFSException
	{
		// A folder counts as an album when it holds a "thumbs" entry.
		String path = remotePath(new TreePath(getPath()), context);
		album = context.getRemoteFS().exists(IO.combinePaths(path, "thumbs"));
		passwordProtected = context.getProtectedPaths().contains(path);
	}

	/**
	 * Returns whether or the child nodes for this node have been
	 * defined or not.
	 * Note that this method only returns
	 * true if the children has been loaded. If not
	 * it will NOT actually check across the network.
	 * @return true if child nodes has been loaded into memory.
	 */
	public boolean areChildrenDefined()
	{
		return childrenDefined;
	}

	/**
	 * Get child count.
	 * This does lazy loading.
	 * @return the child count for this node. Child nodes include dirs
	 * and files.
	 */
	@Override
	public int getChildCount()
	{
		if (!childrenDefined)
		{
			defineChildNodes();
		}
		return super.getChildCount();
	}

	/**
	 * Count of plain files (not dirs).
	 * This does lazy loading.
	 * @return count of plain files (not directories, not links).
	 */
	public int getPlainFileCount()
	{
		if (!childrenDefined)
		{
			defineChildNodes();
		}
		return plainFileCount;
	}

	private void defineChildNodes()
	{
		// The flag is set before loading so a failed listing is not retried on every call.
		// invalidate() resets it.
		childrenDefined = true;
		plainFileCount = 0;

		String path = remotePath(new TreePath(getPath()), context);

		if (context.getOwningWindow() != null)
		{
			context.getOwningWindow().setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		try
		{
			// Album state is rebuilt from the listing, overriding any earlier discovery.
			album = false;
			context.getRemoteFS().setDirectory(path);
			RemoteFile[] files = context.getRemoteFS()
					.getFiles(RemoteFSBean.noDotDotDotFileFilter);
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++)
			{
				RemoteFile file = files[i];

				if (file.isDirectory() || file.isLink())
				{
					String name = file.getName();
					if (!context.isAdvancedMode()
							&& (name.equals("slides") || name.equals("thumbs") || name
									.equals("res")))
					{
						album = true;
					}
					else
					{
						add(new RemoteFSNode(file, false, context));
					}
				}
				else
				{
					// Plain files become leaf nodes only in advanced mode, but they are always
					// counted.
					if (!file.isDirectory() && context.isAdvancedMode())
					{
						add(new RemoteFSNode(file, true, context));
					}
					plainFileCount++;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
		finally
		{
			if (context.getOwningWindow() != null)
			{
				context.getOwningWindow().setCursor(
						Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * False for the root and for nodes with an empty remote name.
	 */
	public boolean isRealDirectory()
	{
		return remoteName != null && remoteName.length() > 0;
	}

	public String getRemoteName()
	{
		return remoteName;
	}

	public void setRemoteName(String remoteName)
	{
		this.remoteName = remoteName;
	}

	public void invalidate()
	{
		// Children are cleared and reloaded lazily on the next access. Album and lock state stay
		// cached.
		removeAllChildren();
		childrenDefined = false;
	}

	public void invalidateNodeOnly()
	{
		albumChecked = false;
	}

	/**
	 * Get path on remote file system.
	 * @return the remote path, including the base path.
	 */
	public String remotePath()
	{
		return remotePath(new TreePath(getPath()), context);
	}

	/**
	 * Get path on remote file system, built from the nodes' remote names.
	 * @return the remote path, including the base path.
	 */
	public String oldRemotePath()
	{
		return oldRemotePath(new TreePath(getPath()), context);
	}

	/**
	 * Built from each node's display text, skipping the root. For example, nodes root, "a", "b"
	 * with base path "www" give "/www/a/b".
	 */
	public static String remotePath(TreePath tp, RemoteFSContext context)
	{
		StringBuilder buf = new StringBuilder();
		Object[] path = tp.getPath();
		for (int i = 1; i < path.length; i++)
		{
			if (i > 1)
			{
				buf.append('/');
			}
			buf.append(path[i]);
		}

		String p = IO.combinePaths("/", context.getBasePath());
		p = IO.combinePaths(p, buf.toString());

		RemoteFSNode node = (RemoteFSNode) tp.getLastPathComponent();
		return p;
	}

	/**
	 * Like remotePath, but uses remote names, which can differ from display text after a rename in
	 * the tree.
	 */
	public static String oldRemotePath(TreePath tp, RemoteFSContext context)
	{
		StringBuilder buf = new StringBuilder();
		Object[] nodes = tp.getPath();
		for (int i = 1; i < nodes.length; i++)
		{
			if (i > 1)
			{
				buf.append('/');
			}
			buf.append(((RemoteFSNode) nodes[i]).getRemoteName());
		}

		String p = IO.combinePaths("/", context.getBasePath());
		p = IO.combinePaths(p, buf.toString());

		RemoteFSNode node = (RemoteFSNode) tp.getLastPathComponent();
		return p;
	}

	/**
	 * Walks the path components from the root, loading children as needed. It stops at the first
	 * component with no match and returns the deepest path found. Empty components are dropped by
	 * the tokenizer.
	 */
	public static TreePath treePath(String remotePath, TreeModel model)
	{
		StringTokenizer pathComponents = new StringTokenizer(remotePath, "/");

		TreePath tp = new TreePath(model.getRoot());
		while (pathComponents.hasMoreTokens())
		{
			String pathComponent = pathComponents.nextToken();
			TreeNode tn = (TreeNode) tp.getLastPathComponent();
			// makes sure the children are loaded
			tn.getChildCount();
			Enumeration children = tn.children();
			TreeNode found = null;
			while (children.hasMoreElements())
			{
				TreeNode child = (TreeNode) children.nextElement();
				if (pathComponent.equals(child.toString()))
				{
					found = child;
					tp = tp.pathByAddingChild(child);
					break;
				}
			}
			if (found == null)
			{
				return tp;
			}
		}

		return tp;
	}
}
