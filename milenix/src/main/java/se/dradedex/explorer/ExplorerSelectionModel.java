package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import se.dradedex.explorer.event.SelectionListener;
import se.dradedex.milenix.AlbumObject;

/**
 * This class represents the model of the selection state of a
 * <code>MileNixObjectsPanel</code>, such as the <code>JExplorerPanel</code>.
 */
public class ExplorerSelectionModel {
  /** The directions to a neighbour object. */
  public enum Direction {
    NORTH, SOUTH, NEXT, PREVIOUS, PAGE_UP, PAGE_DOWN
  }

  /** The explorer whose selection state this object represents */
  private MileNixObjectsPanel explorer;

  public int lastClickedIndex = 0;
  public boolean wasAlreadySelected = false;
  
  /**
   * The album object that currently has the focus. Focus belongs to a
   * single album object even if many can be selected. 
   */
  private MileNixObject focusedObject;
  /** Amount of selected objects */
  private int selectionCount = 0;

  /**
   * Objects listening for selection changes.
   */
  private transient Vector selectionListeners;

  /**
   * Constructs a selection model for the specified explorer.
   */
  public ExplorerSelectionModel(MileNixObjectsPanel explorer) {
    this.explorer = explorer;
  }

  /**
   * Returns the index of the specified component within the explorer.<br>
   * 
   * @param comp The component to find the index of.
   * @return Index of the specified component within the explorer.
   *   If the component is not a component in the explorer then 
   *   <code>-1</code> is returned.
   */
  public int indexOf(Component comp) {
    // Matches by identity and scans all components in order, taking linear time.
    Component[] comps = explorer.getComponents();
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] == comp) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Deselects all <code>AlbumObjects</code> within the explorer.
   */
  void deselectAll() {
    // Listeners are detached during the bulk change, so any event raised per object finds none. A
    // single event is fired once the count has been set.
    Vector tmpListeners = selectionListeners;
    selectionListeners = null;
    Component[] comps = explorer.getComponents();
    // Every component of the explorer must be a MileNixObject, or this cast fails.
    for (int i = 0; i < comps.length; i++) {
      ((MileNixObject) comps[i]).setSelected(false);
    }
    selectionListeners = tmpListeners;
    // The count is set directly, replacing whatever per-object updates did to it.
    selectionCount = 0;
    fireSelectionChange();
  }

  /**
   * @return number of selected objects
   */
  public int getSelectionCount() {
    return selectionCount;
  }
  
  /**
   * Selects all visible <code>AlbumObjects</code> within the explorer.
   */
  void selectAll() {
    Vector tmpListeners = selectionListeners;
    selectionListeners = null;
    Component[] comps = explorer.getComponents();
    int selCount = 0;
    for (int i = 0; i < comps.length; i++) {
      MileNixObject jao = (MileNixObject) comps[i];
      // Hidden objects are neither selected nor counted.
      if (jao.isVisible()) {
        jao.setSelected(true);
        selCount++;
      }
    }
    selectionListeners = tmpListeners;
    selectionCount = selCount;
    fireSelectionChange();
  }

  /**
   * Inverts current selection for all visible <code>AlbumObjects</code>.
   */
  void invertSelection() {
    Vector tmpListeners = selectionListeners;
    selectionListeners = null;
    Component[] comps = explorer.getComponents();
    for (int i = 0; i < comps.length; i++) {
      MileNixObject jao = (MileNixObject) comps[i];
      if (jao.isVisible()) {
        jao.setSelected(!jao.isSelected());
      }
    }
    selectionListeners = tmpListeners;
    fireSelectionChange();
  }

  /**
   * Performs a range selection that includes the specified positions.
   * All visible album objects between the positions are selected.
   * @param startIndex the index of one end of the range.
   * @param endIndex the index of the other end of the range.
   */
  public void selectRange(int startIndex, int endIndex) {
    Vector tmpListeners = selectionListeners;
    selectionListeners = null;
    Component[] comps = explorer.getComponents();

    // Swapping lets the two ends come in either order. Both ends are inclusive.
    if (startIndex > endIndex) {
      int tmp = startIndex;
      startIndex = endIndex;
      endIndex = tmp;
    }
    int selCount = 0;
    // Both indices must lie within the component array. The count becomes the number of
    // selected objects in the whole explorer.
    for (int i = startIndex; i <= endIndex; i++) {
      MileNixObject jao = (MileNixObject) comps[i];
      if (jao.isVisible()) {
        jao.setSelected(true);
      }
    }
    for (int i = 0; i < comps.length; i++) {
      if (((MileNixObject) comps[i]).isSelected()) {
        selCount++;
      }
    }
    selectionCount = selCount;
    selectionListeners = tmpListeners;
    fireSelectionChange();
  }

  /**
   * Selects only the specified object.
   * @param jao the object to select.
   */
  public void selectSingle(MileNixObject jao) {
    deselectAll();
    jao.setSelected(true);
  }

  /**
   * Selects the objects showing the specified album objects and deselects all others.
   * @param albumObjects the album objects to select.
   */
  public void selectMatching(List<AlbumObject> albumObjects) {
    Vector tmpListeners = selectionListeners;
    selectionListeners = null;
    Component[] comps = explorer.getComponents();
    int selCount = 0;
    for (int i = 0; i < comps.length; i++) {
      MileNixObject jao = (MileNixObject) comps[i];
      boolean sel = albumObjects.contains(jao.ao);
      jao.setSelected(sel);
      if (sel) {
        selCount++;
      }
    }
    selectionListeners = tmpListeners;
    selectionCount = selCount;
    fireSelectionChange();
  }

  /**
   * Keeps a running count, adding or subtracting one per call. Every call must reflect a real
   * state change, or the count drifts.
   */
  void objectSelected(MileNixObject jao, boolean selected) {
    if (selected) {
      selectionCount++;
    } else {
      selectionCount--;
    }
    fireSelectionChange();
  }

  /**
   * Returns a list of the selected visible
   * album objects.
   * @return a list of the selected album objects.
   */
  public LinkedList<MileNixObject> getSelectedObjects() {
    LinkedList list = new LinkedList();
    Component[] comps = explorer.getComponents();
    for (int i = 0; i < comps.length; i++) {
      MileNixObject jao = (MileNixObject) comps[i];
      // Selected objects that are hidden are left out of the list.
      if (jao.isSelected() && jao.isVisible()) {
        list.add(jao);
      }
    }
    return list;
  }

  /**
   * Returns selected album object if only one is selected and
   * null otherwise.
   * @return selected album object if only one is selected and
   * null otherwise.
   */
  public MileNixObject getSingleSelected() {
    // Returns null as soon as a second selected object is found. Unlike getSelectedObjects, this
    // also counts hidden objects.
    MileNixObject selected = null;
    Component[] comps = explorer.getComponents();
    for (int i = 0; i < comps.length; i++) {
      MileNixObject jao = (MileNixObject) comps[i];
      if (jao.isSelected()) {
        if (selected == null) {
          selected = jao;
        } else {
          return null;
        }
      }
    }
    return selected;
  }

  /**
   * @return the album object that has focus
   */
  public MileNixObject getFocusedObject() {
    return focusedObject;
  }

  /**
   * Sets the album object that has focus. The method also gives the
   * specified object keyboard focus.
   * @param jao the album object that has focus.
   */
  public void setFocusedObject(MileNixObject jao) {
    focusedObject = jao;
    if (!jao.isFocusOwner()) {
      jao.requestFocusInWindow();
    }
  }
  
