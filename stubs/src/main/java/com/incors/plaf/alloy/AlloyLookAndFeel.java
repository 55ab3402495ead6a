/*
 * Stand-in for the commercial Alloy look and feel, which cannot be had here: choosing it gives the
 * standard Metal look and feel, and updateAllUIs refreshes every open window.
 */
package com.incors.plaf.alloy;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class AlloyLookAndFeel extends MetalLookAndFeel {

	@Override
	public String getName() {
		return "Alloy (not available: Metal)";
	}

	/**
	 * Applies the current look and feel to every open window.
	 */
	public static void updateAllUIs() {
		for (Window window : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(window);
		}
	}
}
