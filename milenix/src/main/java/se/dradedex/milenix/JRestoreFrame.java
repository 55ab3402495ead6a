/*
 * Restores album projects from a backup folder into the configured albums location and opens each
 * restored project in the main frame. A background thread scans the chosen backup folder for
 * project files, fills the shared table model, then refreshes the table on the event thread.
 * Choosing another folder interrupts the running scan and joins it before a new scan starts.
 * Restoring first settles name collisions with existing folders through a dialog, then copies each
 * remaining project folder and queues a load of its project file.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.dradedex.explorer.JCopyWarningDialog;
import se.dradedex.io.CachedFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Text;

public final class JRestoreFrame extends
                                    BackupRestoreBase {

    /**
     * UNDECIDED means the user is asked; the other values are a choice, which is remembered for
     * later projects when apply to all is checked.
     */
    private enum CopyDecision {UNDECIDED, COPY, SKIP, KEEPBOTH};
    
    
    /**
     * Returns the projects to copy: projects with no collision and COPY choices unchanged,
     * KEEPBOTH choices rebuilt under a unique name in the target, and SKIP choices dropped. Cancel
     * throws, so nothing is copied.
     */
    private List<AlbumProject> filterCollissionFiles(List<AlbumProject> projects, AlbumObject target) throws OperationAbortedException{
	CopyDecision copyDecision = CopyDecision.UNDECIDED;
	
	List<AlbumProject> filtered = new ArrayList<>();
	
	for (AlbumProject ap : projects) {
	    File f = ap.getRootFolder().getFile();
	    // A project collides when the target already holds an entry with its folder name, unless
	    // the project folder sits directly inside the target.
	    boolean collides = target.containsName(f.getName())
		    && !f.getParentFile().equals(target.getFile());
	    // Projects with no collision stay UNDECIDED, which still adds them below.
	    CopyDecision decision = collides ? copyDecision : CopyDecision.UNDECIDED;
	    
	    if (collides
		    && copyDecision == CopyDecision.UNDECIDED) {
		JCopyWarningDialog confirmDialog = new JCopyWarningDialog(this,
			Msg.get("ui.restoreProjects"), f, true);
		confirmDialog.setVisible(true);
		if (confirmDialog.buttonPressed == confirmDialog.replaceButton) {
		    decision = CopyDecision.COPY;
		}
		else if (confirmDialog.buttonPressed == confirmDialog.dontReplaceButton) {
		    decision = CopyDecision.SKIP;
		}
		else if (confirmDialog.buttonPressed == confirmDialog.keepBothButton) {
		    decision = CopyDecision.KEEPBOTH;
		}
		else {
		    // Cancel button pressed, treat as abort
		    throw new OperationAbortedException();
		}
		
		if (confirmDialog.applyToAll.isSelected()) {
		    // If user selected apply to all, remember choice
		    copyDecision = decision;
		}
	    }
	    
	    if (decision == CopyDecision.KEEPBOTH) {
		// The project is rebuilt on a root folder made from a RenamedFile that carries a unique
		// name in the target together with the original folder.
		AlbumProject renamedAP = new AlbumProject(ap.getProjectFile(),
			context.getAlbumObjectfactory().createInstance(new RenamedFile(target.getUniqueName(f.getName()),f)));
		filtered.add(renamedAP);
	    }
	    else if (decision != CopyDecision.SKIP) {
		filtered.add(ap);
	    }
	}

	return filtered;
    }

    @Text("ui.restoreSelected")
    Action restoreSelectedAction = new LambdaAction<>(ae -> restoreProjects(getSelectedProjects()));

    @Text("ui.restoreAll")
    Action restoreAllAction = new LambdaAction<>(ae -> restoreProjects(model.projects));

    JButton restoreSelectedButton = new JButton(restoreSelectedAction);
    JButton restoreAllButton = new JButton(restoreAllAction);

    Thread gatheringThread = new Thread(this::gatherAllProjects);

    private void restoreProjects(List<AlbumProject> projects) {
	File myAlbumsDir = new File(Config.getConfig().getMyAlbumsLocation());
	// Creates the albums location if it is missing, so it can serve as the copy target.
	myAlbumsDir.mkdirs();
	AlbumObject destFolder = context.getAlbumObjectfactory().createInstance(myAlbumsDir);

	try {
	    // If one or more project names are identical to already existing folders, ask the user to decide what to do
	    projects = filterCollissionFiles(projects, destFolder);

	    FileCopier copier = new FileCopier(this);
	    copier.setMillisToPopup(0);
	    copier.setFileFilter(null);
	    copier.setAllowDuplicates(true); // This could occur when keepboth is chosen
	    
	    for (AlbumProject ap : projects) {
		copier.setTitle(Msg.get("ui.restoringX", ap.getName()));

		// Each project folder is copied separately, so the copier's title names the project being
		// restored.
		List<File> copied = copier.copyFiles(List.of(ap.getRootFolder().getFile()), destFolder);

		// Don't continue if user cancelled
		if (!copier.isAborted()) {
		    for (File f : copied) {
			File projFile = new File(f, ap.getProjectFile().getName());
			// One load is queued per copied folder, reading the project file with the same name
			// inside it; the loads run later on the event thread.
			SwingUtilities.invokeLater(() -> context.getFrame().loadProject(projFile));
		    }
		} else {
		    // Cancel during a copy stops the remaining projects, while projects already copied
		    // still have their loads queued.
		    return;
		}
	    }
	} catch (OperationAbortedException e) {
	    return;
	}
    }

    public JRestoreFrame(MileNixContext context) {
	super(Msg.get("ui.restoreProjects"), context);
	init();
    }
    
    /**
     * Runs on gatheringThread. It prefers milenix-settings.jap, otherwise takes the first .jap
     * found, and silently skips unreadable projects.
     */
    protected void gatherAllProjects() {
	File backupDir = new File(backupDirectory.getText());
	if (backupDir.exists()) {
	    // Only subfolders are considered, and at most one project is taken from each.
	    for (File projDir : backupDir.listFiles(f -> {return f.isDirectory();})) {  // For each project directory
		// Checked once per folder, so an interrupt takes effect only before the next folder is
		// read.
		if (Thread.currentThread().isInterrupted()) {
		    return;
		}
		File projFile = new File(projDir, "milenix-settings.jap");
		if (!projFile.exists()) {
		    Optional<CachedFile> firstFound = Stream.of(CachedFile.listFiles(projDir)).filter(f->f.getName().endsWith(".jap")).findFirst();
		    if (firstFound.isPresent()) {
			projFile = firstFound.get();
		    }
		}
		if (projFile.exists()) {
		try {
		    AlbumProject ap = new AlbumProject(projFile, context.getAlbumObjectfactory());
		    model.addProject(ap);
		} catch (IOException e) {
	    }
		}
	    }
	    // The table refresh and selection restore are queued on the event thread after the scan;
	    // an interrupted scan returns before reaching this.
	    SwingUtilities.invokeLater(() -> {
		model.fireTableDataChanged();
		loadSelection();
	    });
	}
    }        
    
    @Override
    protected void init() {
	Msg.maintainTranslated(this);
	super.init();

	ContextHelp help = ContextHelp.getInstance();
	help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
	help.add((JComponent) getContentPane(), "https://milenix.net/help/MileNix/Menus#Restore_projects...");

	buttonPanel.add(restoreSelectedButton);
	buttonPanel.add(restoreAllButton);
	buttonPanel.add(closeButton);

	getRootPane().setDefaultButton(restoreSelectedButton);

	table.getSelectionModel().addListSelectionListener(e -> {
	    int[] selRows = table.getSelectedRows();
	    // Restore selected is enabled only while at least one row is selected.
	    restoreSelectedAction.setEnabled(selRows.length > 0);
	});

	backupDirectory.setEditable(false);

	// join waits for the old scan to finish the folder it is reading before the model is cleared
	// and a new scan starts.
	backupDirectorySelector.addActionListener(ae -> {
	    gatheringThread.interrupt();
	    try {
		gatheringThread.join();
		model.clear();
		model.fireTableDataChanged();
		gatheringThread = new Thread(this::gatherAllProjects);
		gatheringThread.start();
	    }
	    catch (InterruptedException e) {
		// Ignore
	    }
	});


	// The first scan reads the backup folder shown when the frame is built.
	gatheringThread.start();
	pack();
    }

}
