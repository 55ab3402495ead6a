/*
 * Shows enum items under localized text. Its renderer wraps the original renderer and, for enum
 * values drawn in a JLabel, swaps the text for Msg.get of a key made from the enum's simple class
 * name and constant name, but only when Msg.isPresent has that key. printOptions writes each enum
 * item as key=toString lines, which gives a starting list for translations.
 */
package se.dradedex.component;

import java.awt.Component;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;

import se.dradedex.milenix.Msg;

@SuppressWarnings("serial")
public class JMultilingualComboBox extends JComboBox {
	private ListCellRenderer defaultRenderer;

	public JMultilingualComboBox(ComboBoxModel aModel) {
		super(aModel);
		init();
	}

	public JMultilingualComboBox(Object[] items) {
		super(items);
		init();
	}

	public JMultilingualComboBox(Vector items) {
		super(items);
		init();
	}

	public JMultilingualComboBox() {
		init();
	}

	public JMultilingualComboBox printOptions(PrintStream out) {
		for (int i = 0; i < getItemCount(); i++) {
			Object item = getItemAt(i);
			if (item instanceof Enum) {
				Enum e = (Enum) item;
				out.println(getKey(e) + "=" + e.toString());
			}
		}
		return this;
	}

	private static String getKey(Enum e) {
		return e.getClass().getSimpleName() + "." + e.name();
	}

	private void init() {
		// The original renderer is saved before setRenderer so the wrapper can delegate to it;
		// items without a message keep their default text.
		defaultRenderer = getRenderer();
		setRenderer((list, value, index, isSelected, cellHasFocus) -> {

			Component comp = defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (comp instanceof JLabel && value instanceof Enum) {
				JLabel label = (JLabel) comp;
				Enum e = (Enum) value;
				String key = getKey(e);
				if (Msg.isPresent(key))
					label.setText(Msg.get(key));
			}
			return comp;
		});
	}
}
