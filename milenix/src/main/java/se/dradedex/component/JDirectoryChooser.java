package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * A Swing file chooser that picks folders only.
 */
public class JDirectoryChooser extends JFileChooser {

	public JDirectoryChooser() {
		setFileSelectionMode(DIRECTORIES_ONLY);
	}
}
