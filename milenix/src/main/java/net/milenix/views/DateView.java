/*
 * A view that groups objects by date using a set of pattern groups. The groups are edited in a
 * JDateGroupsPanel, which also fills a tree showing an example of the result. The groups are read
 * from the transformer when the panel is built, and every later "patternGroups" property change
 * writes them back.
 */
package net.milenix.views;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import net.miginfocom.swing.MigLayout;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.CalendarTransformer;
import se.dradedex.milenix.structure.JDateGroupsPanel;
import se.dradedex.util.Multilingual;

public class DateView extends AbstractView<CalendarTransformer> {
	private static final ImageIcon icon = (ImageIcon) Icons.get("view by date", 192);
	private transient MultilingualTree tree;
	private transient JDateGroupsPanel groupsPanel;
	private transient MileNixExplorer context;

	/**
	 * On a language change, the example in the groups panel is refreshed. This relies on
	 * groupsPanel being set, which happens right after the tree is created.
	 */
	private class MultilingualTree extends JTree implements Multilingual {
		private MultilingualTree() {
			setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		}

		@Override
		public Dimension getMinimumSize() {
			// The minimum size is fixed at 200 by 200, whatever the tree holds.
			return new Dimension(200, 200);
		}

		@Override
		public void languageUpdated() {
			groupsPanel.updateSample();
		}
	}

	public DateView() {
		super(new CalendarTransformer());
	}

	@Override
	public JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
		this.context = context;
		tree = new MultilingualTree();
		groupsPanel = new JDateGroupsPanel(tree);
		// Two columns: the groups panel spans both rows of the first column, and the example label
		// sits above the growing tree scroller in the second.
		JPanel ui = new JPanel(new MigLayout("wrap", "[][grow]", "[][grow]"));
		ui.add(groupsPanel, "span 1 2, grow");
		ui.add(new JLabel(Msg.get("ui.example")));
		JScrollPane scroller = new JScrollPane(tree);
		scroller.setMinimumSize(new Dimension(150, 200));
		ui.add(scroller, "grow");

		// The listener is added after this initial load, so only later edits write back to the
		// transformer.
		groupsPanel.setPatternGroups(transformer.getPatternGroups());
		groupsPanel.addPropertyChangeListener("patternGroups",
				pce -> transformer.setPatternGroups(groupsPanel.getPatternGroups()));

		return ui;
	}

	@Override
	public String getName() {
		return Msg.get("view.date");
	}

	@Override
	public ImageIcon getIcon() {
		return icon;
	}
}
