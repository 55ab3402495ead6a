package se.dradedex.component;

import java.awt.Component;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A combo box that allows for display overrides by adding a Formatter
 * @param <E> Type of items in list
 */
@SuppressWarnings("serial")
public class JFormattedComboBox<E> extends JComboBox<E> {

	/**
	 * A default "" + data formatter
	 */
	public static final Formatter PLAIN_FORMAT = (data) -> "" + data;
	/**
	 * A percentage format XY%
	 */
	public static final Formatter PERCENTAGE_FORMAT = (data) -> {
		// The text of data is parsed as a double, scaled by 100 and truncated. For example 0.257
		// gives "25%". Non-numeric text throws NumberFormatException.
		int val = (int) (100 * Double.valueOf(data.toString()));
		return String.format("%d%%", val);
	};

	/**
	 * Format an object for display
	 */
	public interface Formatter {

		public String format(Object data);

	}
	private Formatter formatter = PLAIN_FORMAT;

	public Formatter getFormat() {
		return formatter;
	}

	/**
	 * Returns this so calls can be chained. The new formatter applies the next time cells are
	 * rendered.
	 */
	public JFormattedComboBox setFormat(Formatter format) {
		this.formatter = format;
		return this;
	}

	public JFormattedComboBox(ComboBoxModel<E> aModel) {
		super(aModel);
		init();
	}

	public JFormattedComboBox(E[] items) {
		super(items);
		init();
	}

	public JFormattedComboBox(Vector<E> items) {
		super(items);
		init();
	}

	private void init() {
		// Only the text is replaced. Colours and selection look come from the default renderer.
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (label != null && value != null)
					label.setText(formatter.format(value));
				return label;
			}
		});
	}
}
