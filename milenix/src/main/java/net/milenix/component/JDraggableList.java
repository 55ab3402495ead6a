/*
 * Provides a Swing list whose items can be dragged and reordered, optionally paired with a
 * companion list that holds the items not currently chosen. The primary list keeps its chosen
 * items in order. setContent rebuilds that order from string keys by pooling the items of both
 * lists, matching each key and moving the leftovers to the companion, while getContent reads the
 * keys back. setSecondaryList decides which side is primary, and only the primary reacts to
 * setContent and to Delete or Backspace. Both lists share row count, font reduction and viewport
 * size so they line up side by side.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.ListUI;

import se.dradedex.util.Item;
import se.dradedex.util.NameValue;
import se.dradedex.util.PersistentList;

public class JDraggableList<E> extends JList<E> implements PersistentList {
    /**
     * Has no members; it serves only as the representation class of listItemsFlavor.
     */
    private static class ListItems {
    }

    public static final DataFlavor listItemsFlavor = new DataFlavor(ListItems.class,
            "List items");

    boolean useBorders;

    /**
     * Companion list; setSecondaryList sets the link on both sides.
     */
    private JDraggableList otherList;

    /**
     * True for a list with no companion or for the primary side of a pair; setContent and the
     * delete keys do nothing when false.
     */
    private boolean primary = true;
    private boolean small;

    private ListUI myUI;

    @SuppressWarnings("unchecked")
    public JDraggableList(DefaultListModel<E> dataModel) {
        super(dataModel);
        init();
    }

    @SuppressWarnings("unchecked")
    public JDraggableList(E[] listData) {
        // Every method here casts the model to DefaultListModel, so the array is copied into one
        // instead of being passed to JList.
        super(new DefaultListModel<E>());
        DefaultListModel model = (DefaultListModel) getModel();
        for (Object element : listData) {
            model.addElement(element);
        }
        init();
    }

    public boolean contains(E item) {
        return ((DefaultListModel) getModel()).contains(item);
    }

    public JDraggableList(E[] listData, String[] primaryItemKeys) {
        this(listData, primaryItemKeys, false);
    }

    /**
     * Keys must be enum constants (see setContent(E...)); a fresh companion list receives every
     * element not named by a key. Any failure is printed to stderr and rethrown.
     */
    public JDraggableList(E[] listData, E... primaryItemKeys) {
        this(listData);
        try {
        createSecondaryList();
        setContent(primaryItemKeys);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw ex;
        }
    }

    public JDraggableList(E[] listData, boolean allowDuplicates) {
        this(listData, new String[0], allowDuplicates);
    }

    /**
     * With allowDuplicates the companion is a JStaticList built from the same array, so it keeps
     * every element and setContent can pick one element for several keys; otherwise a fresh
     * companion receives the leftovers.
     */
    public JDraggableList(E[] listData, String[] primaryItemKeys, boolean allowDuplicates) {
        this(listData);
        try {
            if (allowDuplicates) {
                JStaticList secList = new JStaticList<>(listData);
                setSecondaryList(secList);
            } else {
                createSecondaryList();
            }
            setContent(Arrays.asList(primaryItemKeys));
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw ex;
        }
    }

    @Override
    public void setModel(ListModel<E> model) {
        // Recomputes the visible row count whenever the model is replaced, so the height follows
        // the new size.
        super.setModel(model);
        calcVisibleRowCount();
    }

    /**
     * Sizes the list to the combined item count of both lists, capped at 8 rows, so the pair keeps
     * one height as items move between them: 5 here and 6 in the companion give 11, which is cut
     * to 8.
     */
    private void calcVisibleRowCount() {
        if (getLayoutOrientation() == HORIZONTAL_WRAP) {
            // We only want one row when rendering horizontal layout
            return;
        }
        int rows = getModel().getSize();
        if (otherList != null)
            rows += otherList.getModel().getSize();
        if (rows > 8)
            rows = 8;
        setVisibleRowCount(rows);
    }

    /**
     * Only one companion is allowed; a second call throws IllegalStateException.
     */
    private JDraggableList createSecondaryList() {
        if (otherList != null)
            throw new IllegalStateException("This list already has a companion list");
        JDraggableList<E> secondary = new JDraggableList<>();
        setSecondaryList(secondary);
        return secondary;
    }

    /**
     * Creates an empty companion on first access, so this does not return null.
     */
    public JDraggableList getSecondaryList() {
        if (otherList == null)
            createSecondaryList();
        return otherList;
    }

    /**
     * Makes this list primary and the given one secondary, linking both ways, then resizes both
     * since each row count includes the other list; secondaryList must not be null.
     */
    public void setSecondaryList(JDraggableList secondaryList) {
        primary = true;
        otherList = secondaryList;
        secondaryList.otherList = this;
        secondaryList.primary = false;
        calcVisibleRowCount();
        secondaryList.calcVisibleRowCount();
    }

    @SuppressWarnings("unchecked")
    public JDraggableList() {
        // Empty list; createSecondaryList uses it as the companion.
        this((E[]) new Object[0]);
    }

    /**
     * Appends item when include is true and it is absent, and removes it when include is false; an
     * item already present stays where it is. Only this list's model changes, not the companion's.
     */
    public void includeItem(Object item, boolean include) {
        DefaultListModel model = (DefaultListModel) getModel();
        if (!model.contains(item) && include) {
            // Include item
            model.addElement(item);
        } else if (!include) {
            // Exclude item
            model.removeElement(item);
        }
    }

    @Override
    public List<String> getContent() {
        // Returns one key per item in display order: the value of an Item or NameValue, a
        // Component's name, an enum constant's name, otherwise toString. Unnamed components give
        // null and are skipped after a warning on stderr, so the result can be shorter than the
        // list.
        DefaultListModel model = (DefaultListModel) getModel();
        List<String> content = new ArrayList<String>();
        for (int i = 0; i < model.size(); i++) {
            Object item = model.getElementAt(i);
            String val;
            // Inspect value
            if (item instanceof Item)
                val = ((Item)item).value.toString();
            else if (item instanceof NameValue)
                val = ((NameValue) item).value.toString();
            else if (item instanceof Component) {
                val = ((Component) item).getName();
                if (val == null)
                    System.err.println("Using unnamed component in JDraggableList");
            } else if (item instanceof Enum) {
                val = ((Enum) item).name();
            } else
                val = item.toString();
            if (val != null)
                content.add(val);
        }
        return content;
    }

    /**
     * Converts enum constants to their names and applies them as keys; any non-enum element throws
     * IllegalArgumentException before the list is touched.
     */
    public void setContent(E... data) {
        List<String> keys = new ArrayList<String>();
        for (E key : data) {
            if (!(key instanceof Enum))
                throw new IllegalArgumentException("Only Enums allowed for primaryItemKeys");
            keys.add(((Enum)key).name());
        }
        setContent(keys);
    }

    /**
     * Does nothing on a secondary list. Example with a regular companion: primary [A, B],
     * companion [C, D] and keys [C, A] give primary [C, A] and companion [B, D]; a key that
     * matches nothing is skipped.
     */
    public void setContent(List<String> data) {
        if (!primary)
            return;
        DefaultListModel model = (DefaultListModel) getModel();
        Object[] items = model.toArray();
        if (otherList != null) {
            // We have the items from the otherList as well
            Object[] otherItems = ((DefaultListModel)otherList.getModel()).toArray();
            Object[] allItems = new Object[items.length + otherItems.length];
            System.arraycopy(items, 0, allItems, 0, items.length);
            System.arraycopy(otherItems, 0, allItems, items.length, otherItems.length);
            items = allItems;
        }
        // The elements were copied into items above, so clearing here loses nothing the loop below
        // needs.
        model.clear();
        List newItems = new ArrayList<>();
        for (String key : data) {
            // Takes the first unused item whose key equals this key, checking Component names
            // before Item and NameValue values, so a key matches at most one item per pass.
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    // Inspect value
                    String test;
                    if (items[i] instanceof Component)
                        test = ((Component)items[i]).getName();
                    else if (items[i] instanceof Item)
                        test = ((Item)items[i]).value.toString();
                    else if (items[i] instanceof NameValue)
                        test = ((NameValue) items[i]).value.toString();
                    else if (items[i] instanceof Enum) {
                        test = ((Enum)items[i]).name();
                    } else
                        test = items[i].toString();
                    if (key.equals(test)) {
                        newItems.add(items[i]);
                        // With a JStaticList companion items are not consumed, so keys [A, A] give
                        // [A, A]; otherwise the second A finds nothing.
                        if (!(otherList instanceof JStaticList))
                            items[i] = null; // Mark as used
                        break;
                    }
                }
            }
        }
        model.addAll(newItems);
        // A JStaticList companion keeps its full contents, and this list keeps only the matched
        // items.
        if (otherList instanceof JStaticList)
            return;
        // Add all unused values to backing list
        DefaultListModel targetModel = model;
        // Without a companion the unmatched items are appended after the matched ones in this
        // list, in their previous relative order.
        if (otherList != null) {
            // Add the items to the otherList
            targetModel = (DefaultListModel)otherList.getModel();
            targetModel.clear();
        }
        try {
            // Fall back to adding one by one if addAll is unavailable
            targetModel.addAll(Arrays.asList(items).stream().filter(item -> item != null).collect(Collectors.toList()));
        } catch (NoSuchMethodError e) {
            for (Object item : items)
                if (item != null)
                    targetModel.addElement(item);
        }
    }

    /**
     * Lays items out in wrapping rows one line high; calcVisibleRowCount then leaves the row count
     * alone. Clearing the prototype cell value stops every cell from taking one fixed size.
     */
    public JDraggableList horizontal() {
        this.setLayoutOrientation(HORIZONTAL_WRAP);
        this.setPrototypeCellValue(null);
        this.setVisibleRowCount(1);
        return this;
    }

    /**
     * Shrinks the font by 3 points but not below 9 (12 gives 9, 16 gives 13) and gives the
     * companion the same font so both lists match.
     */
    public JDraggableList small() {
        Font f = getFont();
        float newSize = Math.max(f.getSize2D() - 3f, 9f);
        small = true;
        this.setFont(f.deriveFont(newSize));
        if (otherList != null) {
            otherList.small = true;
            otherList.setFont(getFont());
        }
        return this;
    }

    public boolean isSmall() {
        return small;
    }

    public boolean isUseBorders() {
        return useBorders;
    }

    public JDraggableList setUseBorders(boolean useBorders) {
        this.useBorders = useBorders;
        return this;
    }

    /**
     * Returns JList's own size and bypasses the override below; calling the override on the
     * companion would make the two lists call each other without end.
     */
    private Dimension getOriginalPreferredScrollableViewportSize() {
        return super.getPreferredScrollableViewportSize();
    }

    /**
     * An empty list takes the companion's size, and a filled one ignores an empty companion;
     * otherwise both use the larger width and height, so 120x80 and 150x60 give 150x80.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // We want to have the same size as our companion list
        if (otherList != null) {
            if (getModel().getSize() == 0)
                return otherList.getOriginalPreferredScrollableViewportSize();
            else if (otherList.getModel().getSize() == 0)
                return getOriginalPreferredScrollableViewportSize();
        }
        Dimension dim = super.getPreferredScrollableViewportSize();
        // Get the other list's preferred size
        if (otherList != null) {
            Dimension otherDim = otherList.getOriginalPreferredScrollableViewportSize();
            // Get the largest of our size and the other list's size
            return new Dimension(Math.max(dim.width, otherDim.width), Math.max(dim.height, otherDim.height));
        }
        return dim;
    }

    /**
     * Sets up multi-selection, insert-style drag and drop through DraggableListDropHandler, and
     * the custom renderer; the MyDragListener instance is not kept in a field.
     */
    private void init() {
        calcVisibleRowCount();

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        setDragEnabled(true);
        setDropMode(DropMode.INSERT);

        setTransferHandler(new DraggableListDropHandler(this));

        new MyDragListener<>(this);

        setCellRenderer(new DraggableListCellRenderer());

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // On the primary list of a pair, Delete or Backspace moves the selected items back
                // to the companion; with a JStaticList companion they are only removed, since it
                // already holds every item. On a secondary list, or one without a companion, the
                // keys do nothing.
                if ((e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
                    if (primary && otherList != null) {
                        DefaultListModel otherModel = (DefaultListModel) otherList.getModel();
                        DefaultListModel model = (DefaultListModel) JDraggableList.this.getModel();
                        for (E item : getSelectedValuesList()) {
                            model.removeElement(item);
                            if (!(otherList instanceof JStaticList))
                                otherModel.addElement(item);
                        }
                    }
                }
            }
        });
    }

}
