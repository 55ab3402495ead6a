/*
 * Centres the container's last child inside its insets and never positions earlier children. The
 * child's width is the smaller of its maximum width and the room available, and its height is its
 * preferred height. The container's preferred and minimum sizes are those of that child.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class MiddleLayout implements LayoutManager {

	public MiddleLayout() {
	}

	/**
	 * Nothing is recorded, because the child is looked up from the container on each call.
	 */
	@Override
	public void addLayoutComponent(final String name, final Component comp) {
	}

	@Override
	public void removeLayoutComponent(final Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(final Container target) {
		synchronized (target.getTreeLock()) {
			Component content = getContent(target);
			return content != null ? content.getPreferredSize() : new Dimension(0, 0);
		}
	}

	@Override
	public Dimension minimumLayoutSize(final Container target) {
		synchronized (target.getTreeLock()) {
			Component content = getContent(target);
			return content != null ? content.getMinimumSize() : new Dimension(0, 0);
		}
	}

	@Override
	public void layoutContainer(final Container target) {
		synchronized (target.getTreeLock()) {
			Component content = getContent(target);
			if (content != null) {
				Dimension alloc = target.getSize();
				Insets in = target.getInsets();
				alloc.width -= (in.left + in.right);
				alloc.height -= (in.top + in.bottom);
				int width = Math.min(content.getMaximumSize().width, alloc.width);
				int height = content.getPreferredSize().height;
				// With 400 by 300 of room, a maximum width of 200 and a preferred height of 50,
				// the child lands at (100, 125) inside the insets.
				int x = (alloc.width - width) / 2;
				if (x < 0) {
					x = 0;
					width = alloc.width;
				}
				int y = (alloc.height - height) / 2;
				// A child taller than the room is pinned to the top and cut to the available
				// height.
				if (y < 0) {
					y = 0;
					height = alloc.height;
				}
				content.setBounds(x + in.left, y + in.top, width, height);
			}
		}
	}

	private Component getContent(final Container target) {
		int count = target.getComponentCount();
		return count > 0 ? target.getComponent(count - 1) : null;
	}

	public static JPanel wrap(final JComponent content) {
		JPanel panel = new JPanel(new MiddleLayout());
		panel.add(content);
		return panel;
	}

}
