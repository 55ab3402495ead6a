package se.dradedex.component;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * HTML panes, the HTML editor and the skin likes panel.
 */
public class HtmlComponentsTest {

	@Test
	public void removingSecondOfTwoEqualPanesRemovesTheSecond() {
		JPanel panel = new JPanel();
		JHtmlPane first = new JHtmlPane("same"), second = new JHtmlPane("same");
		panel.add(first);
		panel.add(second);
		panel.remove(second);
		assertSame(panel, first.getParent());
		assertNull(second.getParent());
	}
}
