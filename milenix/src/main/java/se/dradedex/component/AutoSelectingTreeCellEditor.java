package se.dradedex.component;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree cell editor that selects all of the text when editing starts, so typing replaces it.
 * The root node is editable only when rootEditable is set.
 */
public class AutoSelectingTreeCellEditor extends DefaultTreeCellEditor {

	public boolean rootEditable = false;

	public AutoSelectingTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
		super(tree, renderer);
	}

	@Override
	public boolean isCellEditable(EventObject event) {
		if (!super.isCellEditable(event)) {
			return false;
		}
		if (!rootEditable) {
			TreePath path;
			if (event instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) event;
				path = tree.getPathForLocation(me.getX(), me.getY());
			} else {
				path = tree.getSelectionPath();
			}
			if (path != null && path.getParentPath() == null) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void prepareForEditing() {
		super.prepareForEditing();
		if (editingComponent instanceof JTextComponent) {
			((JTextComponent) editingComponent).selectAll();
		}
	}
}
