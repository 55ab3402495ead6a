package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.undo.EditGroup;
import net.milenix.util.MonitoredWorkQueue;
import net.milenix.util.Operation;

import se.dradedex.explorer.ExplorerSelectionModel.Direction;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

/**
 * The container for thumbnails in the explorer.
 */
public abstract class MileNixObjectsPanel extends JPanel {

	final MileNixExplorer context;
	
	// Constants
	static final int SMALL_OBJECT_SIZE = 96;
	static final Dimension THUMBNAIL_DIMENSION = new Dimension(160, 160);

	// Mouse and selection
	public ExplorerSelectionModel selectionModel = new ExplorerSelectionModel(this);
	protected Dimension iconBounds;
	SmartFlowLayout explorerThumbsLayout = new SmartFlowLayout();
	MileNixObject closestObject;
	
	/**
	 * Construct an object panel.
	 * 
	 * @param context The explorer.
	 */
	public MileNixObjectsPanel(MileNixExplorer context) {
		this.context = context;
		explorerThumbsLayout.setAlignment(FlowLayout.LEFT);
	}

	/**
	 * Get the label type.
	 *
	 * @return The label type.
	 */
	public Config.LabelType getLabelType() {
		return Config.getConfig().getLabelType();
	}

	/**
	 * The thumbnail icon bounds.
	 * 
	 * @return The icon bounds.
	 */
	public Dimension getIconBounds() {
		return iconBounds;
	}

	/**
	 * Set the icon scale. A scale of 1.0 gives 160x160 pixel icons.
	 *
	 * @param scale The icon scale.
	 */
	public void setIconScale(double scale) {
		// For example, scale 0.5 gives 80x80 icons with gaps of 16 and 13. The gaps are capped at
		// 32 and 26, so scales above 1 enlarge icons but not spacing.
		iconBounds = new Dimension((int)(THUMBNAIL_DIMENSION.width * scale), (int)(THUMBNAIL_DIMENSION.height * scale));
		explorerThumbsLayout.setHgap(Math.min(32, (int)(scale * 32)));
		explorerThumbsLayout.setVgap(Math.min(26, (int)(scale * 26)));
		// The whole tree is invalidated so every thumbnail lays out again with the new bounds.
		// validate() runs right away so positions are current before scrolling.
		invalidateTree(this);
		validate();
		List<MileNixObject> selected = selectionModel.getSelectedObjects();
		if (selected.size() > 0) {
			// The middle selected object is centred in the view; with 5 selected, index 2 is used.
			MileNixObject center = selected.get(selected.size() / 2);
			Rectangle visible = getVisibleRect();
			scrollRectToVisible(new Rectangle(center.getX() - visible.width / 2, center.getY() - visible.height / 2, visible.width, visible.height));
		}
	}

	/**
	 * Get the MileNixObject linked to the given AlbumObject.
	 * 
	 * @param ao The AlbumObject.
	 * @return The MileNixObject or null if not found.
	 */
	public MileNixObject getMileNixObject(AlbumObject ao) {
		for (Component c : getComponents()) {
			// The cast requires every child to be a MileNixObject. The match uses equals(), whereas
			// indexOf(AlbumObject) compares identity.
			MileNixObject jao = (MileNixObject)c;
			if (jao.ao.equals(ao)) return jao;
		}
		return null;
	}

	/**
	 * Find the index of the given object.
	 *
	 * @param jao The object.
	 * @return The index.
	 */
	public int indexOf(MileNixObject jao) {
		for (int i = 0, count = getComponentCount(); i < count; i++)
			if (jao == getComponent(i))
				return i;
		return -1;
	}

	/**
	 * Find the index of the given object.
	 *
	 * @param ao The object.
	 * @return The index.
	 */
	public int indexOf(AlbumObject ao) {
		// This compares by identity, not equals().
		for (int i = 0, count = getComponentCount(); i < count; i++)
			if (ao == ((MileNixObject) getComponent(i)).ao)
				return i;
		return -1;
	}

	/**
	 * A stream of MileNixObjects.
	 *
	 * @return The stream.
	 */
	public Stream<MileNixObject> objects() {
		return Stream.of(getComponents()).map(e -> (MileNixObject)e);
	}

	// Selection

	/**
	 * Get a list of the current selected objects.
	 * @return The selected objects.
	 */
	public List<AlbumObject> listSelectedAlbumObjects() {
		return objects().filter(jao -> jao.isSelected()).map(jao -> jao.ao).collect(Collectors.toList());
	}

	/**
	 * Get an array of the current selected objects.
	 * @return The selected objects.
	 */
	public AlbumObject[] getSelectedAlbumObjects() {
		List<AlbumObject> selected = listSelectedAlbumObjects();
		return selected.toArray(new AlbumObject[selected.size()]);
	}

