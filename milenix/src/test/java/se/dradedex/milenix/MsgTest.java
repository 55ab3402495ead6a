/*
 * Checks how Msg looks up texts: formatting a key with arguments, falling back from a language
 * file to the base file, filling Swing fields from Text and ToolTipText annotations, and answering
 * with the key itself when it is absent. The program directory and the default locale are global,
 * so each test sets them and English first, and restore puts both back and reloads the texts.
 */
package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The texts of the program come from texts/texts.properties in the program directory, with a
 * language file chained in front of it.
 */
public class MsgTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Locale oldLocale;
	private File oldProgDir;

	/** As Config.setLanguage does: the default locale, then the texts again. */
	private static void setLanguage(String language) {
		Locale.setDefault(new Locale(language));
		// The bundle is reloaded after the locale is set, so the lookups that follow use the chain
		// for the new language.
		Msg.reloadBundle();
	}

	@Before
	public void useProgramTexts() {
		oldLocale = Locale.getDefault();
		oldProgDir = Config.getConfig().progDir;
		// A relative path, resolved against the working directory the tests run in.
		Config.getConfig().setProgramDirectory(new File("src/main/prog"));
		setLanguage("en");
	}

	@After
	public void restore() {
		Config.getConfig().setProgramDirectory(oldProgDir);
		Locale.setDefault(oldLocale);
		Msg.reloadBundle();
	}

	/** Fields as the program's windows declare them. */
	static class Panel {
		@Text("prefs.~")
		@ToolTipText("prefs.~ToolTip")
		JCheckBox synchronizeOutputDirectory = new JCheckBox();

		/**
		 * The postfix is appended to the looked-up text, which gives "Example: " in the test
		 * below.
		 */
		@Text(value = "rename.example", postfix = ": ")
		JLabel examplePromptLabel = new JLabel();
	}

	@Test
	public void keyWithArguments() {
		assertEquals("Copying 3 items to Holiday", Msg.get("ui.copyingItems", 3, "Holiday"));
	}

	@Test
	public void languageChainFallsBackToEnglish() throws IOException {
		File texts = tmp.newFolder("texts");
		Files.write(new File(texts, "texts.properties").toPath(),
				"greeting = Hello\nfarewell = Goodbye\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(texts, "texts_sv.properties").toPath(),
				"greeting = Hej\n".getBytes(StandardCharsets.ISO_8859_1));
		// From here on the temporary folder is the program directory, so its texts folder is the
		// only source of texts.
		Config.getConfig().setProgramDirectory(tmp.getRoot());
		setLanguage("sv");

		assertEquals("Hej", Msg.get("greeting"));
		assertEquals("Goodbye", Msg.get("farewell"));
		// isTranslated is true only for a key the language file holds; farewell comes from the
		// base file, so it is present but not translated.
		assertTrue(Msg.isTranslated("greeting"));
		assertFalse(Msg.isTranslated("farewell"));
		assertTrue(Msg.isPresent("farewell"));
	}

	@Test
	public void annotationsFillTextAndToolTip() {
		Panel panel = new Panel();
		Msg.maintainTranslated(panel);

		assertEquals("Synchronize the output folder", panel.synchronizeOutputDirectory.getText());
		assertEquals("Delete files in the output folder that no longer belong to the album",
				panel.synchronizeOutputDirectory.getToolTipText());
		assertEquals("Example: ", panel.examplePromptLabel.getText());
	}

	@Test
	public void missingKeyGivesTheKey() {
		assertFalse(Msg.isPresent("no.such.key"));
		assertEquals("no.such.key", Msg.get("no.such.key"));
		// Arguments do not change the answer for a missing key; the key comes back unformatted.
		assertEquals("no.such.key", Msg.get("no.such.key", 1, 2));
	}
}
