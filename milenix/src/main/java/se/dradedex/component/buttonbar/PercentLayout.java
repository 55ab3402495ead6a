/*
 * Lays out the visible components along one axis, each filling the container's breadth, with
 * lengths taken from per-component string constraints kept in a map. addLayoutComponent stores or
 * clears a component's constraint, and removeLayoutComponent drops it. layoutSize adds up lengths
 * for the preferred and minimum size. layoutContainer first gives fixed, percent and unconstrained
 * components their lengths, then splits what is left among the star components. Components that
 * are not visible are skipped and leave no gap.
 */
package se.dradedex.component.buttonbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out the components in a row or a column, each filling the other direction. The
 * constraint of a component gives its length: a number of pixels ("210"), a share of the
 * container ("30%"), or "*" for a share of the space left over; without a constraint a component
 * gets its preferred length.
 */
public class PercentLayout implements LayoutManager2 {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final int axis;
	private final int gap;

	private final Map<Component, String> constraints = new HashMap<>();

	public PercentLayout() {
		this(HORIZONTAL, 0);
	}

	public PercentLayout(int axis, int gap) {
		this.axis = axis;
		this.gap = gap;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraint) {
		// A null constraint clears an earlier one, so the component goes back to its preferred
		// length.
		if (constraint == null) {
			constraints.remove(comp);
		} else {
			// Any object can serve as a constraint through toString, so an Integer 210 is kept as
			// "210"; trim lets " 30% " match.
			constraints.put(comp, constraint.toString().trim());
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// A component added by name uses the name as its constraint.
		addLayoutComponent(comp, name);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private int length(Dimension d) {
		return axis == HORIZONTAL ? d.width : d.height;
	}

	private int breadth(Dimension d) {
		return axis == HORIZONTAL ? d.height : d.width;
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int length = 0;
			int breadth = 0;
			int count = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				String cons = constraints.get(c);
				// Only pixel constraints fix the length here; percent and star components count
				// with their own preferred or minimum length, because the container's size is not
				// known yet.
				length += isPixels(cons) ? Integer.parseInt(cons) : length(d);
				breadth = Math.max(breadth, breadth(d));
				count++;
			}
			if (count > 1) {
				length += gap * (count - 1);
			}
			Insets in = parent.getInsets();
			if (axis == HORIZONTAL) {
				return new Dimension(in.left + length + in.right, in.top + breadth + in.bottom);
			}
			return new Dimension(in.left + breadth + in.right, in.top + length + in.bottom);
		}
	}

	private static boolean isPixels(String cons) {
		// Digits only, so "-5" or "2.5" count as no constraint and fall back to the preferred
		// length.
		return cons != null && cons.matches("\\d+");
	}

	private static boolean isPercent(String cons) {
		return cons != null && cons.matches("\\d+(\\.\\d+)?%");
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			Dimension size = parent.getSize();
			int available = axis == HORIZONTAL ? size.width - in.left - in.right : size.height - in.top - in.bottom;
			int breadth = axis == HORIZONTAL ? size.height - in.top - in.bottom : size.width - in.left - in.right;

			Component[] comps = parent.getComponents();
			// Indexed like comps; invisible components keep 0.
			int[] lengths = new int[comps.length];
			int visible = 0;
			int stars = 0;
			int used = 0;
			for (int i = 0; i < comps.length; i++) {
				Component c = comps[i];
				if (!c.isVisible()) {
					continue;
				}
				visible++;
				String cons = constraints.get(c);
				if ("*".equals(cons)) {
					stars++;
					continue;
				}
				if (isPixels(cons)) {
					lengths[i] = Integer.parseInt(cons);
				} else if (isPercent(cons)) {
					// For example, with 500 available and "30%" this is (int)(500 * 30.0 / 100) =
					// 150, and any fraction is dropped.
					lengths[i] = (int) (available * Double.parseDouble(cons.substring(0, cons.length() - 1)) / 100);
				} else {
					lengths[i] = length(c.getPreferredSize());
				}
				used += lengths[i];
			}
			if (visible > 1) {
				used += gap * (visible - 1);
			}
			// When fixed lengths and gaps already exceed the space, the star components get 0
			// instead of a negative length.
			int left = Math.max(0, available - used);
			for (int i = 0; i < comps.length; i++) {
				if (comps[i].isVisible() && "*".equals(constraints.get(comps[i]))) {
					// The last star takes what the rounding leaves.
					lengths[i] = left / stars;
					left -= lengths[i];
					stars--;
				}
			}
			int pos = axis == HORIZONTAL ? in.left : in.top;
			for (int i = 0; i < comps.length; i++) {
				Component c = comps[i];
				if (!c.isVisible()) {
					continue;
				}
				if (axis == HORIZONTAL) {
					c.setBounds(pos, in.top, lengths[i], breadth);
				} else {
					c.setBounds(in.left, pos, breadth, lengths[i]);
				}
				// Positions are not clipped, so components can run past the container's end.
				pos += lengths[i] + gap;
			}
		}
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