	/**
	 * Get the closest object to a point.
	 */
	MileNixObject getNearestObject(final Point p) {
		// Invisible components are skipped. A component that contains p is returned at once.
		// Otherwise, each bounds is grown to include p and the smallest resulting area wins. A
		// 100x100 box at 0,0 with p at (150,50) grows to 150x100, giving 15000. The result is null
		// if nothing is visible.
		Component nearestComp = null;
		Rectangle smallest = null;
		for (Component comp : getComponents()) {
			if (comp.isVisible()) {
				Rectangle bounds = comp.getBounds();
				if (bounds.contains(p)) {
					return (MileNixObject)comp;
				} else {
					bounds.add(p);
					if (smallest == null || bounds.width * bounds.height < smallest.width * smallest.height) {
						smallest = bounds;
						nearestComp = comp;
					}
				}
			}
		}
		return (MileNixObject)nearestComp;
	}

	/**
	 * All changes share one EditGroup so they are undone as a single step. The queue is awaited
	 * before the group closes, and any failure is shown in a dialog.
	 */
	protected void forSelected(String editName, Operation<MileNixObject> op) {
		try (EditGroup editGroup = new EditGroup(editName)) {
			MonitoredWorkQueue queue = new MonitoredWorkQueue<Void>(context, editName);
			selectionModel.getSelectedObjects().forEach((jao) -> {
				queue.submit(() -> {
					op.accept(jao);
				});
			});
			queue.awaitCompletion();
		} catch (Exception ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
	}

	public void setRating(int rating) {
		forSelected(Msg.get("ui.ratingToolTip", rating), jao -> jao.ao.setRating(rating));
	}

	public void setFlag(Flag flag) {
		forSelected(Msg.get("edit.flag", flag), jao -> jao.ao.setFlag(flag));
	}

	public void toggleIncluded() {
		// The first selected object decides the new state for all of them, so at least one object
		// must be selected. When excluding, the synchronizer deletes before the flag changes.
		boolean include = !selectionModel.getSelectedObjects().get(0).isIncluded();
		AlbumSynchronizer sync = new AlbumSynchronizer(context.parent.engine);
		forSelected(Msg.get("edit.exclude"), jao -> {
			if (!include) {
				sync.delete(jao.ao);
			}
			jao.setIncluded(include);
		});
	}

	// Keyboard moves
	
	/**
	 * Go to another object from the currently focused object.
	 */
	protected void go(Direction dir, ActionEvent e) {
		MileNixObject focused = selectionModel.getFocusedObject();
		if (focused != null && getComponentCount() > 0) {
			MileNixObject jao = selectionModel.getNeighbourObject(focused, dir);
			if (jao != null) {
				// A synthetic press on the target reuses the click selection logic, including
				// modifiers, so Shift still extends the range.
				MouseEvent me = new MouseEvent(jao, 0, e.getWhen(), e.getModifiers(), 0,0, 1, false);
				scrollRectToVisible(jao.getBounds());
				getMouseOnComponentAdapter().mousePressed(me);
			}
		}
	}

	/**
	 * Go to another object using an index.
	 *
	 * @param i The index.
	 */
	private void go(int i, ActionEvent e) {
		// Indexes out of range are ignored, which covers End on an empty panel giving -1.
		if (i >= 0 && i < getComponentCount()) {
			MileNixObject jao = (MileNixObject) getComponent(i);
			if (jao != null) {
				MouseEvent me = new MouseEvent(jao, 0, e.getWhen(), e.getModifiers(), 0, 0, 1, false);
				scrollRectToVisible(jao.getBounds());
				getMouseOnComponentAdapter().mousePressed(me);
			}
		}
	}

	/**
	 * Configure the keys on the scrollpane.
	 */
	public void configureKeys(JScrollPane explorerScrollPane) {
		// Some default keys
		InputMap im = explorerScrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Shift+arrows move between objects instead of scrolling the pane.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "unitScrollUp");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "unitScrollDown");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "unitScrollLeft");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "unitScrollRight");
		// Home, end and paging
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "end");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageUp");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pageDown");
		ActionMap am = explorerScrollPane.getActionMap();
		am.put("unitScrollUp", new LambdaAction(ae -> go(Direction.NORTH, (ActionEvent)ae)));
		am.put("unitScrollDown", new LambdaAction(ae -> go(Direction.SOUTH, (ActionEvent)ae)));
		am.put("unitScrollLeft", new LambdaAction(ae -> go(Direction.PREVIOUS, (ActionEvent)ae)));
		am.put("unitScrollRight", new LambdaAction(ae -> go(Direction.NEXT, (ActionEvent)ae)));
		am.put("home", new LambdaAction(ae -> go(0, (ActionEvent)ae)));
		am.put("end", new LambdaAction(ae -> go(getComponentCount() - 1, (ActionEvent)ae)));
		am.put("pageUp", new LambdaAction(ae -> go(Direction.PAGE_UP, (ActionEvent)ae)));
		am.put("pageDown", new LambdaAction(ae -> go(Direction.PAGE_DOWN, (ActionEvent)ae)));
		// Add ratings
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.SHIFT_DOWN_MASK), "unrated");
		// Shift+0 to Shift+5 set ratings, and Shift+6 to Shift+9 set flags below.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK), "1rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK), "2rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), "3rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.SHIFT_DOWN_MASK), "4rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.SHIFT_DOWN_MASK), "5rated");
		// Add flags
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.SHIFT_DOWN_MASK), "select");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.SHIFT_DOWN_MASK), "second");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.SHIFT_DOWN_MASK), "approved");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.SHIFT_DOWN_MASK), "review");
		am.put("unrated", new LambdaAction(() -> setRating(0)));
		am.put("1rated", new LambdaAction(() -> setRating(1)));
		am.put("2rated", new LambdaAction(() -> setRating(2)));
		am.put("3rated", new LambdaAction(() -> setRating(3)));
		am.put("4rated", new LambdaAction(() -> setRating(4)));
		am.put("5rated", new LambdaAction(() -> setRating(5)));
		am.put("select", new LambdaAction(() -> setFlag(Flag.Select)));
		am.put("second", new LambdaAction(() -> setFlag(Flag.Second)));
		am.put("approved", new LambdaAction(() -> setFlag(Flag.Approved)));
		am.put("review", new LambdaAction(() -> setFlag(Flag.Review)));
	}

	/**
	 * Invalidates a Container and all its child components.
	 *
	 * @param container The container.
	 */
	private static void invalidateTree(Container container) {
		// The tree lock is held during the walk. Containers are recursed into, and only components
		// that are still valid get invalidated.
		synchronized (container.getTreeLock()) {
		    Component[] children = container.getComponents();
		    for (Component child : children) {
		        if (child instanceof Container) {
		            invalidateTree((Container)child);
		        } else {
					if (child.isValid()) {
						child.invalidate();
					}
		        }
		    }
			if (container.isValid()) {
				container.invalidate();
			}
		}
	}

	/**
	 * Get the mouse adapter.
	 *
	 * @return The mouse adapter.
	 */
	protected abstract MouseAdapter getMouseOnComponentAdapter();

	/**
	 * Get the thumbnails that are displayed.
	 *
	 * @return The list of visible thumbnails.
	 */
	public List<MileNixObject> getVisibleObjects() {
		// A thumbnail counts as displayed when its visible rectangle is non-empty.
		return objects().filter(jao -> !jao.getVisibleRect().isEmpty()).collect(Collectors.toList());
	}

	/**
	 * Handle a mouse click.
	 *
	 * @param e The mouse event.
	 */
	protected void handleSelection(MouseEvent e) {
		MileNixObject jao = (MileNixObject)e.getComponent();
		// The prior state is recorded before any change and is read by the release handler and the
		// focus rule below.
		selectionModel.wasAlreadySelected = jao.isSelected();
		if (e.isShiftDown()) {
			int clickedIndex = selectionModel.indexOf(jao);
			// Shift-click selects from the anchor. The anchor is not moved on Shift, so repeated
			// Shift-clicks all extend from the same object.
			selectionModel.selectRange(selectionModel.lastClickedIndex, clickedIndex);
		} else {
			// Plain press or right press selects a single object only if it was not already
			// selected, so pressing inside a multi-selection keeps it until release.
			if (!MileNixExplorer.isPortableControlDown(e) || SwingUtilities.isRightMouseButton(e)) {
				if (!jao.isSelected()) {
					selectionModel.selectSingle(jao);
				}
			}
		}
		// Focus moves only to an object that has just become selected.
		if (!selectionModel.wasAlreadySelected && jao.isSelected()) {
			selectionModel.setFocusedObject(jao);
		}
		if (!e.isShiftDown()) {
			selectionModel.lastClickedIndex = selectionModel.indexOf(jao);
		}
	}

	/**
	 * Handle a mouse released.
	 *
	 * @param e The mouse event.
	 */
	protected void handleSelectionMouseReleased(MouseEvent e) {
		// Release completes the click. Control toggles the object, and a plain left release
		// collapses the selection to that object.
		if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
			MileNixObject jao = (MileNixObject) e.getComponent();
			if (SwingUtilities.isLeftMouseButton(e)) {
				if (MileNixExplorer.isPortableControlDown(e)) {
					jao.setSelected(!jao.isSelected());
				} else if (!e.isShiftDown()) {
					selectionModel.selectSingle(jao);
				}
			}
		}
	}

}
