package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.function.Function;

/**
 * {@link RiverLayout2} with extra space that can be kept free around the components, added to
 * the container's own insets, and the horizontal alignment words: "right" and "center" move a row
 * that leaves room, and "label" moves a component up to the tab stop of the one after it.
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
			int right = target.getWidth() - target.getInsets().right - extraInsets.left - extraInsets.right;
			for (Row row : rows) {
				align(row.cols, right);
			}
			for (Component c : target.getComponents()) {
				c.setLocation(c.getX() + extraInsets.left, c.getY() + extraInsets.top);
			}
		}
	}

	private void align(final List<Component> row, final int right) {
		String align = LEFT;
		int end = 0;
		for (int i = 0; i < row.size(); i++) {
			Component c = row.get(i);
			if (hasConstraint(c, LABEL) && i + 1 < row.size() && hasConstraint(row.get(i + 1), TAB_STOP)) {
				c.setLocation(Math.max(c.getX(), row.get(i + 1).getX() - hgap - c.getWidth()), c.getY());
			}
			align = hasConstraint(c, RIGHT) ? RIGHT : hasConstraint(c, CENTER) ? CENTER : hasConstraint(c, LEFT) ? LEFT : align;
			end = Math.max(end, c.getX() + c.getWidth());
		}
		int shift = RIGHT.equals(align) ? right - end : CENTER.equals(align) ? (right - end) / 2 : 0;
		if (shift > 0) {
			for (Component c : row) {
				c.setLocation(c.getX() + shift, c.getY());
			}
		}
	}
}