/**
   * Returns the neighbour object in the specified direction. The previous
   * and next objects are the ones to the left and right, a page is the
   * height of the visible part of the explorer.
   */
  public MileNixObject getNeighbourObject(MileNixObject jao, Direction direction) {
    // Starts from the object's centre and steps one cell plus the layout gap in the given
    // direction. For example, a 100x120 object at (0,0) with a vertical gap of 10 gives centre
    // (50,60), and NORTH yields (50,-70).
    Point p = jao.getLocation();
    Dimension dim = jao.getSize();
    p.x += dim.width / 2;
    p.y += dim.height / 2;
    switch (direction) {
      case NORTH:
        p.y -= (dim.height + explorer.explorerThumbsLayout.getVgap());
        break;
      case SOUTH:
        p.y += dim.height + explorer.explorerThumbsLayout.getVgap();
        break;
      case PREVIOUS:
        p.x -= dim.width + explorer.explorerThumbsLayout.getHgap();
        break;
      case NEXT:
        p.x += dim.width + explorer.explorerThumbsLayout.getHgap();
        break;
      case PAGE_UP:
        p.y -= explorer.getVisibleRect().height;
        break;
      case PAGE_DOWN:
        p.y += explorer.getVisibleRect().height;
        break;
    }
    return explorer.getNearestObject(p);
  }


  /**
   * Unregisters a listener that listens for changes in the model's
   * selection state.
   */
  public synchronized void removeSelectionListener(SelectionListener l) {
    if (selectionListeners != null && selectionListeners.contains(l)) {
      // Copy-on-write: the list is replaced rather than changed in place, so a loop in
      // fireSelectionChange keeps a stable snapshot.
      Vector v = (Vector) selectionListeners.clone();
      v.removeElement(l);
      selectionListeners = v;
    }
  }

  /**
   * Registers a listener that listens for changes in the model's
   * selection state.
   */
  public synchronized void addSelectionListener(SelectionListener l) {
    // Adding a listener that is already registered leaves the list unchanged.
    Vector v = selectionListeners == null ? 
      new Vector(2) : (Vector) selectionListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      selectionListeners = v;
    }
  }

  /**
   * Sends a selection change event to all registered selection listeners.
   */
  protected void fireSelectionChange() {
    if (selectionListeners != null) {
      // Reads the field once, so concurrent adds or removes do not affect this pass.
      Vector listeners = selectionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((SelectionListener) listeners.elementAt(i)).selectionChange(this);
      }
    }
  }

  
}
