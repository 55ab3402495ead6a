package se.dradedex.component;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.swing.JTextField;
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

	private static void type(Document doc, int offset, String s) {
		try {
			doc.insertString(offset, s, null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
