/*
 * Offers every group known to ProjectGroups plus a final "..." entry that lets the user pick any
 * directory as a group. The renderer shows each group's path from the root, its icon and a
 * description tooltip. After chooseLocation succeeds, the "..." entry's location is the chosen
 * directory, and getSelectedGroup returns whichever entry is selected.
 */
package net.milenix.projectgroups;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.milenix.Msg;

public class JProjectGroupsComboBox extends JComboBox<ProjectGroup> {

	public JProjectGroupsComboBox() {
		init();
	}
	
	private void init() {
		ArrayList<ProjectGroup> items = new ArrayList<>();
		ProjectGroups.getInstance().groups().forEach(pg -> items.add(pg));
		// Appended last, so the choose entry always follows the known groups.
		items.add(new SelectFolderProjectGroup());
		setModel(new DefaultComboBoxModel<>(items.toArray(ProjectGroup[]::new)));
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Every model entry is a ProjectGroup, so this cast holds.
				ProjectGroup group = (ProjectGroup) value;
				label.setText(group.getPathFromRoot());
				label.setIcon(group.getIcon());
				label.setToolTipText(group.getDescription());
				return label;
			}
		});
	}
	

	public ProjectGroup getSelectedGroup() {
		return (ProjectGroup) getSelectedItem();
	}
	
	/**
	 * An inner class, so the chooser can be owned by the enclosing combo box's window. Until a
	 * directory is chosen, its location follows the My Albums group.
	 */
	public class SelectFolderProjectGroup extends FolderProjectGroup {
		public SelectFolderProjectGroup() {
			super(() -> ProjectGroup.MY_ALBUMS_GROUP.getLocation());
		}
		
		@Override
		public String getPathFromRoot() {
			return "...";
		}
		
		@Override
		public Icon getIcon() {
			return null;
		}
		
		@Override
		public String getDescription() {
			return Msg.get("ui.chooseDirectoryToolTip");
		}
		
		@Override
		public int getChildCount() {
			return super.getChildCount();
		}

		public boolean chooseLocation() {
			DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(SwingUtilities.getWindowAncestor(JProjectGroupsComboBox.this));
			chooser.setSelectedFile(getLocation());
			chooser.setDialogTitle(Msg.get("ui.chooseProjectsDirectory"));
			// Cancelling leaves the location unchanged and returns false; approval fixes the
			// chosen directory and clears the cached lists.
			int res = chooser.showOpenDialog(JProjectGroupsComboBox.this);
			if (res == JFileChooser.APPROVE_OPTION) {
				setLocation(chooser.getSelectedFile());
				return true;
			}
			return false;
		}
	}
}
