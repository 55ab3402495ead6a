/*
 * Accepts dragged file lists as copies on this panel and on each component passed to addComponent,
 * all sharing one drop handler. Both constructors register the panel itself through init. A drop
 * reads the file list, reports the drop complete, then passes a FileDropEvent with this panel as
 * source to every registered FileDropListener. An empty list is completed but not passed on.
 */
package se.dradedex.dnd;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;

/**
 * A panel that takes files dropped on it, or on the components given to addComponent, and
 * passes them on to its FileDropListeners.
 */
public class JFileDropPanel extends JPanel {

	private final DropTargetAdapter dropHandler = new DropTargetAdapter() {
		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
			check(dtde);
		}

		@Override
		public void dragOver(DropTargetDragEvent dtde) {
			check(dtde);
		}

		// Runs on enter and on each move, so the drag is accepted only as a copy and only while it
		// offers a file list; anything else shows as not droppable.
		private void check(DropTargetDragEvent dtde) {
			if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				dtde.rejectDrag();
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public void drop(DropTargetDropEvent dtde) {
			if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.rejectDrop();
				return;
			}
			try {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				dtde.dropComplete(true);
				if (!files.isEmpty()) {
					fireFilesDropped(new FileDropEvent(JFileDropPanel.this, files));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				dtde.dropComplete(false);
			}
		}
	};

	public JFileDropPanel() {
		init();
	}

	public JFileDropPanel(LayoutManager layout) {
		super(layout);
		init();
	}

	private void init() {
		addComponent(this);
	}

	/**
	 * Makes drops on the given component count as drops on this panel.
	 */
	public void addComponent(Component comp) {
		// Drag and drop needs a display.
		if (!GraphicsEnvironment.isHeadless()) {
			// The new drop target ties itself to comp through the constructor, so no reference to
			// it is kept here.
			new DropTarget(comp, DnDConstants.ACTION_COPY, dropHandler, true);
		}
	}

	public void addFileDropListener(FileDropListener l) {
		listenerList.add(FileDropListener.class, l);
	}

	protected void fireFilesDropped(FileDropEvent e) {
		for (FileDropListener l : listenerList.getListeners(FileDropListener.class)) {
			l.filesDropped(e);
		}
	}
}
