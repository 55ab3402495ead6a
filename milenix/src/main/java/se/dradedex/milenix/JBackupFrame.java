/*
 * Dialog that backs up album projects into a chosen directory, either the selected table rows or
 * every project in the model. The table lists the projects of the group picked in the combo box,
 * which is set to the current group once start-up has finished. Each backed-up project and its
 * copy get the same lastBackupDate stamp. Linked files can optionally be replaced in the backup by
 * copies of their targets.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.milenix.projectgroups.JProjectGroupsComboBox;
import net.milenix.projectgroups.ProjectGroup;
import net.milenix.projectgroups.ProjectGroups;
import net.milenix.util.Work;

import se.dradedex.component.ControlPanel;
import se.dradedex.io.LinkFile;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Text;

public final class JBackupFrame extends BackupRestoreBase {

	@Text("ui.backupSelected")
	Action backupSelectedAction = new LambdaAction<>(ae -> backupProjects(getSelectedProjects()));

	@Text("ui.backupAll")
	Action backupAllAction = new LambdaAction<>(ae -> backupProjects(model.projects));

	@Text("ui.location")
	JLabel locationLabel = new JLabel();

	JProjectGroupsComboBox projectGroupSelector = new JProjectGroupsComboBox();

	JButton backupSelectedButton, backupAllButton;

	/**
	 * The copier shows progress at once, allows duplicates, skips no file and always copies; an
	 * abort in copying or in the linked-file pass ends the whole run and leaves later projects
	 * untouched.
	 */
	private void backupProjects(List<AlbumProject> projects) {
		FileCopier copier = new FileCopier(this);
		copier.setMillisToPopup(0);
		copier.setAllowDuplicates(true);
		copier.setFileFilter(null);
		copier.setCopyDecision(FileCopier.CopyDecision.COPY);
		File bkDir = new File(backupDirectory.getText());
		bkDir.mkdirs();
		AlbumObject bkFolder = context.getAlbumObjectfactory().createInstance(bkDir);
		for (AlbumProject ap : projects) {
			copier.setTitle(Msg.get("ui.backingUpX", ap.getName()));
			List<File> copied = copier.copyFiles(List.of(ap.getRootFolder().getFile()), bkFolder);
			if (copier.isAborted())
				return;
			// One timestamp per project, so the original root and each of its copies carry equal
			// dates.
			long backupDate = new Date().getTime();
			ap.getRootFolder().getProperties().put("lastBackupDate", backupDate);
			ap.getRootFolder().getProperties().save();
			for (File f : copied) {
				AlbumObject apCopy = context.getAlbumObjectfactory().createInstance(f);
				apCopy.getProperties().put("lastBackupDate", backupDate);
				apCopy.getProperties().save();
				if (includeLinkedFiles.isSelected()) {
					Work work = Work
							.on(apCopy.getDescendants().filter(ao -> !ao.isView()))
							.owner(this)
							.titled(Msg.get("ui.includeLinkedFiles"))
							.filter(ao -> ao.isLink())
							.forEach(ao -> {
								LinkFile link = (LinkFile) ao.getFile();
								// Writes the target's content at the link's path inside the
								// backup, so the backup does not depend on the original location;
								// missing targets are skipped.
								if (link.getTarget().exists())
									IO.copyFile(link.getTarget(), link.getLink());
							});
					if (work.isAborted())
						return;
				}
			}
			// Refreshes this project's row so the new backup date shows.
			updateTable(ap);
		}
	}

	public JBackupFrame(MileNixContext context) {
		super(Msg.get("ui.backupProjects"), context);
		projectGroupSelector.addActionListener(ae -> setProjectGroup(projectGroupSelector.getSelectedGroup()));
		backupSelectedButton = new JButton(backupSelectedAction);
		backupAllButton = new JButton(backupAllAction);
		init();
	}

	@Override
	protected void init() {
		Msg.maintainTranslated(this);
		super.init();
		ContextHelp help = ContextHelp.getInstance();
		help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
		help.add((JComponent) getContentPane(),
				"https://docs.example/help/Menus#Backup_projects...");
		buttonPanel.add(backupSelectedButton);
		buttonPanel.add(backupAllButton);
		buttonPanel.add(closeButton);
		getRootPane().setDefaultButton(backupSelectedButton);
		table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
			int[] selRows = table.getSelectedRows();
			// Backing up the selection is possible only while at least one row is selected.
			backupSelectedAction.setEnabled(selRows.length > 0);
		});
		// Deferred until after construction; selecting the group fires the combo's listener, which
		// fills the table.
		SwingUtilities.invokeLater(() -> projectGroupSelector.setSelectedItem(ProjectGroups.getInstance().getCurrentGroup()));
		pack();
	}

	@Override
	protected void addAdditionalControls(ControlPanel controls) {
		controls.add("br", locationLabel);
		controls.add(projectGroupSelector);
	}

	private void setProjectGroup(ProjectGroup group) {
		// Cleared first so projects do not pile up when the user switches groups.
		model.clear();
		for (AlbumProject ap : group.getProjects())
			model.addProject(ap);
		SwingUtilities.invokeLater(this::loadSelection);
	}

}
