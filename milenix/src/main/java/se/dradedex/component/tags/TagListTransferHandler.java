/*
 * Lets tags be dragged or copied out of a JList as a TagsTransferable holding each selected
 * value's toString text. Only copying is offered, and no transfer starts when nothing is selected
 * or the component is not a JList.
 */
package se.dradedex.component.tags;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

class TagListTransferHandler extends TransferHandler {

	@Override
	protected Transferable createTransferable(JComponent c) {
		if (c instanceof JList<?>) {
			JList list = (JList) c;
			List selected = list.getSelectedValuesList();
			if (selected == null || selected.isEmpty()) {
				return null;
			}
			List<String> values = new ArrayList<>();
			for (Object o : selected) {
				values.add(o.toString());
			}
			return new TagsTransferable(values);
		}
		return null;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}
}
