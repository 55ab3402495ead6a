/*
 * Arranges a container's visible children in rows, driven by the words of each child's constraint
 * string. Break words start a new row with one or two gaps above it, and tab words align a child
 * to a column shared by all rows. Fill words hand spare width or height to a child, and alignment
 * words set vertical placement. Every sizing or layout call rebuilds the rows through init, so Row
 * objects hold per-call working state. Layout relies on preferredLayoutSize having filled each
 * row's width and height first.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JTextArea;

/**
 * Layout manager placing components in rows. The layout is controlled by string constraints given when adding
 * components, e.g. "br", "p", "tab", "hfill", "vfill", "vtop", "vcenter" and "vbottom".
 */
public class RiverLayout2 implements LayoutManager {

	// Breaking:

	public static final String LINE_BREAK = "br"; // break line
	public static final String PARAGRAPH_BREAK = "p"; // vertical space before line break
	public static final String TAB_STOP = "tab"; // put under component in previous line

	// Fill space:

	public static final String HFILL = "hfill"; // component's width will expand
	public static final String VFILL = "vfill"; // component's height will expand

	// Horizontal alignment:

	public static final String LEFT = "left";
	public static final String RIGHT = "right";
	public static final String CENTER = "center";

	// Vertical alignment:

	public static final String VTOP = "vtop";
	public static final String VCENTER = "vcenter";
	public static final String VBOTTOM = "vbottom";

	public static final String LABEL = "label";

	// The data

	List<Row> rows;

	/**
	 * The horizontal gap separates children in a row, and the vertical gap goes before a broken
	 * row; a paragraph break doubles the vertical one.
	 */
	int hgap = 9;
	int vgap = 5;

	/**
	 * Inner size of the container after insets, recomputed by init; width sets each row's
	 * horizontal slack in layoutContainer.
	 */
	int width;
	int height;

	/**
	 * Number of rows holding a vfill child; layoutContainer decrements it row by row while sharing
	 * the vertical slack.
	 */
	int rowsWithVfillCount;

	/**
	 * Sticky vertical alignment: a child with an alignment word sets it for itself and every later
	 * child until another word appears, and it carries over between layout calls.
	 */
	String valign = VCENTER;

	// package-local:

	// Constraint string per component.
	Map<Component, String> constraints = new HashMap<>();

	public RiverLayout2() {
	}

