/*
 * Collapsible panel that listens to its own "expanded" property and packs its enclosing window on
 * each change, so the window grows or shrinks to fit.
 */
package se.dradedex.component;

import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

public class JPackingCollapsiblePanel extends JCollapsiblePanel implements PropertyChangeListener {
	public JPackingCollapsiblePanel(String title, LayoutManager layout) {
		super(title, layout);
		addPropertyChangeListener("expanded", this);
	}

	// Pack window whenever expand/collapse is activated
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		SwingUtilities.windowForComponent(this).pack();
	}
}
