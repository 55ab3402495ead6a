/*
 * Copies a folder tree from disk into an album as folders holding link files, one per accepted
 * file. The user chooses once per builder between linking the folder itself and mirroring its
 * content, and the choice is kept in a field. Mirroring creates the top folder at once and fills
 * it through a monitored work queue, so callers use awaitCompletion when they need the finished
 * tree.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.milenix.util.MonitoredWorkQueue;

import se.dradedex.component.ControlPanel;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.util.FileFilters;

// mirroring content (linking files and folders)
class LinkTreeBuilder {

	enum LinkDecision {UNDECIDED, LINK_TO_FOLDER, MIRROR_CONTENT}

	private final JExplorerPanel explorer;

	private MonitoredWorkQueue workQueue;

	/**
	 * Accepts folders and supported or iconized files, skipping the .milenix folder.
	 */
	private static class RestrictedFileFilter implements FileFilter {
		/**
		 * Any entry named .milenix is refused, whether folder or file; other folders always pass
		 * so the recursion can descend into them.
		 */
		public boolean accept(File f) {
			if (f.getName().equals(".milenix"))
				return false;
			return f.isDirectory() || FileFilters.isFileSupported(f) || FileFilters.hasIcon(f);
		}
	}

	private final RestrictedFileFilter restrictedFileFilter = new RestrictedFileFilter();

	/**
	 * Stays UNDECIDED until a dialog button sets it; once set, the dialog is not shown again for
	 * this builder.
	 */
	private LinkDecision linkDecision = LinkDecision.UNDECIDED;

	LinkTreeBuilder(JExplorerPanel explorer) {
		this.explorer = explorer;
		workQueue = new MonitoredWorkQueue<>(explorer, Msg.get("mirroringContent.message"), Msg.get("add"));
	}

	private static void setSmallerFont(JComponent comp) {
		comp.setFont(comp.getFont().deriveFont(comp.getFont().getSize2D() - 1.0f));
	}

	LinkDecision getLinkDecision() {
		// If the dialog is closed without pressing either button, the value stays UNDECIDED, is
		// returned as such, and the next call asks again.
		if (linkDecision == LinkDecision.UNDECIDED) {
			JPanel panel = new ControlPanel();
			panel.add(new JLabel(Msg.get("linkingBehaviour.message")));
			JLabel hoverTip = new JLabel(Msg.get("ui.hoverTip"));
			setSmallerFont(hoverTip);
			panel.add("br", hoverTip);

			JButton linkToFolder = new JButton(Msg.get("linkingBehaviour.linkToFolder"));
			linkToFolder.addActionListener((ActionEvent e) -> {
				linkDecision = LinkDecision.LINK_TO_FOLDER;
				// The buttons replace the option pane's own options, so each one records the
				// choice and hides its dialog window to end the modal call.
				SwingUtilities.getWindowAncestor((Component)e.getSource()).setVisible(false);
			});
			linkToFolder.setToolTipText(Msg.get("linkingBehaviour.linkToFolderToolTip"));

			JButton mirrorContent = new JButton(Msg.get("linkingBehaviour.mirrorContent"));
			mirrorContent.setToolTipText(Msg.get("linkingBehaviour.mirrorContentToolTip"));
			mirrorContent.addActionListener((ActionEvent e) -> {
				linkDecision = LinkDecision.MIRROR_CONTENT;
				SwingUtilities.getWindowAncestor((Component)e.getSource()).setVisible(false);
			});

			JOptionPane.showOptionDialog(
				explorer,
				panel,
				Msg.get("add"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				new Object[] {linkToFolder, mirrorContent},
				linkToFolder);
		}
		return linkDecision;
	}

	AlbumObject mirrorContent(final File dir, AlbumObject target) throws IOException {
		// The top folder is created on the calling thread so it can be returned at once; its
		// children are added later by the queued task.
		final AlbumObject folder = target.createFolder(dir.getName());
		workQueue.submit(() -> doMirrorContent(dir, folder));
		return folder;
	}

	private void doMirrorContent(File dir, AlbumObject folder) throws IOException, OperationAbortedException {

		Set<AlbumObject> toAdd = new LinkedHashSet<AlbumObject>();

		// listFiles gives null when the path cannot be listed; that is treated as an empty folder,
		// which still receives an empty add.
		File[] files = dir.listFiles(restrictedFileFilter);
		if (files == null)
			files = new File[0];
		for (File f: files) {
			// Abort is checked before each entry, so a cancelled run stops partway through the
			// tree and keeps what earlier add calls already stored.
			if (workQueue.isAborted())
				throw new OperationAbortedException();
			if (f.isDirectory()) {
				AlbumObject sub = folder.createFolder(f.getName());
				toAdd.add(sub);
				doMirrorContent(f, sub);
			} else {
				LinkFile link = new LinkFile(folder.getFile(), f.getName(), f);
				toAdd.add(folder.getFactory().createInstance(link, folder));
			}
		}

		// Children are added in one batch after the loop; the linked set keeps the listing order,
		// and each subfolder is filled by recursion before its parent receives it.
		folder.add(toAdd);

	}

	void awaitCompletion() {
		workQueue.awaitCompletion();
	}

}
