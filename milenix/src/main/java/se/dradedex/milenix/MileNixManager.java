package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;

import org.jdesktop.swingworker.SwingWorker;

import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Text;

/**
 * The album projects pane of the explorer. The active project is shown as a header (the album
 * root, which also takes drops) above the folder tree; the other known projects (the recent
 * projects) are listed below it and open on click.
 */
public class MileNixManager extends JPanel {

    /**
     * An exception whose message is information for the user rather than an error report.
     */
    public static class InformationException extends Exception {
        public InformationException(String message) {
            super(message);
        }
    }

    /**
     * An action that can report the end of its work to a listener, as a SwingWorker "state"
     * property change to {@link SwingWorker.StateValue#DONE}.
     */
    public abstract class NotifyingAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            actionPerformed(e, null);
        }

        public abstract void actionPerformed(ActionEvent e, PropertyChangeListener whenDone);
    }

    private final MileNixContext context;
    private final JTree tree;
    private final List<AlbumProject> projects = new ArrayList<AlbumProject>();
    private AlbumProject currentProject;
    private final JLabel albumRoot = new JLabel();
    private final JPanel projectsPanel = new JPanel(new GridLayout(0, 1));
    private final TaskManager<DeletePublishedAlbumTask> deleter = new TaskManager<DeletePublishedAlbumTask>("Album deleter");

    /**
     * Shows information on the current album project.
     */
    @Text(value = "ui.albumInfo", postfix = "...")
    public final Action infoAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (currentProject == null)
                return;
            MileNixInfo info = new MileNixInfo(context, currentProject);
            context.getFrame().show(info);
        }
    };

    /**
     * Deletes the local album (the output directory) of the current project. The image directory
     * is never deleted, even when it lies in the output directory.
     */
    @Text("ui.deleteLocalAlbum")
    public final NotifyingAction deleteLocalAlbumAction = new NotifyingAction() {
        public void actionPerformed(ActionEvent e, PropertyChangeListener whenDone) {
            AlbumBean engine = context.getEngine();
            final File albumDir = engine.getInterpretedOutputDirectory();
            final File imageDir = new File(engine.getDirectory()).getAbsoluteFile();
            int answer = JOptionPane.showConfirmDialog(context.getFrame(), Msg.get("ui.deleteLocalAlbumQuestion", albumDir.getAbsolutePath()),
                    (String) getValue(NAME), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION)
                return;
            SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
                @Override
                protected Object doInBackground() throws Exception {
                    delete(albumDir.getAbsoluteFile(), imageDir);
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    }
                    catch (Exception ex) {
                        Debug.showErrorDialog(context.getFrame(), ex);
                    }
                    context.getFrame().directorySelected();
                }
            };
            if (whenDone != null)
                worker.addPropertyChangeListener(whenDone);
            worker.execute();
        }

        /** Deletes the file or directory, except the protected directory and its parents. */
        private void delete(File f, File keep) {
            if (f.isDirectory()) {
                if (f.equals(keep))
                    return;
                File[] files = f.listFiles();
                if (files != null) {
                    for (File child : files)
                        delete(child, keep);
                }
            }
            f.delete();
        }
    };

    /**
     * Deletes the published album of the current project from the server, as a background task.
     */
    @Text("ui.deletePublishedAlbum")
    public final NotifyingAction deletePublishedAlbumAction = new NotifyingAction() {
        public void actionPerformed(ActionEvent e, final PropertyChangeListener whenDone) {
            if (currentProject == null)
                return;
            int answer = JOptionPane.showConfirmDialog(context.getFrame(), Msg.get("ui.deletePublishedAlbumQuestion", currentProject.getName()),
                    (String) getValue(NAME), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION)
                return;
            DeletePublishedAlbumTask task = new DeletePublishedAlbumTask(currentProject, context);
            task.onError(t -> {
                if (t instanceof InformationException)
                    JOptionPane.showMessageDialog(context.getFrame(), t.getMessage(), (String) getValue(NAME), JOptionPane.INFORMATION_MESSAGE);
                else
                    Debug.showErrorDialog(context.getFrame(), t);
            });
            if (whenDone != null) {
                task.onDone(() -> whenDone.propertyChange(
                        new PropertyChangeEvent(MileNixManager.this, "state", SwingWorker.StateValue.STARTED, SwingWorker.StateValue.DONE)));
            }
            deleter.submit(task);
        }
    };

    public MileNixManager(MileNixContext context, JTree tree) {
        super(new BorderLayout());
        this.context = context;
        this.tree = tree;
        setBackground(SystemColor.text);
        albumRoot.setFont(albumRoot.getFont().deriveFont(Font.BOLD));
        albumRoot.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        projectsPanel.setOpaque(false);
        projectsPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 4, 0));
        add(albumRoot, BorderLayout.NORTH);
        add(projectsPanel, BorderLayout.SOUTH);
        Msg.maintainTranslated(this);
    }

    /**
     * Returns the component that stands for the root folder of the current album.
     */
    public JComponent getAlbumRootComponent() {
        return albumRoot;
    }

    /**
     * Adds a project to the list of known projects, unless already there.
     */
    public void addAlbumProject(AlbumProject project) {
        if (!projects.contains(project))
            projects.add(project);
        rebuild();
    }

    /**
     * Makes the given project the current one, showing it with the folder tree.
     */
    public void setActiveAlbumProject(AlbumProject project) {
        currentProject = project;
        projects.remove(project);
        // A new, unsaved project (on the defaults file) is not listed among the projects
        if (!project.getProjectFile().equals(MileNixFrame.defaultProjectFile))
            projects.add(0, project);
        if (tree.getParent() != this)
            add(tree, BorderLayout.CENTER);
        rebuild();
    }

    public AlbumProject getCurrentProject() {
        return currentProject;
    }

    /**
     * Returns the known projects, the current one first (unless it is a new, unsaved one).
     */
    public List<AlbumProject> getProjects() {
        return new ArrayList<AlbumProject>(projects);
    }

    private void rebuild() {
        if (currentProject != null) {
            AlbumObject root = currentProject.getRootFolder();
            albumRoot.setText(root != null ? root.getName() : currentProject.getName());
            albumRoot.setToolTipText(currentProject.getProjectFile().getAbsolutePath());
        }
        projectsPanel.removeAll();
        for (final AlbumProject project : projects) {
            if (project.equals(currentProject))
                continue;
            JLabel label = new JLabel(project.getName());
            label.setToolTipText(project.getLongName());
            label.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 4));
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    context.getFrame().loadProject(project.getProjectFile());
                }
            });
            projectsPanel.add(label);
        }
        revalidate();
        repaint();
    }
}
