package se.dradedex.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.milenix.views.RecentlyAddedView;

import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.ControlFiles;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.FileAddBehaviorInfo;
import se.dradedex.milenix.FileCopier;
import se.dradedex.milenix.JAudioClipPanel;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.TextEditor;
import se.dradedex.milenix.structure.RecentlyAddedTransformer.ThresholdType;

/**
 * Drives the explorer of the started program on a temporary project of three small JPEGs: add,
 * exclude, reorder by drag, rename and delete.
 * Needs a display (Xvfb in .ci/run); skipped when headless.
 */
public class ExplorerActionsTest {

    /**
     * Each test gets a new temporary folder, which holds its project images and any extra files;
     * it is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The project folder of the current test, created anew in openProject.
     */
    private File images;
    /**
     * The main window's album explorer, shared by all tests. Its inner explorer field gives the
     * objects, the selection model and the drop handling that the tests drive.
     */
    private MileNixExplorer explorer;

    /**
     * Runs once for the class and starts the program if needed, so the tests can reach
     * MileNix.mainFrame.
     */
    @BeforeClass
    public static void start() throws Exception {
        // Skips the whole class when there is no display, before any window is created.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The program is started only when no displayable main window remains from an earlier
        // class in the same JVM, so test classes can share one running program.
        if (MileNix.mainFrame == null || !MileNix.mainFrame.isDisplayable()) {
            File home = Files.createTempDirectory("milenix-home").toFile();
            // The home is pointed at a fresh temporary folder, so this run starts from an empty
            // home rather than the user's own.
            System.setProperty("user.home", home.getAbsolutePath());
            File progDir = new File("src/main/prog").getAbsoluteFile();
            // The installation folder is set only when src/main/prog exists from the working
            // directory, that is, when the tests run from the module folder.
            if (progDir.isDirectory())
                System.setProperty("milenix.installation.dir", progDir.getPath());
            MileNix.main(new String[0]);
        }
        // These settings go to the shared config and stay in force for every test that follows in
        // this JVM.
        FileAddBehaviorInfo.setShouldShow(false);
        Config.getConfig().setShowTipOfTheDay(false);
        Config.getConfig().setLabelType(Config.LabelType.fileName);
    }

    @Before
    public void openProject() throws Exception {
        // Three 80x60 JPEGs in fixed colours. The assertion at the end checks that the explorer
        // lists all three before the test body runs.
        images = tmp.newFolder("images");
        writeJPEG(new File(images, "a.jpg"), Color.red);
        writeJPEG(new File(images, "b.jpg"), Color.green);
        writeJPEG(new File(images, "c.jpg"), Color.blue);
        explorer = MileNix.mainFrame.albumExplorer;
        // initProject runs on the event thread. flush then lets the events it queued run before
        // names() reads the view.
        SwingUtilities.invokeAndWait(() -> MileNix.mainFrame.initProject(images));
        flush();
        assertEquals(3, names().size());
    }

