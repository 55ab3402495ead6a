package se.dradedex.component;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.Test;

/**
 * Keyword fields complete typed words from the known keywords.
 */
public class AutocompleterTest {

	@Test
	public void completesFromTheSortedLowerCaseWordList() throws Exception {
		WordList keywords = new WordList();
		keywords.addAll(Arrays.asList("Sweden", "summer", "Stockholm"));
		assertEquals(Arrays.asList("stockholm", "summer", "sweden"), keywords.getList());

		JTextField field = new JTextField();
		new Autocompleter(field, keywords);
		Document doc = field.getDocument();

		SwingUtilities.invokeAndWait(() -> type(doc, 0, "S"));
		SwingUtilities.invokeAndWait(() -> {
		});
		// The first word after "s" is offered, in its own spelling, with the tail selected
		assertEquals("Stockholm", field.getText());
		assertEquals("tockholm", field.getSelectedText());

		// Typing over the selection narrows the choice
		SwingUtilities.invokeAndWait(() -> {
			field.replaceSelection("");
			type(doc, 1, "w");
		});
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals("Sweden", field.getText());
		assertEquals("eden", field.getSelectedText());
	}

	@Test
	public void enterIsPlainAgainOnceNoCompletionIsOffered() throws Exception {
		// No word starts with "sa": ENTER breaks the line and appends no ", "
		assertEquals("sa\n", typeThenEnter("s", "a"));
		// "sun" is typed out exactly: ENTER breaks the line again
		assertEquals("sun\n", typeThenEnter("s", "u", "n"));
	}

	private static String typeThenEnter(String... keys) throws Exception {
		WordList keywords = new WordList();
		keywords.addAll(Arrays.asList("sun", "sunset", "tree"));
		JTextArea area = new JTextArea();
		new Autocompleter(area, keywords);
		for (String key : keys) {
			SwingUtilities.invokeAndWait(() -> {
				area.replaceSelection("");
				type(area.getDocument(), area.getCaretPosition(), key);
			});
			SwingUtilities.invokeAndWait(() -> {
			});
		}
		SwingUtilities.invokeAndWait(() -> area.getActionMap()
				.get(area.getInputMap().get(KeyStroke.getKeyStroke("ENTER")))
				.actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, null)));
		return area.getText();
	}

	private static void type(Document doc, int offset, String s) {
		try {
			doc.insertString(offset, s, null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
