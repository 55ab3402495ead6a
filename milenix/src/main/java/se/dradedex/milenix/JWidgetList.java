package se.dradedex.milenix;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import se.dradedex.util.PersistentList;

/**
 * Creates a custom list with checkboxes next to the
 * entries
 */
public class JWidgetList extends JList implements PersistentList
	{
	/* Border of cells that are not selected */
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	/* The data elements in the list */
	protected Vector<JCheckBox> listData;


	class WidgetListModel extends AbstractListModel
		{
		public int getSize()
			{
			// The list model reads the live vector, so rows added to listData show up on the next
			// size query; setContent still installs a new model so the JList refreshes.
			return listData.size();
			}

		public Object getElementAt(int index)
			{
			return listData.get(index);
			}
		}

	
	public JWidgetList()
		{
		super();

		listData=new Vector<JCheckBox>();

		setCellRenderer(new CheckBoxCellRenderer());
		
		/* Add listener for mouse click */
		addMouseListener
			(new MouseAdapter()
				{
				@Override
				public void mousePressed(MouseEvent e)
					{
					if (!isEnabled())
						return;

					// Returns -1 only for an empty list; a click below the last row maps to the
					// nearest row and toggles it.
					int index = locationToIndex(e.getPoint());
					
					if (index != -1)
						{
						// Model elements are the JCheckBox objects themselves, so toggling here
						// changes the state that getContent reads.
						JCheckBox checkbox = (JCheckBox) getModel().getElementAt(index);
						checkbox.setSelected(!checkbox.isSelected());
						// The checkbox is only a rendering stamp with no listener of its own, so
						// the list must be repainted to show the new state.
						repaint();
						}
					}
				});

		/* Add keylistener for 'space' to toggle selection */
		addKeyListener
			(new KeyAdapter()
				{
				@Override
				public void keyPressed(KeyEvent e)
					{
					if (!isEnabled())
						return;

					if (e.getKeyCode()==KeyEvent.VK_SPACE)
						{
						// Space toggles the selected row; with SINGLE_SELECTION there is at most
						// one, and -1 means none.
						int index=getSelectedIndex();
						if (index!=-1)
							{
							JCheckBox checkbox = (JCheckBox) getModel().getElementAt(index);
							checkbox.setSelected(!checkbox.isSelected());
							repaint();
							}
						}
					}
				});

		/* Only one row can be selected at a time */
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		/* Build my element list here */
		MileNixSite site=MileNixSite.getInstance();
		// Default widget names come comma-separated; empty tokens are skipped, so "a,,b" yields
		// two rows.
		StringTokenizer st=new StringTokenizer(site.getDefaultWidgets(),",");

		while (st.hasMoreTokens())
			{
			String name=st.nextToken();
			listData.add(new JCheckBox(name));
			}
		
		// The model is installed only after listData is filled, so the first layout sees every
		// default widget.
		setModel(new WidgetListModel());
		}

	protected class CheckBoxCellRenderer
							implements ListCellRenderer
		{
		public Component getListCellRendererComponent
			(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus
			)
			{
			JCheckBox checkbox = (JCheckBox) value;

			// Colours, font and enabled state come from the list, so all rows follow the list's
			// look.
			checkbox.setBackground(getBackground());
			checkbox.setForeground(getForeground());
			checkbox.setEnabled(isEnabled());
			checkbox.setFont(getFont());
			checkbox.setFocusPainted(false);
			checkbox.setBorderPainted(true);
			// The selected row is marked by the look-and-feel focus border rather than by a
			// background colour.
			checkbox.setBorder(isSelected ?
			UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
			return checkbox;
			}
		}

	/**
	 * Return a List of the currently selected items
	 */
	public List<String> getContent()
		{
		// Order follows the list rows, defaults first, then names added by setContent.
		List<String> selectedData=new Vector<String>();
		
		for (JCheckBox cb : listData)
			if (cb.isSelected())
				selectedData.add(cb.getText());

		return selectedData;
		}

	/**<p>
	 * Construct the list from a List of Strings.</p>
	 *
	 * <p>This list might be different from the current one so we have to check
	 * for new entries; entries not in it are kept but left unselected.</p>
	 */
	public void setContent(List<String> selectedData)
		{
		/* Build a set with what currently exists in the list */
		Set<String> exData=new HashSet<String>();
		for (JCheckBox cb : listData)
			exData.add(cb.getText());

		// The set makes the per-row lookup below constant time and collapses duplicate names.
		Set<String> selData=new HashSet<String>();
		for (String s : selectedData)
			selData.add(s);
		
		/* Add the missing ones to the list data */
		for (String s : selectedData)
			if (exData.add(s))
				listData.add(new JCheckBox(s));

		/* Set the selected for those that are set, leave others unselected */
		for (JCheckBox cb : listData)
			cb.setSelected(selData.contains(cb.getText()));
		
		// A fresh model makes the JList pick up the rows appended above.
		setModel(new WidgetListModel());
		}
	}