    private static void writeJPEG(File f, Color color) throws Exception {
        BufferedImage im = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 80, 60);
        g.dispose();
        ImageIO.write(im, "jpg", f);
    }

    /** Lets pending events, such as a redraw, run */
    private static void flush() throws Exception {
        // Two empty tasks are run in turn. Events queued while the first round is processed are
        // handled before the second returns; longer chains of events are not waited for.
        SwingUtilities.invokeAndWait(() -> {
        });
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /**
     * Gives the names in the order objects() yields them, which the reorder test compares against.
     */
    private List<String> names() {
        return explorer.explorer.objects().map(jao -> jao.ao.getName()).collect(Collectors.toList());
    }

    private MileNixObject jao(String name) {
        // get throws when no object has that name, so a missing object fails the test at once.
        return explorer.explorer.objects().filter(jao -> jao.ao.getName().equals(name)).findFirst().get();
    }

    /** The entries of the folder's albumfiles.txt, "-" marking excluded ones */
    private List<String> albumfiles() throws Exception {
        // Blank lines and lines starting with # are skipped. The remaining entries keep their file
        // order, so they can be compared with names().
        List<String> entries = new ArrayList<String>();
        for (String line : Files.readAllLines(ControlFiles.albumfiles(images).toPath())) {
            if (line.length() > 0 && !line.startsWith("#")) {
                entries.add(line);
            }
        }
        return entries;
    }

    @Test
    public void addCopiesFilesIntoTheFolder() throws Exception {
        File d = new File(tmp.newFolder("other"), "d.jpg");
        writeJPEG(d, Color.yellow);
        // A copy drop of d.jpg from another folder. The test checks both the copy in the project
        // folder and the new object in the view.
        SwingUtilities.invokeAndWait(() -> explorer.explorer.handleFileAdd(Arrays.asList(d), DnDConstants.ACTION_COPY));
        flush();
        assertTrue(new File(images, "d.jpg").exists());
        assertTrue(names().contains("d.jpg"));
    }

    @Test
    public void copierUsedTwiceWaitsForTheSecondCopy() throws Exception {
        // As the backup does for each project: one copier, its progress dialog shown at once
        File other = tmp.newFolder("other");
        File d = new File(other, "d.jpg"), e = new File(other, "e.jpg");
        writeJPEG(d, Color.yellow);
        writeJPEG(e, Color.black);
        // The lambda cannot assign local variables, so results are collected in a list. Index 1
        // holds the second copy's result.
        List<List<File>> copied = new ArrayList<List<File>>();
        SwingUtilities.invokeAndWait(() -> {
            FileCopier copier = new FileCopier(MileNix.mainFrame);
            // With a popup delay of 0 the progress dialog appears at once. The second copyFiles
            // must still return the copied file, and the file must be on disk.
            copier.setMillisToPopup(0);
            copied.add(copier.copyFiles(Arrays.asList(d), explorer.getCurrentFolder()));
            copied.add(copier.copyFiles(Arrays.asList(e), explorer.getCurrentFolder()));
        });
        assertEquals(Arrays.asList(new File(images, "e.jpg")), copied.get(1));
        assertTrue(new File(images, "e.jpg").exists());
    }

    @Test
    public void linkDroppedOnAFolderIsMadeInThatFolder() throws Exception {
        File d = new File(tmp.newFolder("other"), "d.jpg");
        writeJPEG(d, Color.yellow);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // createFolder throws a checked exception, which the Runnable cannot pass on, so
                // it is wrapped.
                explorer.getCurrentFolder().createFolder("sub");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // The view is refreshed so the new folder sub appears as an object that jao can find.
            explorer.viewFolder(explorer.getCurrentFolder());
            // Sets the target as a drop onto folder sub would. The field is reset to null
            // afterwards because the explorer is shared by later tests.
            explorer.explorer.dropFolder = jao("sub");
            explorer.explorer.handleFileAdd(Arrays.asList(d), DnDConstants.ACTION_LINK);
            explorer.explorer.dropFolder = null;
        });
        flush();
        // The link is sub's first child. Its file is a LinkFile whose link file must sit in
        // images/sub, not in the project root.
        AlbumObject link = jao("sub").ao.getChildren().get(0);
        assertEquals(new File(images, "sub"), ((LinkFile) link.getFile()).getLink().getParentFile());
    }

    @Test
    public void draggedObjectGivesAFileList() throws Exception {
        // Builds the transferable that a drag of a.jpg would give and reads it as a file list. The
        // list must hold exactly the object's own file.
        Object files = new MileNixTransferable(jao("a.jpg")).getTransferData(DataFlavor.javaFileListFlavor);
        assertEquals(Arrays.asList(new File(images, "a.jpg")), files);
    }

    @Test
    public void openingAPageShowsItInTheTextEditor() throws Exception {
        // A page template is added by copy like any other file and then opened. The editor window
        // is hidden at the end so it does not stay open over later tests.
        File page = new File(tmp.newFolder("pages"), "page.htt");
        Files.write(page.toPath(), "<h1>$title</h1>".getBytes("UTF-8"));
        SwingUtilities.invokeAndWait(() -> explorer.explorer.handleFileAdd(Arrays.asList(page), DnDConstants.ACTION_COPY));
        flush();
        SwingUtilities.invokeAndWait(() -> explorer.open(jao("page.htt")));
        JTextComponent editor = TextEditor.getCurrentEditorComponent();
        assertEquals("<h1>$title</h1>", editor.getText());
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(editor).setVisible(false));
    }

    @Test
    public void excludeIsSaved() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Selects b.jpg alone and runs the exclude action as its menu item would, with no
            // event.
            explorer.explorer.selectionModel.selectSingle(jao("b.jpg"));
            explorer.excludeSelectedAction.actionPerformed(null);
        });
        assertFalse(jao("b.jpg").ao.isIncluded());
        // An excluded entry is written to albumfiles.txt with a leading "-".
        assertTrue(albumfiles().contains("-b.jpg"));
    }

    @Test
    public void rangeSelectionKeepsEarlierSelectionInCount() throws Exception {
        // A one-element array lets the lambda hand the count back from the event thread.
        int[] count = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            ExplorerSelectionModel model = explorer.explorer.selectionModel;
            model.selectSingle(jao(names().get(0)));
            // The single selection of index 0 must be kept when indices 1 and 2 are added, giving
            // 1 + 2 = 3 selected.
            model.selectRange(1, 2);
            count[0] = model.getSelectionCount();
        });
        assertEquals(3, count[0]);
    }

    @Test
    public void unreadableImageFailsAgainOnSecondRequest() throws Exception {
        AlbumObject b = jao("b.jpg").ao;
        // Overwrites b.jpg with text so it cannot be decoded. The loop asks twice, so the second
        // request must also throw IOException rather than return normally.
        Files.write(b.getFile().toPath(), "not an image".getBytes("UTF-8"));
        for (int i = 0; i < 2; i++) {
            try {
                explorer.imageCache.getImage(b);
                fail("no error for an unreadable image");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void dragReordersInCustomOrder() throws Exception {
        AlbumObject folder = explorer.getCurrentFolder();
        List<String> before = names();
        // The first and last names are taken from the current order, not fixed in advance.
        String first = before.get(0), last = before.get(2);
        SwingUtilities.invokeAndWait(() -> {
            // Drops the last object before the first, as dragOver sets it up
            explorer.explorer.closestComp = jao(first);
            // With insertBefore set, the dropped object goes before closestComp, the first object.
            explorer.explorer.insertBefore = true;
            try {
                // handleMileNixObjectDrop throws checked exceptions, which are wrapped for the
                // Runnable.
                explorer.explorer.handleMileNixObjectDrop(Arrays.asList(jao(last)));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        flush();
        // For example, a, b, c becomes c, a, b. The drop must also switch the folder to custom
        // order and write that order to albumfiles.txt.
        List<String> expected = Arrays.asList(last, first, before.get(1));
        assertEquals(expected, names());
        assertEquals(AlbumObject.Ordering.custom, folder.getOrdering());
        assertEquals(expected, albumfiles());
    }

    @Test
    public void inlineRenameRenames() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MileNixObject a = jao("a.jpg");
            // setEditing(true) shows the inline editor. The new name goes into its text field, and
            // setEditing(false) makes the rename, which is checked on disk.
            a.setEditing(true);
            for (Component c : a.editor.getComponents()) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setText("x.jpg");
                }
            }
            a.setEditing(false);
        });
        assertTrue(new File(images, "x.jpg").exists());
        assertFalse(new File(images, "a.jpg").exists());
    }

    @Test
    public void deleteRemovesFileAfterConfirmation() throws Exception {
        // The selection is set and waited for first. The delete action is then queued with
        // invokeLater, because its modal confirmation would block invokeAndWait.
        SwingUtilities.invokeAndWait(() -> explorer.explorer.selectionModel.selectSingle(jao("b.jpg")));
        SwingUtilities.invokeLater(() -> explorer.deleteAction.actionPerformed(null));
        // Answers the confirmation dialog with yes
        JOptionPane pane = null;
        // Polls up to 100 times, 100 ms apart (about 10 seconds), for a showing dialog whose
        // content pane starts with a JOptionPane.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof javax.swing.JDialog) {
                    Container c = ((javax.swing.JDialog) w).getContentPane();
                    if (c.getComponentCount() > 0 && c.getComponent(0) instanceof JOptionPane) {
                        pane = (JOptionPane) c.getComponent(0);
                    }
                }
            }
        }
        final JOptionPane confirm = pane;
        // Setting YES_OPTION as the pane's value answers the dialog as a click on Yes would, and
        // lets the action go on to delete.
        SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
        flush();
        assertFalse(new File(images, "b.jpg").exists());
        assertFalse(names().contains("b.jpg"));
        assertEquals(2, names().size());
    }

    @Test
    public void viewEditedWithoutViewObjectIsLeftWithItsChange() throws Exception {
        RecentlyAddedView view = new RecentlyAddedView();
        SwingUtilities.invokeAndWait(() -> {
            // The editor is built for the view with no album object. The days are changed, and
            // then a null album object is set; the change must stay in the transformer.
            JComponent ui = view.getUserInterface(null, explorer);
            view.getTransformer().setDays(7);
            ((EditListener) ui).setAlbumObject(null);
        });
        assertEquals(7, view.getTransformer().getDays());
    }

    @Test
    public void recentlyAddedViewOpenedOnLastPublishedKeepsItsDate() throws Exception {
        RecentlyAddedView view = new RecentlyAddedView();
        view.getTransformer().setType(ThresholdType.SINCE_LAST_PUBLISHED);
        // A fixed nonzero date together with the since-last-published type. Opening the editor
        // must leave that date unchanged.
        view.getTransformer().setDate(1000000000000L);
        SwingUtilities.invokeAndWait(() -> view.getUserInterface(null, explorer));
        assertEquals(1000000000000L, view.getTransformer().getDate());
    }

    @Test
    public void recentlyAddedViewSwitchedToDateKeepsTheDateShown() throws Exception {
        RecentlyAddedView view = new RecentlyAddedView();
        SwingUtilities.invokeAndWait(() -> {
            // Takes the first JComboBox in the editor as the threshold type box. After switching
            // to last-published and back to a date, the date must be nonzero.
            JComboBox<?> type = find(view.getUserInterface(null, explorer), JComboBox.class);
            type.setSelectedItem(ThresholdType.SINCE_LAST_PUBLISHED);
            type.setSelectedItem(ThresholdType.SINCE_DATE);
        });
        assertTrue(view.getTransformer().getDate() != 0);
    }

    /**
     * Searches nested containers depth-first in child order. Returns the first component of the
     * given type, or null if none is found.
     */
    private static <C> C find(Container c, Class<C> type) {
        for (Component child : c.getComponents()) {
            C found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void cancelledAttachAttachesNoAudioClip() throws Exception {
        File clip = new File(tmp.newFolder("music"), "song.mp3");
        // 100 zero bytes are enough, since the file only has to exist so the chooser can select
        // it.
        Files.write(clip.toPath(), new byte[100]);
        AlbumObject a = jao("a.jpg").ao;
        JAudioClipPanel[] panel = new JAudioClipPanel[1];
        // The panel is built on the event thread and handed out through the array.
        SwingUtilities.invokeAndWait(() -> panel[0] = new JAudioClipPanel(a, MileNix.mainFrame));
        // As an earlier attach with the shared chooser left it
        JAudioClipPanel.getMusicChooser().setSelectedFile(clip);
        // attachAudioClip opens the modal chooser, so it is queued. The chooser is then found by
        // polling the windows, as in the delete test.
        SwingUtilities.invokeLater(() -> panel[0].attachAudioClip());
        JFileChooser chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    chooser = find(((JDialog) w).getContentPane(), JFileChooser.class);
                }
            }
        }
        final JFileChooser shown = chooser;
        // Cancels even though a file is still selected in the shared chooser. No audio attachment
        // may be recorded.
        SwingUtilities.invokeAndWait(() -> shown.cancelSelection());
        flush();
        assertNull(((AlbumObjectImpl) a).getAttachments().get(Attachments.Type.AUDIO));
    }
}
