/*
 * Accepts album projects dropped onto a project-group tree and applies them to the group under the
 * pointer. canImport checks the flavor, rejects a group whose location matches the current
 * group's, and sets the drop action to the group's own action when the source offers it.
 * importData adds the project to a virtual group, or otherwise moves the project's folder into the
 * target group's folder and updates the recent-files list.
 */
package net.milenix.projectgroups;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.TransferHandler;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.RecentProjectFiles;

/**
 * A TransferHandler that allows a drop (only) of an AlbumProject.
 *
 */
public class ProjectGroupsTreeTransferHandler extends TransferHandler {

    JProjectGroupsPanel.JProjectGroupsTree tree;
    MileNixFrame window;

    public ProjectGroupsTreeTransferHandler(JProjectGroupsPanel.JProjectGroupsTree tree, MileNixFrame window) {
        this.tree = tree;
        this.window = window;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        super.canImport(support);

        if (!support.isDataFlavorSupported(AlbumProject.ALBUM_PROJECT_FLAVOR)) {
            return false;
        }

        JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();

        ProjectGroup group = dl.getPath() != null ? (ProjectGroup) dl.getPath().getLastPathComponent() : null;

        if (group != null) {
            if (group.getLocation().equals(ProjectGroups.getInstance().getCurrentGroup().getLocation())) {
                return false;
            }

            // Accepted only if the source's action mask shares a bit with the group's action,
            // which then becomes the chosen action.
            boolean ok = (support.getSourceDropActions() & group.getDropAction()) != 0;
            if (ok) {
                support.setDropAction(group.getDropAction());
            }
            return ok;
        } else {
            return false;
        }

    }

    @Override
    public boolean importData(TransferSupport support) {
        super.importData(support);
        // canImport runs again here because it also sets the drop action and rejects a target at
        // the current group's location.
        if (!canImport(support)) {
            return false;
        }

        JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();

        try {
            FolderProjectGroup targetGroup = (FolderProjectGroup) dl.getPath().getLastPathComponent();

            AlbumProject ap = (AlbumProject) support.getTransferable().getTransferData(AlbumProject.ALBUM_PROJECT_FLAVOR);
            File fromProjectFile = ap.getProjectFile();
            // The project moves as its folder: from is the folder holding the project file, and to
            // keeps that folder's name under the target, so /Albums/Trip dropped on /Archive
            // becomes /Archive/Trip.
            File from = fromProjectFile.getParentFile();
            File to = new File(targetGroup.getLocation(), from.getName());
            if (to.equals(from)) {
                return false;
            }

            if (targetGroup instanceof VirtualProjectGroup) {
                VirtualProjectGroup tg = (VirtualProjectGroup) targetGroup;
                // A virtual target only records the project; nothing is moved on disk.
                tg.addProject(ap);
                return true;
            } else {
                // An open project must be closed before its folder moves; if closing is declined,
                // the drop fails.
                if (window.getCurrentProject() == ap && !window.closeProject()) {
                    return false;
                }
                if (from.renameTo(to)) {
                    File toProjectFile = new File(to, ap.getProjectFile().getName());
                    // The recent list is pointed at the moved project file so its entry follows
                    // the move.
                    RecentProjectFiles.getInstance().replaceFile(fromProjectFile, toProjectFile);
                    return true;
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace(System.err);
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(ProjectGroupsTreeTransferHandler.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ProjectGroupsTreeTransferHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        // A failed rename or any caught exception ends here with false.
        return false;
    }

}
