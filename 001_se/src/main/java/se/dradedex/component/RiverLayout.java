package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.function.Function;

/**
 * {@link RiverLayout2} with extra space that can be kept free around the components, added to
 * the container's own insets.
 */
public class RiverLayout extends RiverLayout2 {

	private Insets extraInsets = new Insets(0, 0, 0, 0);

	public RiverLayout() {
	}

	public RiverLayout(final int hgap, final int vgap) {
		super(hgap, vgap);
	}

	/**
	 * The extra insets add to the layout size and move the components right and down by their left
	 * and top; rows with a vfill component give up the height they take.
	 */
	public void setExtraInsets(final Insets extraInsets) {
		this.extraInsets = extraInsets;
	}

	@Override
	public Dimension getLayoutSize(final Container target, final Function<Component, Dimension> sizeFunc) {
		Dimension size = super.getLayoutSize(target, sizeFunc);
		size.width += extraInsets.left + extraInsets.right;
		size.height += extraInsets.top + extraInsets.bottom;
		return size;
	}

	@Override
	public void layoutContainer(final Container target) {
		super.layoutContainer(target);
		synchronized (target.getTreeLock()) {
			for (Component c : target.getComponents()) {
				c.setLocation(c.getX() + extraInsets.left, c.getY() + extraInsets.top);
			}
		}
	}
}
