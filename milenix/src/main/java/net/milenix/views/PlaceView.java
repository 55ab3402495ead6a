/*
 * A view that groups objects by place using pattern groups edited in a JPlaceGroupsPanel, which
 * fills a tree showing an example of the result. The groups are read from the transformer when the
 * panel is built. Each later "patternGroups" change writes them back and then runs the registered
 * leave hook.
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
import se.dradedex.milenix.structure.JPlaceGroupsPanel;
import se.dradedex.milenix.structure.PlaceTransformer;
import se.dradedex.util.Multilingual;

public class PlaceView extends AbstractView<PlaceTransformer> {
	private static final ImageIcon icon = (ImageIcon) Icons.get("view by location", 192);
	private transient MultilingualTree tree;
	private transient JPlaceGroupsPanel groupsPanel;
	private transient MileNixExplorer context;

	/**
	 * On a language change, the example in the groups panel is refreshed. This relies on
	 * groupsPanel being set just after the tree is created.
	 */
	private class MultilingualTree extends JTree implements Multilingual {
		private MultilingualTree() {
			setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		}

		@Override
		public void languageUpdated() {
			groupsPanel.updateSample();
		}
	}

	public PlaceView() {
		super(new PlaceTransformer());
	}

	@Override
	public JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
		this.context = context;
		tree = new MultilingualTree();
		groupsPanel = new JPlaceGroupsPanel(tree);
		// The groups panel spans both rows of the first column. The example label and the growing
		// scroller share the second column.
		JPanel ui = new JPanel(new MigLayout("wrap", "[][grow]", "[][grow]"));
		ui.add(groupsPanel, "span 1 2, grow");
		ui.add(new JLabel(Msg.get("ui.example")));
		JScrollPane scroller = new JScrollPane(tree);
		scroller.setMinimumSize(new Dimension(150, 200));
		ui.add(scroller, "grow");

		// The listener is attached after this load, so the initial set does not write back.
		groupsPanel.setPatternGroups(transformer.getPatternGroups());
		groupsPanel.addPropertyChangeListener("patternGroups", pce -> {
			// The groups are written back first, so the leave hook runs against the updated
			// transformer.
			transformer.setPatternGroups(groupsPanel.getPatternGroups());
			if (onLeaveEdit != null)
				onLeaveEdit.run();
		});

		return ui;
	}

	@Override
	public String getName() {
		return Msg.get("view.place");
	}

	@Override
	public ImageIcon getIcon() {
		return icon;
	}
}