	public RiverLayout2(final int hgap, final int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public int getHgap() {
		return hgap;
	}

	public void setHgap(final int hgap) {
		this.hgap = hgap;
	}

	public int getVgap() {
		return vgap;
	}

	public void setVgap(final int vgap) {
		this.vgap = vgap;
	}

	@Override
	public void addLayoutComponent(final String name, final Component comp) {
		// The name passed to add() is the whole constraint string; its words are matched one by
		// one, so "vtop" does not match a check for "p".
		constraints.put(comp, name);
	}

	@Override
	public void removeLayoutComponent(final Component comp) {
		constraints.remove(comp);
	}

	@Override
	public Dimension preferredLayoutSize(final Container target) {
		return getLayoutSize(target, Component::getPreferredSize);
	}

	@Override
	public Dimension minimumLayoutSize(final Container target) {
		return getLayoutSize(target, Component::getMinimumSize);
	}

	/**
	 * init builds fresh rows, so the widths summed here start at zero, and a tab child jumps the
	 * row width to its tab position instead of adding a gap. With gap 9, children 50 and 30 wide
	 * give a row width of 50 + 9 + 30 = 89.
	 */
	public Dimension getLayoutSize(final Container target, final Function<Component, Dimension> sizeFunc) {
		synchronized (target.getTreeLock()) {
			init(target);
			int tabIndex = 0;
			Ruler ruler = calcTabs(target);
			int maxRowWidth = 0;
			int totalRowHeight = 0;
			for (Row row : rows) {
				int maxRowHeight = 0;
				tabIndex = 0;
				for (Component c : row.cols) {
					Dimension compSize = sizeFunc.apply(c);
					if (hasConstraint(c, TAB_STOP)) {
						row.width = ruler.getTab(tabIndex++);
					} else if (row.width > 0) {
						row.width += hgap;
					}
					row.width += compSize.width;
					maxRowHeight = Math.max(maxRowHeight, compSize.height);
				}
				row.height = maxRowHeight;
				totalRowHeight += row.gap + row.height;
				maxRowWidth = Math.max(maxRowWidth, row.width);
			}
			Insets in = target.getInsets();
			return new Dimension(in.left + maxRowWidth + in.right, in.top + totalRowHeight + in.bottom);
		}
	}

	@Override
	public void layoutContainer(final Container target) {
		synchronized (target.getTreeLock()) {
			init(target);
			int tabIndex = 0;
			Ruler ruler = calcTabs(target);
			Dimension containerDim = target.getSize();
			// This runs init again and fills the new rows' width and height, which the loop below
			// reads; without it both would stay zero.
			Dimension layoutSize = preferredLayoutSize(target);
			Insets in = target.getInsets();
			int vslack = containerDim.height - layoutSize.height;
			int y = in.top;
			for (Row row : rows) {
				tabIndex = 0;
				y += row.gap;
				int hslack = width - row.width;
				int x = in.left;
				int hfillCount = row.hfillCount;
				int finalRowHeight = 0;
				boolean hasVfill = false;
				for (Component c : row.cols) {
					adjustAlignment(c);
					Dimension ps = c.getPreferredSize();
					int w = ps.width;
					if (hasConstraint(c, HFILL)) {
						// Remaining slack is split over the remaining hfill children, so rounding
						// leftovers reach the last one: slack 100 over three gives 33, 33 and 34.
						w += hslack / hfillCount;
					}
					int h = ps.height;
					if (hasConstraint(c, VFILL)) {
						h += vslack / rowsWithVfillCount;
						hasVfill = true;
					}
					if (hasConstraint(c, TAB_STOP)) {
						x = in.left + ruler.getTab(tabIndex++);
					}
					final Dimension min = c.getMinimumSize();
					final Dimension max = c.getMaximumSize();
					// A text area may be narrowed below its minimum width.
					if (c instanceof JTextArea) {
						w = mid(0, w, max.width);
					} else {
						w = mid(min.width, w, max.width);
					}
					h = mid(min.height, h, max.height);
					c.setBounds(x, y + addVAlign(row, h), w, h);
					w = c.getWidth();
					h = c.getHeight();
					finalRowHeight = Math.max(finalRowHeight, Math.max(row.height, h));
					if (hasConstraint(c, HFILL)) {
						hslack -= (w - ps.width);
						hfillCount--;
					}
					x += w + hgap;
				}
				if (hasVfill) {
					// Only the height this row actually grew is taken from the vertical slack
					// before the next vfill row divides what is left.
					vslack -= (finalRowHeight - row.height);
					rowsWithVfillCount--;
				}
				y += finalRowHeight;
			}
		}
	}

	protected void adjustAlignment(final Component c) {
		if (hasConstraint(c, VTOP)) {
			valign = VTOP;
		} else if (hasConstraint(c, VCENTER)) {
			valign = VCENTER;
		} else if (hasConstraint(c, VBOTTOM)) {
			valign = VBOTTOM;
		}
	}

	private static int mid(final int min, final int val, final int max) {
		int res = Math.max(min, val);
		return Math.min(res, max);
	}

	private void init(final Container target) {
		Insets in = target.getInsets();
		width = target.getWidth() - in.left - in.right;
		height = target.getHeight() - in.top - in.bottom;
		fillRows(target);
		initRows();
	}

	boolean isFirstInRow(final Component comp) {
		return hasConstraint(comp, LINE_BREAK) || hasConstraint(comp, PARAGRAPH_BREAK);
	}

	boolean hasConstraint(final Component c, final String constraint) {
		// Padding with spaces makes this a whole-word match, and a child with no constraint
		// matches nothing.
		return (" " + constraints.getOrDefault(c, "") + " ").contains(" " + constraint + " ");
	}

	private void fillRows(final Container parent) {
		rows = new ArrayList<>();
		Row row = new Row();
		rows.add(row);
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				if (hasConstraint(c, LINE_BREAK) || hasConstraint(c, PARAGRAPH_BREAK)) {
					// A break on a row's first child leaves no empty row behind; the first row's
					// gap stays zero.
					if (!row.cols.isEmpty()) {
						row = new Row();
						rows.add(row);
					}
					if (hasConstraint(c, LINE_BREAK)) {
						row.gap = vgap;
					}
					// When both words are present, the paragraph gap wins.
					if (hasConstraint(c, PARAGRAPH_BREAK)) {
						row.gap = vgap * 2;
					}
				}
				row.add(c);
			}
		}
	}

	private void initRows() {
		rowsWithVfillCount = 0;
		for (Row row : rows) {
			for (Component c : row.cols) {
				if (hasConstraint(c, HFILL)) {
					row.hfillCount++;
				}
				if (hasConstraint(c, VFILL)) {
					row.vfillCount++;
				}
			}
			if (row.vfillCount > 0) {
				rowsWithVfillCount++;
			}
		}
	}

	private int addVAlign(final Row row, final int h) {
		// A child as tall as or taller than the row gets zero offset whatever the alignment.
		int slack = Math.max(0, row.height - h);
		switch (valign) {
		case VTOP:
			return 0;
		case VCENTER:
			return slack / 2;
		case VBOTTOM:
		default:
			return slack;
		}
	}

	class Row {

		// package-local:

		List<Component> cols = new ArrayList<>();

		int hfillCount; // number of hfill components
		int vfillCount; // number of vfill components

		int width; // components' cum widths + gaps
		int height; // tallest component height

		int gap; // vertical gap preceding this row

		public void add(final Component comp) {
			cols.add(comp);
		}
	}

	protected Ruler calcTabs(final Container target) {
		Ruler ruler = new Ruler();
		for (Row row : rows) {
			// Unlike getLayoutSize, a non-tab child adds the gap before its width even when it is
			// first in the row.
			int x = 0;
			int tabIndex = 0;
			for (Component c : row.cols) {
				if (hasConstraint(c, TAB_STOP)) {
					ruler.setTab(tabIndex, x);
					x = ruler.getTab(tabIndex++);
				} else {
					x += hgap;
				}
				Dimension d = c.getPreferredSize();
				x += d.width;
			}
		}
		return ruler;
	}

	protected static class Ruler {
		private final ArrayList<Integer> tabs = new ArrayList<>();

		public void setTab(final int num, final int xpos) {
			if (num >= tabs.size()) {
				// Tab indices arrive in order from zero within each row, so a new tab is always
				// appended at the end.
				tabs.add(num, Integer.valueOf(xpos));
			} else {
				// A row that reaches a tab further right pushes that tab and all later ones right
				// by the same amount; tabs never move left. Tab 0 at 100 reached at 130 moves to
				// 130, and tab 1 moves 30 too.
				int delta = xpos - getTab(num);
				if (delta > 0) { // only increment
					for (int i = num; i < tabs.size(); i++) {
						tabs.set(i, getTab(i) + delta);
					}
				}
			}
		}

		public int getTab(final int num) {
			return tabs.get(num);
		}

		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder(getClass().getName() + " {");
			for (int i = 0; i < tabs.size(); i++) {
				ret.append(tabs.get(i));
				if (i < tabs.size() - 1) {
					ret.append(',');
				}
			}
			ret.append('}');
			return ret.toString();
		}
	}

}
