/*
 * Shows one view album object in a modeless dialog, with a tree of its folders on the left and the
 * thumbnails of the current folder on the right. configureTree builds the folder nodes on a pool
 * thread, then installs the model on the AWT thread and calls viewFolder. viewFolder moves the
 * folder listeners onto the new folder, refills the thumbnail panel and selects the matching tree
 * node. The reload, edit and ordering actions all end in configureTree, and currentFolder is the
 * state they share, kept across rebuilds.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.milenix.review.ReviewMode;
import net.milenix.util.Work;
import net.milenix.views.View;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JDividerBar;
import se.dradedex.component.JFadingText;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JNiceTextField;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.NonCollapsableJTree;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.ToggleAction;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObject.Ordering;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.LinkAlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * One dialog serves one view object; currentFolder stays null until the first tree build finishes,
 * so code that runs before then must check for it.
 */
@SuppressWarnings("serial")
public class JViewExplorer extends JDialog {

	/**
	 * The entries offered in the ordering menu, in menu order. Ordering.milenix has no reverse
	 * variant, so the reverse checkbox is cleared and disabled for it.
	 */
	private static Ordering[] orderings = { Ordering.name, Ordering.date,
			Ordering.creationDate, Ordering.cameraDate, Ordering.addedDate,
			Ordering.rating, Ordering.title, Ordering.comment, Ordering.category,
			Ordering.extension, Ordering.milenix };
	/**
	 * Supplies the owning frame, navigation through gotoPath and the shared key strokes.
	 */
	private MileNixExplorer context;
	private ViewAlbumObject viewObject;
	/**
	 * The folder whose children are shown; representingAlbumObjectListener and orderingListener
	 * are attached to this folder alone.
	 */
	private VirtualFolder currentFolder;
	private JViewObjectsPanel explorer;
	private JAddressField addressField;
	private JScrollPane contentsScroller;
	/**
	 * Has no model until configureTree installs one, and getTreePathFor expects every node in that
	 * model to be a FolderTreeNode.
	 */
	private final JTree tree = new NonCollapsableJTree((TreeModel) null);
	private JScrollPane treeScroller = new JScrollPane(tree);
	private JPanel rightPanel = new JPanel(new BorderLayout());
	/**
	 * Built here but added to the window only by postInit, and only when the view has subfolders.
	 */
	private JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroller, rightPanel);
	private JStackLabel statusBar = new JStackLabel();
	private JPeekPanel peekPanel;
	private JProgressSpinner progressSpinner = new JProgressSpinner();

	/**
	 * Moving the tree selection up one level fires treeSelectionListener, which calls viewFolder;
	 * viewFolder recomputes the enabled state.
	 */
	@ToolTipText("ui.up")
	@Icon("16x16/folder-up.svg")
	public Action parentFolderAction = new LambdaAction<>(() -> {
		// Stops at the view object itself, so the user cannot climb above the view's root.
		if (currentFolder.isWithin(viewObject) && currentFolder != viewObject) {
			try {
				// With no tree selection, getSelectionPath returns null and the call throws, so
				// the catch falls back to selecting the parent folder directly.
				tree.setSelectionPath(tree.getSelectionPath().getParentPath());
			} catch (Exception ex) {
				selectNode(currentFolder.getParent());
			}
		}
	}).enabled(false);

	@Text("edit.open")
	public Action openAction = new LambdaAction<>(() -> {
        // Acts only on one selected folder; a non-folder or no single selection does nothing.
        MileNixObject single = explorer.selectionModel.getSingleSelected();
        if (single == null) {
            return;
        }
        AlbumObject selected = single.ao;
        if (selected.isFolder()) {
            selectNode(selected);
        }
    });

	@ToolTipText("ui.reload")
	@Icon("16x16/refresh.svg")
	final Action reloadAction = new LambdaAction<>(() -> {
        // An IOException from the icon update is shown in a dialog, but the tree is still rebuilt
        // after it.
        viewObject.invalidate();
        try {
            viewObject.updateRepresentingIcon();
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        configureTree();
    });

	@ToolTipText("ui.editView")
	@Icon("16x16/edit.svg")
	final Action editAction = new LambdaAction<>(() -> {
        View view = viewObject.getView();
        JComponent ui = view.getUserInterface(viewObject, context);
        // The value is the integer OK_OPTION only when OK was pressed.
        JOptionPane optPane = new JOptionPane(ui, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optPane.createDialog(JViewExplorer.this, Msg
                .get("ui.editView"));
        ContextHelp.getInstance().installHelpButton(dialog, ContextHelp.Corner.TOP_RIGHT);
        dialog.pack();
        dialog.setVisible(true);
        // Closing the window leaves a value that is not an Integer, so it is treated the same as
        // Cancel.
        if (!(optPane.getValue() instanceof Integer))
            view.cancelEdit();
        else if (((Integer) optPane.getValue()).intValue() != JOptionPane.OK_OPTION)
            view.cancelEdit();
        else {
            ((EditListener) ui).setAlbumObject(null);
            reloadAction.actionPerformed(null);
        }
    });

	@Text("ui.applyToSubFolders")
	@ToolTipText("ui.applyToSubFoldersToolTip")
	final Action applyToSubFoldersAction = new LambdaAction<>(() -> {
        // The folder is captured in a local, so browsing to another folder while the parallel run
        // is going does not change the source ordering.
        AlbumObject sourceFolder = currentFolder;
        Work.on(currentFolder.getDescendants().parallelStream())
                .filter(ao -> ao instanceof VirtualFolder)
                .titled(Msg.get("ui.applyToSubFolders"))
                .forEach(ao -> {
                    ao.setReverseOrdering(sourceFolder.isReverseOrdering());
                    // reorder runs after both values are set, so each descendant is sorted once
                    // with the final settings.
                    ao.setOrdering(sourceFolder.getOrdering());
                    ((VirtualFolder) ao).reorder();
                });
        configureTree();
    });

	@ToolTipText("ui.imageOrderingBorder")
	@Icon("16x16/ordering.svg")
	JMenuButton orderingButton = new JMenuButton() {
		@Override
		protected void onShowMenu() {
			// The menu is rebuilt on each show, so the radio selection and the reverse box match
			// the folder shown at that moment.
			menu.removeAll();
			Ordering selectedOrdering = currentFolder.getOrdering();
			for (Ordering o : orderings) {
				final JRadioButtonMenuItem item = new JRadioButtonMenuItem(o.toString());
				// The action command holds the enum name and valueOf maps it back; choosing a new
				// ordering keeps the folder's reverse flag.
				item.setActionCommand(o.name());
				if (o == selectedOrdering) {
					item.setSelected(true);
				}
				item.addActionListener(ae -> setOrdering(Ordering.valueOf(item.getActionCommand()), currentFolder.isReverseOrdering()));
				menu.add(item);
			}
			menu.addSeparator();
			final JCheckBoxMenuItem reverse = new JCheckBoxMenuItem(Msg.get("edit.reverseOrdering"));
			reverse.setSelected(currentFolder.isReverseOrdering());
			// Ordering.milenix has no reverse, so the box is shown cleared and disabled whatever
			// the stored flag is. A name ordering stored as reversed shows checked and enabled; a
			// milenix ordering stored as reversed shows unchecked and disabled.
			if (currentFolder.getOrdering() == Ordering.milenix) {
				reverse.setSelected(false);
			}
			reverse.setEnabled(currentFolder.getOrdering() != Ordering.milenix);
			reverse.addActionListener(ae -> setOrdering(currentFolder.getOrdering(), reverse.isSelected()));
			menu.add(reverse);
			menu.addSeparator();
			menu.add(applyToSubFoldersAction);
		}
	};

	@Text("ui.showTarget")
	public Action showTargetAction = new LambdaAction<>(() -> {
        // Acts only on one selected LinkAlbumObject with a non-null target: it raises the main
        // frame and navigates it to the target's path.
        final MileNixObject selected = explorer.selectionModel.getSingleSelected();
        if (selected != null && selected.ao instanceof LinkAlbumObject) {
            final LinkAlbumObject link = (LinkAlbumObject) selected.ao;
            final AlbumObject target = link.getTarget();
            if (target != null) {
                context.parent.toFront();
                context.gotoPath(target.getPathFromRoot());
            }
        }
    });

	/**
	 * Bound to Escape in the constructor; it hides the dialog and does not dispose it.
	 */
	Action closeAction = new LambdaAction<>("close", () -> setVisible(false));

	@Text("edit.folderThumbnail")
	@Icon("16x16/folderthumb.svg")
	private ToggleAction useAsFolderThumbnailAction = new ToggleAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			MileNixObject jao = explorer.selectionModel.getSingleSelected();
			if (jao == null) {
				return;
			}
			AlbumObjectImpl ao = (AlbumObjectImpl) jao.ao;
			currentFolder.setRepresentingAlbumObject(isSelected() ? ao : null);
		}
	};

	@Text("ui.review")
	public Action reviewModeAction = new AbstractAction() {
		{
			// Space is also mapped to this action in the thumbnail panel's input map by the
			// constructor.
			putValue(Action.ACCELERATOR_KEY, MileNixExplorer.space);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			new ReviewMode(explorer, context).setVisible(true);
		}
	};

	private PropertyChangeListener nameListener = pce -> updateTitle();

	private PropertyChangeListener rootFolderListener = pce -> {
		// Hide the window when the album's root folder changes.
		setVisible(false);
	};

	/**
	 * A new folder thumbnail changes how thumbnails are marked, so the panel is repainted.
	 */
	private PropertyChangeListener representingAlbumObjectListener = evt -> explorer.repaint();

	/**
	 * Shows a fading hint over the content pane and refreshes the title, which includes the
	 * ordering.
	 */
	private PropertyChangeListener orderingListener = evt -> {
		JFadingText fadingText = new JFadingText(Msg.get("ui.orderingHint",
				currentFolder.getOrdering().toString()), (JComponent) getContentPane());
		fadingText.install(this);
		updateTitle();
	};

	/**
	 * Any model change of the view runs a full reload and tree rebuild.
	 */
	private PropertyChangeListener modelChangedListener = evt -> reloadAction.actionPerformed(null);

	private TreeSelectionListener treeSelectionListener = e -> {
        // Only the lead path is used; it is null when the selection is cleared, for example while
        // a new model is installed.
        TreePath tp = e.getNewLeadSelectionPath();
        if (tp != null) {
            FolderTreeNode selectedNode = (FolderTreeNode) tp.getLastPathComponent();
            viewFolder((VirtualFolder) selectedNode.getAlbumObject());
        }
    };

	/**
	 * Lets postInit choose the window layout once, on the first tree build.
	 */
	private boolean initiated;

	/**
	 * The tree is rebuilt even when reorder fails, so it always reflects whatever ordering ended
	 * up stored.
	 */
	private void setOrdering(Ordering ordering, boolean reverse) {
		try {
			currentFolder.setOrdering(ordering);
			currentFolder.setReverseOrdering(reverse);
			currentFolder.reorder();
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
		configureTree();
	}

	private void updateTitle() {
		// The title reads "name (viewName - [reverse ]ordering)", and the ordering part is left
		// out for Ordering.milenix.
		String title = viewObject.getName() + " (" + ((View) viewObject.getProperties().get("view")).getName();
		if (currentFolder == null || currentFolder.getOrdering() == Ordering.milenix) {
			// Do not show anything.
		} else {
			// With name Trip, view Best and a reversed date ordering, the title is Trip (Best -
			// reverse text date text), using the translated strings.
			title += " - ";
			if (currentFolder.isReverseOrdering()) {
				title += Msg.get("edit.reverseOrdering") + " ";
			}
			title += currentFolder.getOrdering();
		}
		title += ")";
		setTitle(title);
	}

	public JViewExplorer(MileNixExplorer context, ViewAlbumObject viewObject) {
		// Modeless, so the main window stays usable while this one is open.
		super(context.parent, ModalityType.MODELESS);
		setAlwaysOnTop(false);
		this.context = context;
		this.viewObject = viewObject;

		viewObject.addPropertyChangeListener("name", nameListener);
		viewObject.addPropertyChangeListener("modelChanged", modelChangedListener);

		context.parent.addPropertyChangeListener("rootFolder", rootFolderListener);

		Msg.maintainTranslated(this);

		updateTitle();

		// Registered on the layered pane with WHEN_IN_FOCUSED_WINDOW, so Escape works whichever
		// child has focus.
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JComponent pane = getLayeredPane();
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		explorer = new JViewObjectsPanel(context);
		peekPanel = new JPeekPanel(explorer);

		JComponent cp = (JComponent) getContentPane();
		cp.setLayout(new BorderLayout());
		cp.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 1));
		contentsScroller = new JScrollPane(explorer);
		// The scroll unit follows the explorerScrollSpeed setting.
		Config.getConfig().bind(
				"explorerScrollSpeed",
				pce -> contentsScroller.getVerticalScrollBar().setUnitIncrement(
						Config.getConfig().getExplorerScrollSpeed()));
		addressField = new JAddressField();

		// Customize the look
		tree.setBackground(MileNixColor.text);
		splitter.setContinuousLayout(true);
		treeScroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MileNixColor.border));
		tree.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		rightPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, MileNixColor.border));
		contentsScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, MileNixColor.border));

		// Starts the asynchronous build; its result arrives later on the AWT thread, after the
		// rest of this constructor has run.
		configureTree();

		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeExpansionListener(new TreeExpansionListener() {
					public void treeExpanded(TreeExpansionEvent event) {
						adjustDivider();
					}

					public void treeCollapsed(TreeExpansionEvent event) {
						adjustDivider();
					}
				});

		// Thumbnails are rebuilt for a new label type only once a folder is shown; before that the
		// panel is empty.
		Config.getConfig().addPropertyChangeListener("labelType", evt -> {
            if (currentFolder != null) {
                explorer.objects().forEach(jao -> jao.setupViewMode());
                validate();
                context.repaint();
            }
        });

		Config.getConfig()
				.addPropertyChangeListener("thumbnailQuality",
						pce -> explorer.repaint());

		// Place components in the GUI
		final JCleanToolBar tb = new JCleanToolBar(parentFolderAction, reloadAction);
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(tb, BorderLayout.WEST);
		topPanel.add(addressField, BorderLayout.CENTER);

		final JCleanToolBar rightToolBar = new JCleanToolBar();
		rightToolBar.add(editAction);
		rightToolBar.add(orderingButton);
		topPanel.add(rightToolBar, BorderLayout.EAST);

		rightPanel.add(topPanel, BorderLayout.NORTH);
		rightPanel.add(contentsScroller, BorderLayout.CENTER);

		final JPanel southPanel = new JPanel(new RiverLayout2());
		southPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		southPanel.add(progressSpinner);
		JLabel sourceLabel = createViewSourceLabel(viewObject);
		// On macOS the status text is two points smaller, and the source label copies that font.
		if (Platform.isMac()) {
			statusBar.setFont(statusBar.getFont().deriveFont(statusBar.getFont().getSize2D() - 2));
			sourceLabel.setFont(statusBar.getFont());
		}
		sourceLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		southPanel.add(statusBar);
		southPanel.add(new JDividerBar());
		southPanel.add(sourceLabel);
		cp.add(southPanel, BorderLayout.SOUTH);

		// Register keys
		explorer.configureKeys(contentsScroller);
		// Space, Backspace and Enter work while focus is anywhere inside the thumbnail panel.
		explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(MileNixExplorer.space,
				"reviewModeAction");
		explorer.getActionMap().put("reviewModeAction", reviewModeAction);

		explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				MileNixExplorer.backspace, "parentFolderAction");
		explorer.getActionMap().put("parentFolderAction", parentFolderAction);

		explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				MileNixExplorer.enter, "openAction");
		explorer.getActionMap().put("openAction", openAction);

		// Starts at 720 by 520 and is placed 20 pixels from a corner of the parent frame.
		setPreferredSize(new Dimension(720, 520));
		pack();
		WindowUtilities.positionChildAtCorner(this, context.parent, 20);
	}

	/**
	 * A view without subfolders gets no tree, and the right panel fills the window instead.
	 */
	private void postInit() {
		if (!initiated) {
			JComponent cp = (JComponent) getContentPane();
			if (viewObject.getChildren(Category.folder).isEmpty()) {
				cp.add(rightPanel, BorderLayout.CENTER);
			} else {
				cp.add(splitter, BorderLayout.CENTER);
			}
			validate();
			repaint();
			initiated = true;
		}
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		// Focus is requested after the show or hide has been processed, so keys reach the
		// thumbnail panel.
		SwingUtilities.invokeLater(() -> explorer.requestFocusInWindow());
	}

	private void viewFolder(VirtualFolder folder) {
		// The old folder's listeners are removed first, so changes in folders that are no longer
		// shown cause no repaints or hints.
		if (currentFolder != null) {
			currentFolder.removePropertyChangeListener(representingAlbumObjectListener);
			currentFolder.removePropertyChangeListener(orderingListener);
		}
		currentFolder = folder;
		currentFolder.addPropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);
		currentFolder.addPropertyChangeListener("ordering", orderingListener);
		addressField.setText(folder.getPathFromRoot());
		explorer.viewFolder(folder);
		// If the selection changes, treeSelectionListener calls this method again for the same
		// folder; that second selectNode sets an equal path, which fires no event, so the chain
		// ends.
		selectNode(folder);

		// Matches the guard in parentFolderAction: enabled only below the view's root.
		parentFolderAction.setEnabled(currentFolder.isWithin(viewObject) && currentFolder != viewObject);

		updateStatusBar();
		updateTitle();
	}

	public void selectNode(AlbumObject folder) {
		TreePath path = getTreePathFor(folder);
		tree.setSelectionPath(path);
		// Expanding the node makes its subfolders visible at once.
		tree.expandPath(path);
	}

	private void adjustDivider() {
		// Deferred so the tree's preferred width is read after expansion has been laid out; a
		// width of 188 puts the divider at 200.
		SwingUtilities.invokeLater(() -> {
            int newWidth = tree.getPreferredSize().width;
            newWidth += 12;
            splitter.setDividerLocation(newWidth);
        });
	}

	private TreePath getTreePathFor(AlbumObject folder) {
		// Collects the chain root-first, leaving out the topmost object that has no parent. The
		// walk down then skips any entry that is not a child of the current node, so entries above
		// the model root add nothing. For album/A/View/F with View as the model root, the list is
		// A, View, F and the path is View node, F node.
		final LinkedList<AlbumObject> ancestors = new LinkedList<>();
		{
			AlbumObject ao = folder;
			while (ao.getParent() != null) {
				ancestors.addFirst(ao);
				ao = ao.getParent();
			}
		}

		TreePath tp = new TreePath(tree.getModel().getRoot());
		for (AlbumObject ao : ancestors) {
			FolderTreeNode node = (FolderTreeNode) tp.getLastPathComponent();
			Enumeration<TreeNode> tne = node.children();
			while (tne.hasMoreElements()) {
				FolderTreeNode child = (FolderTreeNode) tne.nextElement();
				// Matched by identity, not equals.
				if (child.getAlbumObject() == ao) {
					tp = tp.pathByAddingChild(child);
					break;
				}
			}
		}
		return tp;
	}

	private void configureTree() {
		// Stopped in whenComplete, so the spinner ends whether the build succeeds or fails.
		progressSpinner.workStarted();

		// Builds the nodes on a pool thread and swaps the model into the tree on the AWT thread.
		// The selection listener is removed around the swap so setModel does not trigger viewFolder
		// with a stale selection.
		CompletableFuture<FolderTreeNode> future = CompletableFuture.<FolderTreeNode>supplyAsync(() -> {
			return new FolderTreeNode(viewObject);
		});

		future.thenAcceptAsync(rootNode -> {
			MileNixUtilities.runOnAWT(() -> {
				TreeModel treeModel = new DefaultTreeModel(rootNode);
				tree.removeTreeSelectionListener(treeSelectionListener);
				// Removing the listener around setModel keeps the cleared selection from
				// triggering viewFolder with a stale path.
				tree.setModel(treeModel);
				tree.addTreeSelectionListener(treeSelectionListener);

				// Keeps the current folder across rebuilds; the first build shows the view's root.
				viewFolder(currentFolder != null ? currentFolder : viewObject);
				postInit();

				adjustDivider();
			});
		}).whenComplete((rootNode, error) -> progressSpinner.workDone());
	}

	private void updateStatusBar() {
		// Counts every child of the folder, folders included.
		statusBar.setText(currentFolder.getChildren().size() + " " + Msg.get("ui.objects"));
	}

	/**
	 * When resolving the source throws IllegalArgumentException, the raw stored property is shown
	 * in red instead.
	 */
	private static JLabel createViewSourceLabel(ViewAlbumObject viewObject) {
		String msg = Msg.get("info.source") + ": /";
		JLabel label = new JLabel();
		try {
			label.setText(msg + viewObject.getViewSource().getPathFromRoot());
		} catch (IllegalArgumentException ex) {
			label.setText(msg + viewObject.getProperties().get("viewSource"));
			label.setForeground(Color.red);
		}
		return label;
	}

	/**
	 * Thumbnail grid for the current folder; every thumbnail shares mouseOnComponentAdapter.
	 */
	private class JViewObjectsPanel extends MileNixObjectsPanel {
		MouseAdapter mouseOnComponentAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				MileNixObject jao = (MileNixObject) e.getComponent();
				// The peek panel handles the press first and loads a scaled image only through the
				// lambda; if it consumes the event, selection and popup are skipped.
				peekPanel.mousePressed(e,
						() -> peekPanel.scaleToFit(jao.ao.loadImage(true,peekPanel.getSize(), true)));
				if (e.isConsumed()) {
					return;
				}

				handleSelection(e);

				// Checked on both press and release, since platforms differ on which one is the
				// popup trigger.
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				peekPanel.mouseReleased(e);
				handleSelectionMouseReleased(e);
				maybeShowPopup(e);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				MileNixObject jao = (MileNixObject) e.getComponent();
				// Hovering moves keyboard focus to the thumbnail under the pointer.
				if (!jao.isFocusOwner()) {
					jao.requestFocusInWindow();
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				final MileNixObject jao = (MileNixObject) e.getComponent();
				// A double left-click opens a folder through the outer viewFolder, which also
				// updates the tree and title; on any other object it runs showTargetAction, which
				// acts only for a selected link.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					if (jao.ao.isFolder()) {
						JViewExplorer.this.viewFolder((VirtualFolder) jao.ao);
					} else {
						showTargetAction.actionPerformed(null);
					}
				}
			}

			private void maybeShowPopup(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				MileNixObject jao = (MileNixObject) e.getComponent();
				JPopupMenu popup = new JPopupMenu();

				popup.add(showTargetAction);

				// The checkbox shows whether this object is the folder's nearest representing
				// object; the object must be an AlbumObjectImpl.
				useAsFolderThumbnailAction.setSelected(((AlbumObjectImpl) jao.ao).isClosestRepObject());
				popup.add(useAsFolderThumbnailAction.createJCheckBoxMenuItem());

				popup.add(reviewModeAction);

				popup.show(jao, e.getPoint().x, e.getPoint().y);
			}
		};

		public JViewObjectsPanel(MileNixExplorer context) {
			super(context);
			setIconScale(0.8);
			explorerThumbsLayout.setHgap(12);
			explorerThumbsLayout.setVgap(6);
			setLayout(explorerThumbsLayout);
			setBackground(MileNixColor.text);
			setBorder(new EmptyBorder(12, 12, 12, 12));
		}

		private void viewFolder(AlbumObject folder) {
			// Replaces every thumbnail, and validate and repaint run once after the whole batch.
			removeAll();
			for (AlbumObject ao : folder.getChildren()) {
				MileNixObject jao = new MileNixObject(ao, this);
				jao.addMouseListener(mouseOnComponentAdapter);
				add(jao);
			}
			validate();
			repaint();
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension pref = super.getPreferredSize();
			Container parent = getParent();
			if (parent instanceof JViewport) {
				int width = ((JViewport) parent).getWidth();
				// Uses the viewport width so the layout wraps rows to the visible width; before
				// layout the width is 0 and the layout's own size is kept.
				if (width > 0) {
					pref.width = width;
				}
			}
			return pref;
		}

		@Override
		protected MouseAdapter getMouseOnComponentAdapter() {
			return mouseOnComponentAdapter;
		}
	}

	/**
	 * Read-only field that viewFolder fills with the current folder's path from the root.
	 */
	private class JAddressField extends JNiceTextField {

		public JAddressField() {
			setFont(MileNixFrame.H3_FONT);
			setEditable(false);
		}
	}
}
