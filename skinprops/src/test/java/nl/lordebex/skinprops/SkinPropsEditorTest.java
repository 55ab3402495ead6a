/*
 * startEngine runs once per class: it points the home folder and the program folder into a
 * class-wide temporary folder and registers one engine. Before each test, a new skin folder with
 * its own skin.properties is made and selected, and an editor is built on the event thread; after
 * each test the editor is disposed. The Swing work goes through invokeAndWait, and the test then
 * reads the fields or the saved file. The engine and the skin counter are shared by all tests, so
 * a test that changes the engine resets it.
 */
package nl.lordebex.skinprops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixContext;

/**
 * Drives the skin properties editor on a skin of a temporary program folder and reads
 * skin.properties back. The editor is a window, so this needs a display (Xvfb in .ci/run); skipped
 * when headless.
 */
public class SkinPropsEditorTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static AlbumBean engine;
    private static int skins;

    private File props;
    private SkinPropsEditor editor;

    @BeforeClass
    public static void startEngine() throws Exception {
        // A failed assumption in @BeforeClass skips every test of the class.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Redirects the home folder so the run neither reads nor writes the user's real one.
        System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
        File prog = tmp.newFolder("prog");
        new File(prog, "skins").mkdir();
        new File(prog, "plugins").mkdir();
        Config.getConfig().setProgramDirectory(prog);
        engine = new AlbumBean();
        MileNixContext.getInstance().setEngine(engine);
    }

    @Before
    public void openEditor() throws Exception {
        // The engine and the skins folder are shared, so each test gets a new skin (Test1, Test2,
        // ...) with an untouched file.
        String skin = "Test" + (++skins);
        File skinDir = new File(Config.getConfig().skinsDir, skin);
        skinDir.mkdir();
        props = new File(skinDir, "skin.properties");
        // ISO-8859-1 is the encoding Properties.load reads from a byte stream.
        Files.write(props.toPath(), ("title=Old title\nversion=1.0\ncreationDate=2020-01-02\n"
                + "lastModifiedDate=2021-03-04\nautoWidgetInjection=false\npreventCopy=true\n").getBytes("ISO-8859-1"));
        engine.setSkin(skin);
        // The editor reads the selected skin's values when it is built, so the skin must be set
        // first; invokeAndWait also makes the assigned field visible to the test thread.
        SwingUtilities.invokeAndWait(() -> editor = new SkinPropsEditor());
    }

    @After
    public void closeEditor() throws Exception {
        // Guards against a failed construction; the profile name test disposes and replaces the
        // editor itself, so this disposes the replacement.
        if (editor != null)
            SwingUtilities.invokeAndWait(() -> editor.dispose());
    }

    @Test
    public void opensWithTheSkinsValues() throws Exception {
        assertEquals("Old title", editor.contentPanel.title.getText());
        assertEquals("1.0", editor.contentPanel.version.getText());
        assertEquals("2020-01-02", editor.contentPanel.creationDate.getText());
        assertFalse(editor.contentPanel.autoWidgetInjection.isSelected());
    }

    @Test
    public void saveWritesTheNewValues() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            editor.contentPanel.title.setText("New title");
            editor.contentPanel.fullVideoSupport.setSelected(true);
            // Clicking runs on the event thread; Save writes the file and closes the window, as
            // the checks below show.
            button("Save").doClick();
        });
        Properties saved = read();
        assertEquals("New title", saved.getProperty("title"));
        assertEquals("true", saved.getProperty("fullVideoSupport"));
        // preventCopy was not touched in the form and must still be saved as true.
        assertEquals("true", saved.getProperty("preventCopy"));
        assertFalse(editor.isDisplayable());
        // Selecting the same skin again reloads its properties, so the engine sees what the editor
        // saved.
        engine.setSkin(engine.getSkin());
        assertEquals("New title", engine.getSkinProperties().getProperty("title"));
    }

    @Test
    public void cancelLeavesTheFile() throws Exception {
        byte[] before = Files.readAllBytes(props.toPath());
        SwingUtilities.invokeAndWait(() -> {
            editor.contentPanel.title.setText("Not saved");
            button("Cancel").doClick();
        });
        assertArrayEquals(before, Files.readAllBytes(props.toPath()));
    }

    @Test
    public void malformedDateIsRefused() throws Exception {
        focus(editor.contentPanel.creationDate);
        // Text not in yyyy-MM-dd form; the check below expects the field to fall back to its old
        // value once focus leaves it.
        SwingUtilities.invokeAndWait(() -> editor.contentPanel.creationDate.setText("18.12.2026"));
        // leaving the field commits or reverts its edit
        focus(editor.contentPanel.title);
        assertEquals("2020-01-02", editor.contentPanel.creationDate.getText());
        SwingUtilities.invokeAndWait(() -> button("Save").doClick());
        assertEquals("2020-01-02", read().getProperty("creationDate"));
    }

    /** An account profile name without a "- " separator is the whole default user name */
    @Test
    public void profileNameWithoutSeparatorIsTheUserName() throws Exception {
        // The user name field is filled when the editor is built, so a new editor is needed after
        // the profile name changes.
        closeEditor();
        engine.setAccountProfileName("anna");
        try {
            SwingUtilities.invokeAndWait(() -> editor = new SkinPropsEditor());
            assertEquals("anna", editor.contentPanel.username.getText());
        } finally {
            // Resets the shared engine so later tests see an empty profile name.
            engine.setAccountProfileName("");
        }
    }

    private void focus(JComponent c) throws Exception {
        // Focus arrives asynchronously: up to 50 tries, 100 ms apart, about five seconds in all.
        for (int i = 0; i < 50 && !c.isFocusOwner(); i++) {
            SwingUtilities.invokeAndWait(() -> c.requestFocusInWindow());
            Thread.sleep(100);
        }
        assertTrue(c.isFocusOwner());
        // An empty task on the event queue returns only after the events queued before it, such as
        // focus changes, have been handled.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private Properties read() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(props)) {
            p.load(in);
        }
        return p;
    }

    private AbstractButton button(String text) {
        AbstractButton b = find(editor.getContentPane(), text);
        // The button's text is the failure message, so a missing button is named.
        assertTrue(text, b != null);
        return b;
    }

    /**
     * Searches the component tree depth first and returns the first button whose text matches
     * exactly, or null.
     */
    private static AbstractButton find(Container c, String text) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
                return (AbstractButton) comp;
            if (comp instanceof Container) {
                AbstractButton b = find((Container) comp, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }
}
