package se.dradedex.component;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * Panels lay out their rows with RiverLayout's constraint words.
 */
public class RiverLayoutTest {

	private static Component box(int w, int h) {
		JPanel c = new JPanel();
		Dimension d = new Dimension(w, h);
		c.setMinimumSize(new Dimension(0, 0));
		c.setPreferredSize(d);
		return c;
	}

	private static void layOut(JPanel p, int w, int h) {
		p.setSize(w, h);
		p.doLayout();
	}

	@Test
	public void lineBreaksParagraphsAndTabStops() {
		JPanel p = new JPanel(new RiverLayout(10, 5));
		Component a = box(40, 20), b = box(50, 20), c = box(70, 20), d = box(30, 20), e = box(20, 20);
		p.add(a);
		p.add("tab", b);
		p.add("br", c);
		p.add("tab", d);
		// "vtop" holds the letter p but starts no paragraph; "p" does, with twice the gap
		p.add("vtop", box(5, 5));
		p.add("p", e);
		layOut(p, 300, 200);

		// The tab stop is shared by both rows: after the widest first column and a gap
		assertEquals(new Rectangle(0, 0, 40, 20), a.getBounds());
		assertEquals(new Rectangle(80, 0, 50, 20), b.getBounds());
		assertEquals(new Rectangle(0, 25, 70, 20), c.getBounds());
		assertEquals(new Rectangle(80, 25, 30, 20), d.getBounds());
		assertEquals(new Rectangle(0, 55, 20, 20), e.getBounds());
		assertEquals(new Dimension(130, 75), p.getPreferredSize());
	}

	@Test
	public void verticalLayoutIsAsWideAsItsWidestComponent() {
		JPanel p = new JPanel(new VerticalLayout(4));
		p.add(box(100, 20));
		p.add(box(50, 30));
		assertEquals(new Dimension(100, 54), p.getPreferredSize());
	}
}
