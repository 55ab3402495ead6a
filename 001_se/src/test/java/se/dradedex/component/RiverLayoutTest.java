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
	public void fillsAndRowAlignment() {
		JPanel p = new JPanel(new RiverLayout(10, 5));
		Component label = box(40, 20), field = box(50, 20), area = box(100, 30), button = box(60, 20);
		p.add(label);
		p.add("hfill", field);
		p.add("br hfill vfill", area);
		p.add("p right", button);
		((RiverLayout) p.getLayout()).setExtraInsets(new java.awt.Insets(0, 0, 10, 0));
		layOut(p, 300, 200);

		// The field takes the spare width of its row, the area the spare width and height
		assertEquals(new Rectangle(50, 0, 250, 20), field.getBounds());
		assertEquals(new Rectangle(0, 25, 300, 135), area.getBounds());
		// A row without fills is moved to the right edge; the extra inset keeps 10 pixels below
		assertEquals(new Rectangle(240, 170, 60, 20), button.getBounds());
	}
}
