/*
 * Finds keyboard-navigation neighbours among a container's children, using child order and
 * on-screen position. West and east step to the previous or next child index. North and south scan
 * backwards or forwards for the first child with the same x and a different y. nextMatching finds
 * the next child whose name starts with a prefix, wrapping around. A component that is not a child
 * gives null.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

// Up and down navigation picks the nearest component in the same column
// that lies on another row.
class KeyNavigator<T extends Component> {

	enum Direction {

		NORTH, WEST, SOUTH, EAST
	};
	private final Container container;

	public KeyNavigator(Container container) {
		this.container = container;
	}

	T getNeigbour(T current, Direction dir) {
		int currentIndex = indexOf(current);
		if (currentIndex == -1) {
			return null;
		}

		switch (dir) {
			case NORTH:
				return getAboveOrBelow(currentIndex, -1);
			case SOUTH:
				return getAboveOrBelow(currentIndex, +1);
			case WEST:
				return getBounded(currentIndex - 1);
			case EAST:
				return getBounded(currentIndex + 1);
		}
		return null;
	}

	/**
	 * Any out-of-range index, including -1 from a failed search, gives null instead of throwing.
	 */
	private T getBounded(int i) {
		try {
			return (T) container.getComponent(i);
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}

	private T getAboveOrBelow(int currentIndex, int delta) {
		Point p = container.getComponent(currentIndex).getLocation();
		Component[] comps = container.getComponents();
		// The scan starts at the current child, which is skipped because its y is equal. The x
		// must match exactly, so only children that line up in a column are found.
		for (int i = currentIndex; i >= 0 && i < comps.length; i += delta) {
			Point p2 = comps[i].getLocation();
			if (p2.x == p.x && p2.y != p.y) {
				return (T) comps[i];
			}
		}
		return null;
	}

	int indexOf(T comp) {
		Component[] comps = container.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] == comp) {
				return i;
			}
		}
		return -1;
	}

	T nextMatching(T start, String prefix) {
		int startIndex = indexOf(start);
		// Searches after start to the end, then from 0 up to start. With 5 children and start at
		// 3, the order is 4, 0, 1, 2, and start itself is never matched.
		int foundIndex = indexOfNextMatching(startIndex + 1, container.getComponentCount(), prefix);
		if (foundIndex == -1) {
			foundIndex = indexOfNextMatching(0, startIndex, prefix);
		}
		return getBounded(foundIndex);
	}

	private int indexOfNextMatching(int start, int stop, String prefix) {
		Component[] comps = container.getComponents();
		for (int i = start; i < stop; i++) {
			T comp = (T) comps[i];
			String name = comp.getName();
			if(name==null) {
				continue;
			}
			// Names are lowercased but the prefix is not, so an uppercase prefix never matches.
			if (name.toLowerCase().startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}
}
