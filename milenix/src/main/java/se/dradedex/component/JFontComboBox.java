/*
 * A combo box of installed font family names, each entry drawn in its own font. The model gathers
 * the names on a low-priority daemon thread and publishes them through addItems as a sorted set
 * plus a matching array. Selecting a name that is not listed adds it first. If nothing has been
 * selected once loading ends, "SansSerif" is selected.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNixUtilities;

@SuppressWarnings("serial")
public class JFontComboBox extends JComboBox<String> {

	public JFontComboBox() {
		super(new FontModel());
		init();
	}

	@Override
	public void setSelectedItem(Object anObject) {
		// Items must be Strings; any other type throws ClassCastException here.
		if (anObject != null && !getFontModel().names.contains((String) anObject))
			addItem((String) anObject);
		super.setSelectedItem(anObject);
	}

	private FontModel getFontModel() {
		return (JFontComboBox.FontModel) getModel();
	}

	private void init() {
		setMaximumRowCount(20);
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (label != null && value != null) {
					setForeground(label.getForeground());
					setBackground(label.getBackground());
					setText(label.getText());
					// The full family name also becomes the tooltip.
					setToolTipText(label.getText());
				}
				return this;
			}

			@Override
			protected void paintComponent(Graphics g2d) {
				super.paintComponent(g2d);
				Graphics2D g = (Graphics2D) g2d.create();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setColor(getBackground());
				Insets in = getInsets();
				g.fillRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
				g.setColor(getForeground());
				Font f = new Font(getText(), Font.PLAIN, 14);
				g.setFont(f);
				FontMetrics fm = g.getFontMetrics(f);
				LineMetrics lm = fm.getLineMetrics(getText(), g2d);
				g.drawString(getText(), in.left, in.top + lm.getAscent());
				g.dispose();
			}
		});
	}

	private static class FontModel extends AbstractListModel<String> implements MutableComboBoxModel<String> {

		/**
		 * The sorted set answers membership and size; namesArray holds the same names in the same
		 * order for index lookup.
		 */
		private Set<String> names = new TreeSet<>();
		private String[] namesArray;
		private String selectedObject;
		private boolean loadingFonts = true;

		private FontModel() {
			init();
		}

		private void init() {
			Thread fontAdderThread = new Thread("Font adder") {
				@Override
				public void run() {
					// Listing the system's font families can be slow, so it runs off the AWT
					// thread.
					addItems(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
					loadingFonts = false;
					// The outer check avoids queuing work when a selection already exists. The
					// inner one covers a selection made before the queued task runs.
					if (selectedObject == null)
						SwingUtilities.invokeLater(() -> {
							if (selectedObject == null)
								setSelectedItem("SansSerif");
						});
				}
			};
			fontAdderThread.setDaemon(true);
			fontAdderThread.setPriority(Thread.MIN_PRIORITY);
			fontAdderThread.start();
		}

		/**
		 * The new set and array are built and swapped on the AWT thread, so getSize and
		 * getElementAt always agree.
		 */
		private void addItems(String[] items) {
			MileNixUtilities.runOnAWT(() -> {
				Set<String> newSet = new TreeSet<>(names);
				newSet.addAll(Arrays.asList(items));
				String[] array = new String[newSet.size()];
				int i = 0;
				for (String item : newSet)
					array[i++] = item;
				namesArray = array;
				names = newSet;
				// The whole range is reported as added: 100 names plus one new name gives the
				// interval 0..100.
				fireIntervalAdded(this, 0, names.size() - 1);
			});
		}

		public boolean isLoadingFonts() {
			return loadingFonts;
		}

		@Override
		public int getSize() {
			return names.size();
		}

		@Override
		public String getElementAt(int index) {
			return namesArray[index];
		}

		@Override
		public void addElement(String item) {
			addItems(new String[]{item});
		}

		@Override
		public void removeElement(Object obj) {
		}

		@Override
		public void insertElementAt(String item, int index) {
		}

		@Override
		public void removeElementAt(int index) {
		}

		@Override
		public void setSelectedItem(Object anObject) {
			if (anObject != null && !names.contains((String) anObject))
				addElement((String) anObject);
			// Notifies only on a real change, using the (-1, -1) interval that
			// DefaultComboBoxModel also uses to signal a new selection.
			if (selectedObject != null && !selectedObject.equals(anObject)
					|| selectedObject == null && anObject != null) {
				selectedObject = (String) anObject;
				fireContentsChanged(this, -1, -1);
			}
		}

		@Override
		public Object getSelectedItem() {
			return selectedObject;
		}
	}
}
