/*
 * Panel showing keyword tags in wrapping rows, with a close button that hides the panel. A
 * popup-trigger click on a tag selects it when needed and opens a menu with rename and delete
 * actions. Both actions run as Work over the target objects: the selected album objects, or the
 * current folder's descendants when nothing is selected. They edit each object's keyword set and
 * afterwards update the explorer's knownKeywords list. Tags can be dragged out as copies through
 * TagListTransferHandler.
 */
package se.dradedex.component.tags;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.plaf.ListUI;

import net.milenix.util.Work;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.WordList;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.IncludeOption;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TreeCollection;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JTagPicker extends JPanel {

	/**
	 * The same two IncludeOption values are used in both branches, so the selected-objects case
	 * and the whole-folder case cover the same kinds of entries.
	 */
	private TreeCollection getTarget() {
		MileNixExplorer explorer = MileNixContext.getInstance().getExplorer();
		List<AlbumObject> sel = explorer.explorer.listSelectedAlbumObjects();
		if (sel.isEmpty()) {
			return explorer.getCurrentFolder().getDescendants(IncludeOption.EXCLUDED_FILES, IncludeOption.HIDDEN);
		}
		return new TreeCollection(sel, EnumSet.of(IncludeOption.EXCLUDED_FILES, IncludeOption.HIDDEN));
	}
	
	@Text("ui.renameKeywords")
	Action renameAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			String oldKeyword = tagList.getSelectedValue();
			String newKeyword = JOptionPane.showInputDialog(
					JTagPicker.this, Msg.get("ui.renameKeywords"), oldKeyword);
			// showInputDialog returns null on cancel. An unchanged name is also skipped, so no
			// work runs for it.
			if (newKeyword != null && !newKeyword.equals(oldKeyword)) {
				Work.on(getTarget())
				.titled(Msg.get("ui.renameKeywords"))
				.forEach((ao, counter) -> {
					Set<String> keywords = ao.getKeywordSet();
					// Only objects that had the old keyword are written back and counted, and
					// knownKeywords changes only when getProcessed reports more than zero.
					if (keywords.remove(oldKeyword)) {
						keywords.add(newKeyword);
						ao.setKeywords(keywords);
						counter.incrementAndGet();
					}
				})
				.execute(work -> {
					if (work.getProcessed() > 0) {
						WordList knownKeywords = MileNixContext.getInstance().getExplorer().knownKeywords;
						knownKeywords.remove(oldKeyword);
						knownKeywords.add(newKeyword);
					}
				}).showResult();
			}
		}
	};
	
	@Text("ui.deleteKeywords")
	Action deleteAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			List<String> oldOnes = tagList.getSelectedValuesList();
			
			Work.on(getTarget())
			.titled(Msg.get("ui.deleteKeywords"))
			.forEach((ao, counter) -> {
				Set<String> keywords = ao.getKeywordSet();
				// removeAll is true when at least one of the selected keywords was present; all
				// other objects are left untouched.
				if (keywords.removeAll(oldOnes)) {
					ao.setKeywords(keywords);
					counter.incrementAndGet();
				}
			})
			.execute(work -> {
				if (work.getProcessed() > 0) {
					WordList knownKeywords = MileNixContext.getInstance().getExplorer().knownKeywords;
					for (String kw : oldOnes) {
						knownKeywords.remove(kw);
					}
				}
			}).showResult();
		}
	};
	
	@ToolTipText("ui.tipLabel")
	JList<String> tagList;
	@ToolTipText("close")
	private final JButton closeButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));

	public JTagPicker(ListModel model) {
		super(new BorderLayout());
		init(model);
	}

	private void init(ListModel model) {
		tagList = new JList<String>(model) {
			
			private ListUI myUI;
			
			// JList's constructor calls setUI through updateUI before this subclass's fields are
			// set, so the UI is created lazily here rather than in a field initializer.
			public ListUI getUI() {
				if (myUI == null) {
					myUI = new FlowListUI();
				}
				return myUI;
			}
			
			public void setUI(javax.swing.plaf.ListUI ui) {
				// The passed UI is ignored, so look-and-feel changes still keep FlowListUI.
				super.setUI(getUI());
			};
		};

		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		closeButton.addActionListener(e -> setVisible(false));
		tagList.setOpaque(false);
		setBackground(MileNixColor.text);
		tagList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		tagList.setPrototypeCellValue(null);
		// With HORIZONTAL_WRAP, a row count of -1 lets JList fill the available width instead of a
		// fixed number of rows.
		tagList.setVisibleRowCount(-1);
		tagList.setDragEnabled(true);
		tagList.setTransferHandler(new TagListTransferHandler());
		tagList.setCellRenderer(new TagRenderer());

		tagList.addMouseListener(new MouseAdapter() {

			private void handle(MouseEvent e) {
				// This is checked on both press and release because platforms differ on which of
				// them is the popup trigger.
				if (e.isPopupTrigger()) {
					int index = tagList.locationToIndex(e.getPoint());
					// A multi-selection stays intact when the click lands on one of its tags.
					if (!tagList.isSelectedIndex(index)) {
						tagList.setSelectedIndex(index);
					}
					tagList.getSelectionModel().setAnchorSelectionIndex(index);
					List<String> selected = tagList.getSelectedValuesList();
					
					JPopupMenu menu = new JPopupMenu();
					menu.add(JTagPicker.this.renameAction);
					menu.add(JTagPicker.this.deleteAction);
					
					// Rename reads getSelectedValue, so it is enabled only when exactly one tag is
					// selected.
					renameAction.setEnabled(selected.size() == 1);
					deleteAction.setEnabled(selected.size() > 0);
					
					menu.show(JTagPicker.this, e.getX(), e.getY());
				}
			}

			public void mousePressed(MouseEvent e) {
				handle(e);
			}

			public void mouseReleased(MouseEvent e) {
				handle(e);
			}
		});
		
		add(tagList, BorderLayout.CENTER);
		add(closeButton, BorderLayout.EAST);
		
		Msg.maintainTranslated(this);
	}
}
