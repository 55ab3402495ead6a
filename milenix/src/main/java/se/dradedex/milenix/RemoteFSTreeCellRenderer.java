/*
 * Draws each node of the remote file tree, with a tooltip built from the node's loaded listing or
 * its size, and an icon chosen by node kind (root, album, leaf, open or closed directory). Link,
 * lock and earth badges are then painted over that icon for links, password-protected directories
 * and the web root. A disabled tree sets the disabled icon through a parallel branch. Every value
 * passed in must be a RemoteFSNode, since it is cast without a check.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Renders remote file tree.
 */
public class RemoteFSTreeCellRenderer extends DefaultTreeCellRenderer
{
	/**
	 * Painting target handed to Icon.paintIcon when badges are composited; it is never shown.
	 */
	private Component comp = new JPanel();
	private ImageIcon serverIcon = new ImageIcon(RemoteFSTreeCellRenderer.class
			.getResource("images/publish/server.png"));
	private ImageIcon earthIcon = new ImageIcon(
			RemoteFSTreeCellRenderer.class
					.getResource("images/publish/earth_mini.png"));
	private ImageIcon linkIcon = new ImageIcon(RemoteFSTreeCellRenderer.class
			.getResource("images/publish/link_mini.png"));
	private ImageIcon lockIcon = new ImageIcon(RemoteFSTreeCellRenderer.class
			.getResource("images/publish/lock_mini.png"));
	private ImageIcon albumIcon = new ImageIcon(RemoteFSTreeCellRenderer.class
			.getResource("images/publish/book_blue.png"));
	private ImageIcon nodeIcon = new ImageIcon(RemoteFSTreeCellRenderer.class
			.getResource("images/publish/node.png"));
	/**
	 * Compared by identity with the node being drawn, so it must be the same node instance as in
	 * the tree model.
	 */
	TreeNode webRootNode;
	private ImageIcon rootIcon;

	/**
	 * Constructor.
	 */
	public RemoteFSTreeCellRenderer()
	{
		setRootIcon(serverIcon);
	}

	public void setWebRoot(TreeNode webRootNode)
	{
		this.webRootNode = webRootNode;
	}

	public TreeNode getWebRoot()
	{
		return this.webRootNode;
	}

	public void setRootIcon(ImageIcon rootIcon)
	{
		this.rootIcon = rootIcon;
	}

	public ImageIcon getRootIcon()
	{
		return this.rootIcon;
	}

	private ImageIcon addEarthIcon(Icon bgIcon)
	{
		// The canvas keeps the base icon's width and is at least 16 pixels high, so a badge drawn
		// at y=7 on a 12-pixel icon still fits on the 16-pixel canvas.
		BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(), bgIcon
				.getIconHeight() < 16 ? 16 : bgIcon.getIconHeight(),
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = bi.getGraphics();
		bgIcon.paintIcon(comp, g, 0, 0);
		// Earth badge is offset to (7,7), toward the lower right of the base icon.
		earthIcon.paintIcon(comp, g, 7, 7);
		g.dispose();
		return new ImageIcon(bi);
	}

	private ImageIcon addLinkIcon(Icon bgIcon)
	{
		BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(), bgIcon
				.getIconHeight() < 16 ? 16 : bgIcon.getIconHeight(),
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = bi.getGraphics();
		bgIcon.paintIcon(comp, g, 0, 0);
		// Link badge goes to (0,7), toward the lower left.
		linkIcon.paintIcon(comp, g, 0, 7);
		g.dispose();
		return new ImageIcon(bi);
	}

	private ImageIcon addLockIcon(Icon bgIcon)
	{
		BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(), bgIcon
				.getIconHeight() < 16 ? 16 : bgIcon.getIconHeight(),
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = bi.getGraphics();
		bgIcon.paintIcon(comp, g, 0, 0);
		// Lock badge goes to (3,1), near the top.
		lockIcon.paintIcon(comp, g, 3, 1);
		g.dispose();
		return new ImageIcon(bi);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
	{

		String stringValue = tree.convertValueToText(value, sel, expanded,
				leaf, row, hasFocus);

		this.hasFocus = hasFocus;
		setText(stringValue);

		RemoteFSNode node = (RemoteFSNode) value;
		// The tooltip only reads counts once children are loaded, so hovering never starts a
		// remote listing. Directories are counted as total children minus plain files.
		if (node.areChildrenDefined())
		{
			setToolTipText(node.getPlainFileCount()
					+ " files. "
					+ (node.getChildCount() - node.getPlainFileCount())
					+ " directories");
		}
		else if (node.isLeaf())
		{
			setToolTipText("" + node.getSize() + " bytes");
		}
		else
		{
			setToolTipText(null);
		}

		if (sel)
		{
			setForeground(getTextSelectionColor());
		}
		else
		{
			setForeground(getTextNonSelectionColor());
		}

		if (!tree.isEnabled())
		{
			setEnabled(false);
			// Kind checks are ordered: the root icon wins over album, album over leaf, and leaf
			// over open or closed.
			if (node.isRoot())
			{
				setDisabledIcon(getRootIcon());
			}
			else if (node.isAlbum())
			{
				setDisabledIcon(albumIcon);
			}
			else if (leaf)
			{
				setDisabledIcon(getLeafIcon());
			}
			else if (expanded)
			{
				setDisabledIcon(getOpenIcon());
			}
			else
			{
				setDisabledIcon(getClosedIcon());
			}
			// Badges stack in order, each wrapping the current icon, so a linked, protected web
			// root gets link, then lock, then earth.
			if (node.isLink())
			{
				setDisabledIcon(addLinkIcon(getDisabledIcon()));
			}
			if (node.isPasswordProtected())
			{
				setDisabledIcon(addLockIcon(getDisabledIcon()));
			}
			if (node == webRootNode)
			{
				setDisabledIcon(addEarthIcon(getDisabledIcon()));
			}
		}
		else
		{
			setEnabled(true);
			if (node.isRoot())
			{
				setIcon(getRootIcon());
			}
			else if (node.isAlbum())
			{
				setIcon(albumIcon);
			}
			else if (leaf)
			{
				setIcon(getLeafIcon());
			}
			else if (expanded)
			{
				setIcon(getOpenIcon());
			}
			else
			{
				setIcon(getClosedIcon());
			}
			// Fallback for a look and feel that supplies no leaf, open or closed icon.
			if (getIcon() == null)
			{
				setIcon(nodeIcon);
			}
			if (node.isLink())
			{
				setIcon(addLinkIcon(getIcon()));
			}
			if (node.isPasswordProtected())
			{
				setIcon(addLockIcon(getIcon()));
			}
			if (node == webRootNode)
			{
				setIcon(addEarthIcon(getIcon()));
			}

		}
		setComponentOrientation(tree.getComponentOrientation());

		selected = sel;

		return this;
	}
}
