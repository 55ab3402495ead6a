/*
 * A view that builds its transformer's grouping from one user choice: the combo box offers the
 * keys name, title and comment with localized labels. Each user change is copied from the panel
 * back into the transformer at once.
 */
package net.milenix.views;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.AlphabeticalTransformer;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Item;

/**
 * AbstractView is extended raw here, so transformer is typed only as Transformer.
 */
public class AlphabeticalView extends AbstractView {
	private static final ImageIcon icon = (ImageIcon) Icons.get("view alphabetical", 192);
	private transient UI ui;

	public AlphabeticalView() {
		super(new AlphabeticalTransformer());
	}

	@Override
	public String getName() {
		return Msg.get("view.alphabetical");
	}

	@Override
	public ImageIcon getIcon() {
		return icon;
	}

	@Override
	protected JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
		// The panel is built once per view and then reused. Its controls are filled from the
		// transformer only when it is first created.
		if (ui == null) {
			ui = new UI();
		}
		return ui;
	}

	private class UI extends ControlPanel {

		JLabel grouperLabel = new JLabel(Msg.get("ui.groupBy"));
		JComboBox<Item> groupBy = new JComboBox<>(new Item[]{
				new Item("name", Msg.get("ui.fileName")),
				new Item("title", Msg.get("edit.titleLabel")),
				new Item("comment", Msg.get("edit.commentLabel"))
		});

		@SuppressWarnings("unchecked")
		public UI() {
			// Fills the panel's controls from the transformer before the change monitor is
			// attached.
			BeanBinder.getProperties(transformer, this);
			StateMonitor.monitoring(groupBy).onUserChange(change -> {
                // Copies the panel's values into the transformer, then runs any registered leave
                // hook.
                BeanBinder.setProperties(transformer, UI.this);
                if (onLeaveEdit != null) {
                    onLeaveEdit.run();
                }
            });
			add(grouperLabel);
			add(groupBy);
		}

	}
}
