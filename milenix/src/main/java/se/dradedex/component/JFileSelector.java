/*
 * A button panel that opens a file or directory chooser and holds the chosen File, optionally
 * mirrored as text in a caller-supplied text component. setSelectedFile fires a "selectedFile"
 * property change, which this panel's own listener writes into the text as an absolute path or a
 * file: URL. Edits to that text are parsed back into a File through the document listener. Each
 * direction detaches the opposite listener while it runs, so an update is not echoed back.
 * Dropping files on the text component selects the first one, and approving the chooser also
 * notifies action listeners with the path as the command.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.Icons;

@SuppressWarnings("serial")
public class JFileSelector extends JPanel {
	/**
	 * Used as the chooser dialog's title each time the button is pressed.
	 */
	protected String title;
	protected File selectedFile;
	/**
	 * Starting folder for the chooser; a non-null selectedFile overrides it when the dialog opens.
	 */
	protected File currentDirectory;

	protected FileNameExtensionFilter fileFilter;
	protected JTextComponent textComponent;
	protected JButton button = new JButton(Icons.small("open-folder"));
	/**
	 * When true, the button opens a directory chooser and fileFilter is not applied.
	 */
	protected boolean directories;
	/**
	 * Only changes how the property listener writes the selection into the text; parsing typed
	 * text accepts both forms either way.
	 */
	protected boolean urlFormat = false;
	private DocumentListener documentListener = new DocumentListener() {

		@Override
		public void insertUpdate(DocumentEvent e) {
			textComponentChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			textComponentChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			textComponentChanged();
		}
	};

	/**
	 * Does nothing until a text component is set, so a panel without one only shows its button.
	 */
	private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (textComponent != null) {
				if (evt.getPropertyName().equals("selectedFile")) {
					// setText fires remove and insert events; without detaching, the document
					// listener would feed the half-replaced text back into setSelectedFile.
					textComponent.getDocument().removeDocumentListener(documentListener);
					if (selectedFile == null)
						textComponent.setText("");
					else if (urlFormat) {
						try {
							// For example /tmp/a b.txt is written as file:/tmp/a%20b.txt, which
							// getFileFromPath decodes back to the same file.
							textComponent.setText(selectedFile.toURI().toURL().toExternalForm());
						} catch (MalformedURLException ex) {
							// A listener cannot throw a checked exception, so this is rethrown
							// unchecked.
							throw new RuntimeException(ex);
						}
					} else
						textComponent.setText(selectedFile.getAbsolutePath());
					textComponent.getDocument().addDocumentListener(documentListener);
				} else if (evt.getPropertyName().equals("enabled")) {
					// JComponent.setEnabled fires "enabled", so disabling the panel also disables
					// the text component.
					textComponent.setEnabled(isEnabled());
				}
			}
		}
	};

	public JFileSelector() {
		this("");
	}

	/**
	 * An exception from init is only printed, so construction still completes.
	 */
	public JFileSelector(String title, boolean directories) {
		this.title = title;
		this.directories = directories;
		addPropertyChangeListener(propertyChangeListener);
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JFileSelector(String title) {
		this(title, false);
	}

	public boolean isURLFormat() {
		return urlFormat;
	}

	public void setURLFormat(boolean urlFormat) {
		this.urlFormat = urlFormat;
	}

	/**
	 * A "file:" string is parsed as a URI, so "file:/tmp/a%20b.txt" gives /tmp/a b.txt. A
	 * malformed or non-hierarchical URI such as "file:foo" falls through to new File("file:foo").
	 * http and https text returns null, clearing the selection. An empty string gives new
	 * File(""), not null.
	 */
	private static File getFileFromPath(String path) {
		if (path.startsWith("file:")) {
			try {
				return new File(new URI(path));
			} catch (URISyntaxException | IllegalArgumentException ex) {
				// Try to create file
			}
		} else if (path.startsWith("http:") || path.startsWith("https:"))
			return null;
		return new File(path);
	}

	protected void textComponentChanged() {
		// Swing forbids changing a document inside its own notification. Removing the property
		// listener keeps the selection change from rewriting the text; outside property listeners
		// are still notified.
		removePropertyChangeListener(propertyChangeListener);
		setSelectedFile(getFileFromPath(textComponent.getText()));
		addPropertyChangeListener(propertyChangeListener);
	}

	public JFileSelector(JTextComponent comp) {
		this("");
		setTextComponent(comp);
	}

	public JFileSelector(JTextComponent comp, boolean directories) {
		this("", directories);
		setTextComponent(comp);
	}

	public JFileSelector(String title, JTextComponent comp) {
		this(title);
		setTextComponent(comp);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDirectories() {
		return directories;
	}

	public void setDirectories(boolean directories) {
		this.directories = directories;
	}

	public JTextComponent getTextComponent() {
		return textComponent;
	}

	/**
	 * The argument must not be null. The current selection is written before the document listener
	 * is attached, so this initial fill is not read back as an edit.
	 */
	final public void setTextComponent(JTextComponent textComponent) {
		if (this.textComponent != null) {
			this.textComponent.getDocument().removeDocumentListener(documentListener);
		}
		this.textComponent = textComponent;
		textComponent.setText(selectedFile != null ? selectedFile.getAbsolutePath() : "");
		textComponent.getDocument().addDocumentListener(documentListener);
		new DropTarget();
		// Replaces any drop target the component already had.
		textComponent.setDropTarget(new DropTarget(textComponent, new DropTargetListener() {
			@Override
			public void dragEnter(DropTargetDragEvent e) {
				e.acceptDrag(DnDConstants.ACTION_COPY);
			}

			@Override
			public void dragOver(DropTargetDragEvent e) {
				e.acceptDrag(DnDConstants.ACTION_COPY);
			}

			@Override
			public void dragExit(DropTargetEvent e) {
			}

			@Override
			public void dropActionChanged(DropTargetDragEvent e) {
			}

			@Override
			public void drop(DropTargetDropEvent e) {
				// Drops are taken only when the source offers a copy; of several dropped files,
				// only the first is selected.
				if ((e.getSourceActions() & DnDConstants.ACTION_COPY) != 0) {
					e.acceptDrop(DnDConstants.ACTION_COPY);
					try {
						@SuppressWarnings("unchecked")
						List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
						e.dropComplete(true);
						setSelectedFile(files.get(0));
					} catch (IOException | UnsupportedFlavorException ex) {
						System.err.println(ex);
						e.dropComplete(false);
					}
				} else
					e.rejectDrop();
			}
		}));
	}

	@Override
	public String toString() {
		return selectedFile != null ? selectedFile.getAbsolutePath() : "";
	}

	public File getSelectedFile() {
		return selectedFile;
	}

	/**
	 * Component.firePropertyChange skips equal non-null values, so reselecting the same file
	 * leaves the text untouched; null to null still fires.
	 */
	public void setSelectedFile(File selectedFile) {
		File oldFile = this.selectedFile;
		this.selectedFile = selectedFile;
		firePropertyChange("selectedFile", oldFile, selectedFile);
	}

	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public FileNameExtensionFilter getFileFilter() {
		return fileFilter;
	}

	public void setFileFilter(FileNameExtensionFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	private void init() throws Exception {
		setOpaque(false);
		setLayout(new BorderLayout());
		button.setMargin(new Insets(3, 3, 3, 3));
		// The selected file overrides currentDirectory: for /a/b.txt the dialog opens in /a with
		// b.txt selected, and for a directory /a it opens inside /a.
		button.addActionListener((ActionEvent e) -> {
			int res = -1;
			PathChooser chooser;
			if (directories)
				chooser = ChooserFactory.createDirectoryChooser(SwingUtilities.getWindowAncestor(this));
			else {
				FileChooser fc = ChooserFactory.createFileChooser(SwingUtilities.getWindowAncestor(this));
				chooser = fc;
				if (fileFilter != null)
					fc.setFileFilter(fileFilter);
			}
			if (currentDirectory != null)
				chooser.setCurrentDirectory(currentDirectory);
			if (selectedFile != null) {
				chooser.setCurrentDirectory(selectedFile.isDirectory() ? selectedFile : selectedFile.getParentFile());
				chooser.setSelectedFile(selectedFile);
			}
			chooser.setDialogTitle(title);
			res = chooser.showOpenDialog(this);
			// Cancel leaves the selection unchanged and fires no action event.
			if (res == JFileChooser.APPROVE_OPTION) {
				setSelectedFile(chooser.getSelectedFile());
				fireActionOccured(new ActionEvent(this, 0, selectedFile.getAbsolutePath()));
			}
		});
		add(button, BorderLayout.CENTER);
	}

	/**
	 * Add and remove never change a vector already published; they swap in an edited clone under
	 * the lock.
	 */
	synchronized public void removeActionListener(ActionListener l) {
		if (listeners != null && listeners.contains(l)) {
			@SuppressWarnings("unchecked")
			Vector v = (Vector) listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	synchronized public void addActionListener(ActionListener l) {
		@SuppressWarnings("unchecked")
		Vector v = (listeners == null) ? new Vector(2) : (Vector) listeners.clone();
		// Adding a listener that is already registered is ignored.
		if (!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}

	Vector listeners;

	/**
	 * Listeners run in registration order, synchronously on the calling thread.
	 */
	protected void fireActionOccured(ActionEvent e) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((ActionListener) listeners.elementAt(i)).actionPerformed(e);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	/**
	 * The tooltip goes on the button only; the panel itself gets none.
	 */
	@Override
	public void setToolTipText(String text) {
		button.setToolTipText(text);
	}
}
