package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Document;

import se.dradedex.component.JMapTable;
import se.dradedex.component.JRatingSlider;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.FileNameDocument;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.JFlagSelector;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Text;

/**
 * Shows properties of an album object, such as name, title and time.
 */
public class JPropertyPanel extends JPanel implements PropertyChangeListener {
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent ev) {
		// Only rating and flag are refreshed on a property change; edits in progress in the text
		// fields are left as they are.
		rating.setValue(ao.getRating());
		flag.setSelectedFlag(ao.getFlag());
	}

	/**
	 * A non-opaque bold label, with a smaller font on Mac.
	 */
	public static class JSmallLabel extends JLabel {
		/**
		 * Creates an empty label.
		 */
		public JSmallLabel() {
			init();
		}
		
		/**
		 * Creates a label with the given text.
		 * @param text
		 */
		public JSmallLabel(String text) {
			super(text);
			init();
		}
		
		private void init() {
			if(Platform.isMac()) {
				// On Mac the font is bold and 2 points smaller, e.g. 13 becomes 11; makeBold then
				// sets bold again, which has no further effect.
				setFont(getFont().deriveFont(Font.BOLD, getFont().getSize2D() - 2f));
			}
			makeBold();
			setOpaque(false);
		}
		
		private void makeBold() {
			setFont(getFont().deriveFont(Font.BOLD));
		}
	}
	
	/**
	 * A text field that shows its border only while focused. Enter transfers focus
	 * onwards; page up/down are swallowed. Uses a smaller font on Mac.
	 */
	public static class JSmallTextField extends JSmartTextField {
		/**
		 * Keeps track of the original border.
		 */
		private Border originalBorder;
		
		/**
		 * Keeps track of an empty border.
		 */
		private Border emptyBorder;
		
		/**
		 * Gives appearance of a label until focus is acquired. 
		 */
		public JSmallTextField() {
			init();
		}
		
		/**
		 * @param length
		 */
		public JSmallTextField(int length) {
			super(length);
			init();
		}

		/**
		 * @param doc the document, e.g. one that restricts what can be entered
		 */
		public JSmallTextField(Document doc) {
			super(doc, null, 0);
			init();
		}
		
		private void init() {
			if(Platform.isMac()) {
				setFont(getFont().deriveFont(getFont().getSize2D() - 2));
			}
			setOpaque(false);
			// The empty border takes the insets of the original border, so text does not move when
			// the border is swapped on focus.
			originalBorder = getBorder();
			Insets in = originalBorder.getBorderInsets(this);
			emptyBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
			setBorder(emptyBorder);
			// A null action bound to the key takes page up/down while focused, so the keys do not
			// reach other handlers.
			registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), WHEN_FOCUSED);
			registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), WHEN_FOCUSED);
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Enter moves focus to the next component; losing focus runs the panel's focus
					// listener, which calls save().
					getFocusCycleRootAncestor().transferFocus();
				}
			});
			addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
					setBorder(originalBorder);
				}
				
				public void focusLost(FocusEvent e) {
					setBorder(emptyBorder);
				}
			});
		}
	}

	/**
	 * Tabbed pane.
	 */
	private JTabbedPane tabs = new JTabbedPane();
	
	/**
	 * Panel with the most common properties.
	 */
	private JPanel general = new JPanel();
	
	/**
	 * Table with user variables
	 */
	JMapTable userVariablesTable = new JMapTable();
	
	/**
	 * Common text field length.
	 */
	private static final int LEN = 14;
	
	/**
	 * File name.
	 */
	private JSmallTextField fileName = new JSmallTextField(LEN);
	
	/**
	 * Image title.
	 */
	private JSmallTextField title = new JSmallTextField(LEN);
	
	/**
	 * Image date.
	 */
	private JSmallTextField date = new JSmallTextField(LEN);
	
	/**
	 * Image time.
	 */
	private JSmallTextField time = new JSmallTextField(LEN);
	
	/**
	 * Image rating.  
	 */
	JRatingSlider rating = new JRatingSlider(5);
	
	/**
	 * Flag label.
	 */
	@Text("edit.flag")
	private JLabel flagLabel = new JSmallLabel();
	
	/**
	 * Flag selector.
	 */
	JFlagSelector flag = new JFlagSelector();
	
	/**
	 * The album object for which properties this panel shows.
	 */
	private AlbumObject ao;
	
	/**
	 * A reference to the JEditPanel.
	 */
	JEditPanel editPanel;
	
	/**
	 * Copy of previous image action.
	 */
	Action previousImage = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editPanel.previousImageAction.actionPerformed(e);
		}
	};
	
	/**
	 * Copy of next image action.
	 */
	Action nextImage = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editPanel.nextImageAction.actionPerformed(e);
		}
	};
	
	/**
	 * Default constructor
	 * @param editPanel the JEditPanel of which this panel is a part.
	 */
	public JPropertyPanel(JEditPanel editPanel) {
		this.editPanel = editPanel;
		init();
	}
	
	/**
	 * Adds a tab with a component right after the first tab, keeping the current selection.
	 * @param name the name to display in the tab.
	 * @param component the component to display in the tab.
	 */
	public void addTab(String name, Component component) {
		// The selected index is kept, so if a tab is inserted at index 1 while a later tab is
		// selected, the selection moves to a different tab. Index 1 requires the main tab to exist
		// already.
		int index = tabs.getSelectedIndex();
		tabs.insertTab(name, null, component, null, 1);
		tabs.setSelectedIndex(index);
	}
	
	/**
	 * Removes a component placed in a tab.
	 * @param component the component to remove.
	 */
	public void removeTab(Component component) {
		tabs.remove(component);
	}
	
	/**
	 * Sets focusability of the text fields in the property panel.
	 * @param focusable
	 */
	public void setFocusable(boolean focusable) {
		fileName.setFocusable(focusable);
		title.setFocusable(focusable);
		date.setFocusable(focusable);
		time.setFocusable(focusable);
	}
	
	/**
	 * Sets which object will be displayed by this property panel.
	 * @param ao an album object.
	 */
	public void setAlbumObject(AlbumObject ao) {
		// Edits for the previous object are saved before the fields are overwritten with the new
		// object's values.
		save();
		// Unregister the old listener to prevent memory leak
		if(this.ao != null) {
			this.ao.removePropertyChangeListener(this);
		}
		this.ao = ao;
		if(ao == null) {
			return;
		}
		// Only the "properties" event is listened to, matching the removal of this listener from
		// the previous object above.
		ao.addPropertyChangeListener("properties", this);
		fileName.setText(ao.getName());
		// Date and time are filled only for AlbumObjectImpl; for any other object they keep the
		// previous object's text.
		if(ao instanceof AlbumObjectImpl) {
			File file = ao.getFile();
            Date fileDate = new Date(file.lastModified());
            DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
            DateFormat timePart = DateFormat.getTimeInstance(DateFormat.SHORT);
            date.setText(datePart.format(fileDate));
            time.setText(timePart.format(fileDate));
		}
		rating.setValue(ao.getRating());
		flag.setSelectedFlag(ao.getFlag());
		title.setText(ao.getTitle());
		// Stop any ongoing editing of a variable before the table is refilled.
		if(userVariablesTable.isEditing()) {
			TableCellEditor cellEditor = userVariablesTable.getCellEditor();
			if(cellEditor != null) {
				cellEditor.stopCellEditing();
			}
		}
		userVariablesTable.clear();
		AlbumObjectProperties aoprop = ao.getProperties();
		Map userVariables = (Map) aoprop.get("userVariables");
		if(userVariables != null) {
			userVariablesTable.putAll(userVariables);
		}
	}
	
	public void componentShown() {
		requestFocusInWindow();
	}
	
	/**
	 * Initializes the panel.
	 */
	private void init() {
		setLayout(new BorderLayout());
		setBackground(SystemColor.text);
		setOpaque(true);
		Msg.maintainTranslated(this);
		tabs.putClientProperty("Quaqua.TabbedPane.contentBorderPainted", Boolean.FALSE);
		tabs.putClientProperty("Quaqua.Component.visualMargin", new Insets(3, -3, -4, -3));
		userVariablesTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
		fileName.setDocument(new FileNameDocument()); // disallow certain characters in file names
		flag.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Flag newFlag = flag.getSelectedFlag();
				// The flag and rating listeners use ao without a null check, so they expect an
				// object to be set.
				ao.setFlag(newFlag);
			}
		});
		general.setOpaque(true);
		general.setBackground(SystemColor.text);
		general.setLayout(new RiverLayout(4, 0));
		general.add("br", emptyArea(1));
		general.add("br", new JSmallLabel(Msg.get("edit.name")));
		general.add("tab hfill", fileName);
		general.add("br", new JSmallLabel(Msg.get("edit.titleLabel")));
		general.add("tab hfill", title);
		general.add("br", new JSmallLabel(Msg.get("edit.date")));
		general.add("tab hfill", date);
		general.add("br", new JSmallLabel(Msg.get("edit.time")));
		general.add("tab hfill", time);
		general.add("br", new JSmallLabel(Msg.get("edit.rating")));
		general.add("tab hfill", rating);
		general.add("br", flagLabel);
		general.add("tab", flag);
		tabs.addTab(Msg.get("ui.mainPanel"), general);
		JScrollPane scroller = new JScrollPane(userVariablesTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		scroller.setPreferredSize(new Dimension(30, 30));
		tabs.addTab(Msg.get("ui.variables"), scroller);
		add(tabs, BorderLayout.CENTER);
		rating.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				ao.setRating(rating.getValue());
			}
		});
		final FocusListener fl = new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			
			public void focusLost(FocusEvent e) {
				save();
			}
		};
		fileName.addFocusListener(fl);
		title.addFocusListener(fl);
		date.addFocusListener(fl);
		time.addFocusListener(fl);
		userVariablesTable.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Table values are only written once editing has finished; an empty table removes
				// the key instead of storing an empty map.
				if(ao == null) return;
				if(userVariablesTable.isEditing()) return;
				Map vars = userVariablesTable.getMap();
				AlbumObjectProperties props = ao.getProperties();
				if(vars.size() == 0) {
					props.remove("userVariables");
				} else {
					props.put("userVariables", vars);
				}
				props.save();
			}
		});
	}
	
	/**
	 * Sets component to display in a smaller font.
	 * @param comp a component.
	 */
	private static void setSmallerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(f.getSize2D()-2));
	}
	
	/**
	 * Saves and commits changes made.
	 */
	void save() {
		if(ao == null) return;
		// A rename is done only when the text really differs from the current name.
		if(!fileName.getText().equals(ao.getName())) {
			ao.setName(fileName.getText());
		}
		if(ao instanceof AlbumObjectImpl) {
			AlbumObjectProperties props = ao.getProperties();
			ao.setTitle(title.getText());
			File file = ao.getFile();
            Date fileDate = new Date(file.lastModified());
            DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
            DateFormat timePart = DateFormat.getTimeInstance(DateFormat.SHORT);
            // The file time is changed only when date or time differs from the file's current
            // value as formatted in SHORT style. Each part is parsed in SHORT style and the two are
            // combined into one date-time.
            if(!date.getText().equals(datePart.format(fileDate)) || !time.getText().equals(timePart.format(fileDate))) {
            	try {
					Calendar dateCal = Calendar.getInstance();
					dateCal.setTime(datePart.parse(date.getText()));
					Calendar timeCal = Calendar.getInstance();
					timeCal.setTime(timePart.parse(time.getText()));
					dateCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
					dateCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
					dateCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
					Date newDate = dateCal.getTime();
					file.setLastModified(newDate.getTime());
				} catch(ParseException e) {
					// an unparsable date or time is ignored
				}
            }
            // Variables are saved here only while the table has focus; otherwise its own focus
            // listener does it.
            if(userVariablesTable.isFocusOwner()) {
				Map vars = userVariablesTable.getMap();
				if(vars.size() == 0) {
					props.remove("userVariables");
				} else {
					props.put("userVariables", vars);
				}
				props.save();
			}
		}
	}

	/**
	 * Returns a rectangular area with no content, for spacing.
	 * @param size the number of pixels in both x and y direction that this area should use.
	 * @return a component that only takes space. 
	 */
	private static Component emptyArea(int size) {
		return Box.createRigidArea(new Dimension(size, size));
	}
}
