package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.FileAddBehaviorInfo;
import se.dradedex.milenix.FileCopier;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.JNewProjectDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PluginManager;
import se.dradedex.milenix.SkinManager;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.Platform;

/**
 * This class is the main panel in the explorer window.
 * It shows all (relevant) objects in the current folder.
 * The view is laid out by a custom layout manager, to take care of view and move of thumbnails
 * A MouseListener is applied to request keyboard focus when the panel is clicked
 * DragGestureListener will catch starts of drag actions, and DropTargetListener accepts dropping of objects onto the folder (images, folders and file lists)
 */
public class JExplorerPanel extends MileNixObjectsPanel implements DragSourceListener, DragGestureListener, DropTargetListener {

    /**
     * Name of this component, used for CardLayout in parent
     */
    public static final String NAME = "explorerPanel";
    /** Size (height and width) for large album objects */
    final static int LARGE_OBJECT_SIZE = 160;
    /** Height of album object labels */
    final static int LABEL_HEIGHT = 20;
    /** The rubberband shown when doing band selection */
    Rectangle rubberband;

    /**
     * Text to show when the panel is empty, null if no text should be shown
     */
    private String backgroundText;

    /**
     * Location of the caret, showing where an object will be dropped
     */
    private Point caretLocation;
    /**
     * The 'nearest' Component when a drag and drop is going on.
     * May be {@code null} if there are no components in this panel.
     */
    MileNixObject closestComp;
    /** The folder thumbnail being drag and dropped over */
    MileNixObject dropFolder;
    /** Set to {@code true} if a dragged object should be dropped 'before' {@code closestComp}, {@code false} if 'after' {@code closestComp} */
    boolean insertBefore;
    /** Objects currently being dragged */
    private LinkedList<MileNixObject> draggedObjects;

    /**
     * List of listeners that tracks structural changes of this panel
     */
    private transient Vector structureListeners;

    Dimension objectSize;

    private int sourceActions;

    /**
     * Creates a new instance of JExplorerPanel
     */
    public JExplorerPanel(MileNixExplorer context) {
        super(context);

        setFocusable(true);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                requestFocusInWindow();
            }
        });
        setBackground(SystemColor.text);
        setBorder(new EmptyBorder(5, 15, 5, 15));

        if (context.parent.preferencesWindow.largeThumbnails.isSelected()) {
            setIconBounds(new Dimension(LARGE_OBJECT_SIZE,  LARGE_OBJECT_SIZE));
        } else {
            setIconBounds(new Dimension(SMALL_OBJECT_SIZE,  SMALL_OBJECT_SIZE));
        }
        explorerThumbsLayout.setHgap(32);
        explorerThumbsLayout.setVgap(26);
        setLayout(explorerThumbsLayout);
        setDropTarget(new DropTarget(this, this));
    }

    /**
     * Sets Bounds of icon.  Does not include height added of label.
     *
     * @param bounds
     */
    public void setIconBounds(Dimension bounds) {
        iconBounds = bounds;
        objectSize = new Dimension(iconBounds.width, iconBounds.height + LABEL_HEIGHT);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension p = super.getPreferredSize();
        // The width always matches the parent so the flow layout wraps rows to the visible width;
        // requires a parent, or getParent() throws.
        int preferredWidth = getParent().getWidth();
        return new Dimension(preferredWidth, p.height);
    }

    private boolean isProjectLoaded() {
        // A root folder with an empty name counts as no project loaded.
        return context.rootFolder != null && context.rootFolder.getName().length() > 0;
    }

    public String getBackgroundText() {
        return backgroundText;
    }

    public void setBackgroundText(String backgroundText) {
        this.backgroundText = backgroundText;
        repaint();
    }

    /**
     * Paints the Rubberband, Caret and drop target folder highlight on top of the components
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (rubberband != null) {
            paintRubberband(g);
        }
        if (caretLocation != null) {
            paintCaret(g);
        }
        if (dropFolder != null) {
            paintDropTargetFolder(g);
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        if (backgroundText != null) {
            g.setColor(Color.darkGray);

            Font originalFont = g.getFont();
            g.setFont(originalFont.deriveFont(20f));
            FontMetrics fm = g.getFontMetrics();
            String s = backgroundText;
            Rectangle2D rect = fm.getStringBounds(s, g);
            LineMetrics lm = fm.getLineMetrics(s, g);
            // Centres the text: x is half the spare width, y adds the ascent because drawString
            // positions the baseline.
            g.drawString(s, (int) (getWidth() - rect.getWidth()) / 2, (int) (lm.getAscent() + (getHeight() - rect.getHeight()) / 2));
            g.setFont(originalFont);
        }
    }

    /**
     * Fills the rubberband area and outlines it with the highlight color.
     */
    private void paintRubberband(Graphics g) {
        g.setColor(MileNixColor.rubberBand);
        g.fillRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
        g.setColor(SystemColor.textHighlight);
        g.drawRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
    }

    private void paintCaret(Graphics g) {
        g.setColor(Color.black);
        Point cl = caretLocation;
        int h = objectSize.height + 4;
        g.fillRect(cl.x, cl.y, 2, h);
        g.drawLine(cl.x - 2, cl.y, cl.x + 3, cl.y);
        g.drawLine(cl.x - 1, cl.y + 1, cl.x + 2, cl.y + 1);
        g.drawLine(cl.x - 2, cl.y + h, cl.x + 3, cl.y + h);
        g.drawLine(cl.x - 1, cl.y + h - 1, cl.x + 2, cl.y + h - 1);
    }

    private void paintDropTargetFolder(Graphics g) {
        Rectangle r = dropFolder.getBounds();
        g.setColor(MileNixColor.rubberBand);
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    /**
     * Gets the visible component that exists immediately before another component in the panel.
     */
    MileNixObject getPreviousComponent(MileNixObject rel) {
        Component[] comps = getComponents();
        // Scans from the end; when rel is first or only hidden objects precede it, the inner loop
        // falls through and null is returned.
        for (int i = comps.length - 1; i >= 0; i--) {
            if (comps[i] == rel) {
                while (i >= 1) {
                    i--;
                    if (comps[i].isVisible()) {
                        return (MileNixObject) comps[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the visible component that exists immediately after another component in the panel.
     */
    MileNixObject getNextComponent(MileNixObject rel) {
        Component[] comps = getComponents();
        // rel in the last slot is never matched, so null is returned for it, as it has no next
        // object.
        for (int i = 0; i < comps.length - 1; i++) {
            if (comps[i] == rel) {
                while (i < comps.length - 1) {
                    i++;
                    if (comps[i].isVisible()) {
                        return (MileNixObject) comps[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the nearest visible component in this panel to the specified location.  If {@code p} is
     * contained within the bounds of any component, that component is returned.  Otherwise this method
     * will return the component whose bounds, extended to include the point, have the smallest area.
     * 
     * @param p The point contained within this panel
     *
     * @return The nearest component or {@code null} if no suitable component was found.  
     *          The result is {@code null} only when this panel doesn't contain any visible components.
     */
    Component getNearestComponent(Point p) {
        Component nearestComp = null;
        Rectangle smallest = null;
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i].isVisible()) {
                Rectangle bounds = comps[i].getBounds();
                if (bounds.contains(p)) {
                    return comps[i];
                } else {
                    bounds.add(p);
                    // Compares areas of each visible bounds grown to include p; for a 100x100
                    // object 50 pixels to the left of p the area is 150x100 = 15000, so closer
                    // objects give smaller areas.
                    if (smallest == null || bounds.width * bounds.height < smallest.width * smallest.height) {
                        smallest = bounds;
                        nearestComp = comps[i];
                    }
                }
            }
        }
        return nearestComp;
    }

    /** Translates the argument into a string of drag and drop actions */
    private static String dndActionsToString(int sa) {
        return ((sa & DnDConstants.ACTION_COPY) != 0 ? "ACTION_COPY " : "") +
                ((sa & DnDConstants.ACTION_MOVE) != 0 ? "ACTION_MOVE " : "") +
                ((sa & DnDConstants.ACTION_LINK) != 0 ? "ACTION_LINK " : "");
    }

    private static int getSourceActions(DropTargetEvent dtde) {
        if (dtde instanceof DropTargetDragEvent) {
            return ((DropTargetDragEvent) dtde).getSourceActions();
        } else {
            return ((DropTargetDropEvent) dtde).getSourceActions();
        }
    }

    private static int getDropAction(DropTargetEvent dtde) {
        if (dtde instanceof DropTargetDragEvent) {
            return ((DropTargetDragEvent) dtde).getDropAction();
        } else {
            return ((DropTargetDropEvent) dtde).getDropAction();
        }
    }

    /** Determines if the action is the default action, like just dropping normally, without modifier keys */
    private boolean isDefaultAction(DropTargetEvent dtde) {
        int dropAction;
        if (dtde instanceof DropTargetDragEvent) {
            dropAction = ((DropTargetDragEvent) dtde).getDropAction();
        } else {
            dropAction = ((DropTargetDropEvent) dtde).getDropAction();
        }
        if (Platform.isLinux()) {
            // On Linux only COPY counts as the default action
            return (sourceActions & DnDConstants.ACTION_COPY & dropAction) > 0;
        } else {
            // Elsewhere MOVE is the default action, or COPY when the source doesn't offer MOVE
            return (sourceActions & DnDConstants.ACTION_MOVE & dropAction) > 0 || ((sourceActions & DnDConstants.ACTION_MOVE) == 0) && (sourceActions & DnDConstants.ACTION_COPY & dropAction) > 0;
        }
    }

    /**
     * Decides what drop action to use.  If modifier keys are pressed we use those
     */
    private int decideDropAction(DropTargetEvent dtde) {
        return decideDropAction(dtde, false);
    }

    /**
     * Decides what drop action to use.  If modifier keys are pressed we use those
     *
     * @param overrideSourceActions If this param is {@code true} the internal source actions will be ignored when deciding what 
     *              action to use.  Setting this param to {@code true} will make this method entirely focus on
     *              the built in add file behavior, unless modifier keys are pressed
     */
    private int decideDropAction(DropTargetEvent dtde, boolean overrideSourceActions) {
        boolean isMileNixObject;
        int dropAction;
        int sa;
        if (dtde instanceof DropTargetDragEvent) {
            isMileNixObject = ((DropTargetDragEvent) dtde).isDataFlavorSupported(MileNixObject.mileNixObjectFlavor);
            dropAction = ((DropTargetDragEvent) dtde).getDropAction();
            sa = ((DropTargetDragEvent) dtde).getSourceActions();
        } else {
            isMileNixObject = ((DropTargetDropEvent) dtde).isDataFlavorSupported(MileNixObject.mileNixObjectFlavor);
            dropAction = ((DropTargetDropEvent) dtde).getDropAction();
            sa = ((DropTargetDropEvent) dtde).getSourceActions();
        }
        if (Config.getConfig().isDebugMode()) {
            System.out.println("action " + dndActionsToString(dropAction));
            System.out.println("SourceActions " + dndActionsToString(sa));
        }
        if (isMileNixObject) {
            // Always move album objects within the explorer window
            return DnDConstants.ACTION_MOVE;
        }

        try {
            Config.FileAddBehavior defaultBehavior = Config.getConfig().getFileAddBehavior();

            if (isDefaultAction(dtde)) {
                return defaultBehavior.getAction();
            }

            if (defaultBehavior == Config.FileAddBehavior.COPY) {
                if (dropAction == DnDConstants.ACTION_COPY) {
                    // If the user holds down the modifier key for the default
                    // action, then do the alternative add action
                    return isProjectLoaded() ? defaultBehavior.getAltAction() : DnDConstants.ACTION_MOVE;
                } else {
                    return dropAction;
                }
            } else {
                if (dropAction == DnDConstants.ACTION_LINK) {
                    // If the user holds down the modifier key for the default
                    // action, then do the alternative add action
                    return isProjectLoaded() ? defaultBehavior.getAltAction() : DnDConstants.ACTION_MOVE;
                } else {
                    return dropAction;
                }
            }
        } finally {
            // The return inside this finally replaces any value or exception from the try block
            // whenever the event's drop action equals its source actions, so an exact match always
            // wins over the add-behavior rules above; callers passing true skip this override.
            if (!overrideSourceActions) {
                if (dropAction == sa) {
                    return dropAction;
                }
            }
        }
    }

    /**
    Called when the cursor with a drag operation enters this panel.
     */
    public void dragEnter(DropTargetDragEvent dtde) {
        if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
            dtde.acceptDrag(decideDropAction(dtde));
        } else {
            dtde.rejectDrag();
        }
    }

    public void dragOver(DropTargetDragEvent dtde) {
        // Cached here because isDefaultAction reads this field instead of the event; dragEnter
        // does not set it, so the first decision on enter uses the value left from the previous
        // drag.
        sourceActions = getSourceActions(dtde);
        dtde.acceptDrag(decideDropAction(dtde));

        // A 60x60 square centred on the pointer is scrolled into view, so the panel autoscrolls
        // when the drag nears a viewport edge.
        Rectangle r = new Rectangle(dtde.getLocation(), new Dimension(60, 60));
        r.translate(-30, -30);
        scrollRectToVisible(r);

        Point dragLocation = dtde.getLocation();
        int xpos = getInsets().left;
        int ypos = getInsets().top;

        MileNixObject jao = closestComp = (MileNixObject) getNearestComponent(dragLocation);
        if (jao != null) {
            // The caret sits 2 pixels above the object and, in paintCaret, extends the object
            // height plus 4, so it spans the object with 2 pixels to spare at each end.
            ypos = jao.getY() - 2;
            int center = jao.getX() + jao.getWidth() / 2;
            insertBefore = dragLocation.x < center;
            if (insertBefore) {
                // Placed in the middle of the horizontal gap between objects; with the 32 pixel
                // gap that is 16 pixels left of the object.
                xpos = jao.getX() - explorerThumbsLayout.hgap / 2;

            } else {
                xpos = jao.getX() + jao.getWidth() + explorerThumbsLayout.hgap / 2;
            }
        }
        caretLocation = new Point(xpos, ypos);

        dropFolder = null;
        if (jao != null) {
            if (jao.ao.isFolder()) {
                // A folder becomes the drop target only when the pointer is inside its bounds;
                // near but outside it the caret is shown instead and objects are inserted beside
                // it.
                if (jao.getBounds().contains(dragLocation)) {
                    dropFolder = jao;
                    caretLocation = null;
                }
            }
        }
        repaint();
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        dtde.acceptDrag(decideDropAction(dtde));
    }

    /**
    Called when the cursor with a drag operation leaves this panel.
     */
    public void dragExit(DropTargetEvent dte) {
        caretLocation = null;
        dropFolder = null;
        repaint();
    }

    // Remove from the collection all files whose name matches some album object and that the user chooses to skip
    private void stripSkippedFiles(List<File> files, AlbumObject target) throws OperationAbortedException {
        CopyDecision copyDecision = CopyDecision.UNDECIDED;

        for (Iterator<File> it = files.iterator(); it.hasNext();) {
            File f = it.next();
            if (target.containsName(f.getName())) {
                CopyDecision decision = copyDecision;
                if (copyDecision == CopyDecision.UNDECIDED) {
                    JCopyWarningDialog confirmDialog = new JCopyWarningDialog(context.parent, Msg.get("ui.addPhotos"), f);
                    // The dialog is shown modally, so buttonPressed is read only after the user
                    // has answered.
                    confirmDialog.setVisible(true);
                    if (confirmDialog.buttonPressed == confirmDialog.replaceButton) {
                        decision = CopyDecision.COPY;
                    } else if (confirmDialog.buttonPressed == confirmDialog.dontReplaceButton) {
                        decision = CopyDecision.SKIP;
                    } else {
                        // Closing the dialog without either button aborts the whole add.
                        throw new OperationAbortedException();
                    }

                    if (confirmDialog.applyToAll.isSelected()) {
                        // When "apply to all" is ticked, later name clashes reuse this answer
                        // without asking again.
                        copyDecision = decision;
                    }
                }
                if (decision == CopyDecision.SKIP) {
                    it.remove();
                }
            }
        }
    }

    private enum CopyDecision {

        UNDECIDED, COPY, SKIP
    };

    /**
    Called when the cursor with a drag operation enters a component and the dragged files are dropped.
     */
    public void drop(DropTargetDropEvent dtde) {
        if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
            // With objects present, a drop is only accepted over a caret position or a folder
            // highlight set by dragOver; an empty panel accepts drops anywhere and findInsertIndex
            // appends.
            if (getComponentCount() > 0 && caretLocation == null && dropFolder == null) {
                dtde.rejectDrop();
                return;
            }

            caretLocation = null;

            try {
                dtde.acceptDrop(decideDropAction(dtde));
                if (dtde.isDataFlavorSupported(MileNixObject.mileNixObjectFlavor)) {
                    handleMileNixObjectDrop(getDraggedObjects());
                    dropFolder = null;
                } else {
                    List<File> files = getFilesFromTransferable(dtde.getTransferable());
                    if (files == null) {
                        throw new IOException("Dropped data holds no usable files");
                    }
                    if (files.size() > 0) {
                        // The drop is completed before the files are added so the drag source is
                        // released; the actual add runs later on the event thread, which is why
                        // dropFolder is cleared inside the runnable rather than here.
                        dtde.dropComplete(true);
                        if (files.size() == 1) {
                            Tracer.getInstance().trace(files.get(0).isDirectory() ? "folder dropped" : "file dropped");
                        } else {
                            Tracer.getInstance().trace("files dropped", "fileCount:" + files.size());
                        }

                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                // Passes true so the add follows the configured add behavior
                                // unless modifier keys were held, without the exact source-action
                                // match overriding it.
                                handleFileAdd(files, decideDropAction(dtde, true));
                                dropFolder = null;
                            }
                        });
                        // Returning here skips the structure event; file adds refresh the view
                        // through handleFileAdd instead.
                        return;
                    }
                }
                dtde.dropComplete(true);
            } catch (Exception exc) {
                exc.printStackTrace();
                dtde.dropComplete(false);
            } finally {
                draggedObjects = null;
            }
        } else {
            dtde.rejectDrop();
        }
        validate();
        repaint();
    }
    
    /**
     * Moves objects dragged within this panel to the drop position, or into the folder they were
     * dropped on, and keeps the current folder in custom order.
     */
    void handleMileNixObjectDrop(List<MileNixObject> objectsToMove) throws IOException {
        Tracer.getInstance().trace("albumobjects move");

        if (dropFolder != null) {
            try {
                for (MileNixObject jao : objectsToMove) {
                    jao.ao.moveTo(dropFolder.ao);
                    remove(jao);
                }
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        } else {
            // Only the first dragged object's parent is checked, so a selection is treated as one
            // group; it must not be empty or get(0) throws.
            if (context.currentFolder.equals(objectsToMove.get(0).ao.getParent())) {
                //Drop on a new position inside the same album
                for (MileNixObject jao : objectsToMove) {
                    if (jao.isFocusOwner()) {
                        jao.transferFocusBackward();
                    }
                    // All dragged objects are removed before findInsertIndex runs, so the index is
                    // computed against the reduced component list and closestComp keeps its
                    // position relative to the remaining objects.
                    remove(jao);
                }
                int insertIndex = findInsertIndex();

                for (MileNixObject jao : objectsToMove) {
                    add(jao, insertIndex++);
                    // Focus goes to the first moved object, whose focus may have been transferred
                    // away above while it was removed.
                    objectsToMove.get(0).requestFocusInWindow();
                }
            } else {
                try {
                    int insertIndex = findInsertIndex();

                    for (MileNixObject jao : objectsToMove) {
                        jao.ao.moveTo(context.currentFolder);
                        add(jao, insertIndex++);
                    }
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(this, ex);
                }
            }
        }


        // Always use 'custom' order after a drop
        context.currentFolder.setOrdering(AlbumObject.Ordering.custom);
        context.customOrderingAction.setSelected(true);
        context.handleDisablingOfOrderingMenus();
        fireStructureChanged(new StructureEvent(this));
    }

    private static List<File> getFilesFromTransferable(Transferable t) {
        try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String urls = (String) t.getTransferData(DataFlavor.stringFlavor);

                //Fix for spaces in urls
                urls = urls.replace(" ", "%20");
                List<File> files = new LinkedList<File>();
                StringTokenizer tokens = new StringTokenizer(urls);
                while (tokens.hasMoreTokens()) {
                    String urlString = tokens.nextToken();

                    URL url = new URL(urlString);
                    // For example "file:/tmp/a%20b.jpg" becomes the file /tmp/a b.jpg; any
                    // malformed token makes the whole method return null through the catch below.
                    files.add(new File(URLDecoder.decode(url.getFile(), "UTF-8")));
                }
                return files;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private List<File> filterSupportedFiles(List<File> files) {
        List<File> filtered = new LinkedList<File>();
        for (File f : files) {
            if (FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)) {
                filtered.add(f);
            }
        }
        return filtered;
    }

    /**
     * Add a list of photos to the current album
     */
    public boolean handleFileAdd(List<File> files) {
        return handleFileAdd(files, Config.getConfig().getFileAddBehavior().getAction());
    }

    /**
     * Add a list of files to the album. For files whose names match existing objects the user is asked
     * whether to replace or skip them. New AlbumObjects are created for the remaining files
     *
     * @param files One or more objects to add
     * @param dropAction Drop action; COPY, MOVE or LINK
     */
    public boolean handleFileAdd(List<File> files, int dropAction) {
        try {
            // A drop whose first entry is the root of the C: drive is refused with a message
            // before any copying starts.
            if (files.size() > 0 && "C:\\".equals(files.get(0).getAbsolutePath())) {
                JOptionPane.showMessageDialog(context.parent, "You can't currently copy files from this device to mileNix.\nPlease copy them to a local hard disk first", Msg.get("ui.copy"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // MOVE is kept only for a single folder, which createOrLoadProject can open as a
            // project in place; any other MOVE is replaced by the configured add action.
            if (files.size() != 1 || !files.get(0).isDirectory()) {
                if (dropAction == DnDConstants.ACTION_MOVE) {
                    dropAction = Config.getConfig().getFileAddBehavior().getAction();
                }
            }
            if (handleSpecialFileTypes(files, dropAction)) {
                return true;
            }
            if (needsDelayedProcessing(files, dropAction)) {
                return true;
            }
            context.setExplorerView();

            AlbumObject target = dropFolder != null ? dropFolder.ao : context.currentFolder != null ? context.currentFolder : context.rootFolder;
            files = filterSupportedFiles(files);
            // May throw OperationAbortedException when the user cancels the replace dialog; that
            // ends the whole add with nothing copied or created.
            stripSkippedFiles(files, target);

            // Falls back to the root folder so the link and factory calls below have a parent;
            // target was already chosen above and is not changed.
            if (context.currentFolder == null) {
                context.currentFolder = context.rootFolder;
            }

            if (dropAction == DnDConstants.ACTION_COPY) {
                FileCopier fc = new FileCopier(context.parent);
                // Duplicates are allowed because names the user chose to skip were already removed
                // and the remaining clashes were approved for replacement.
                fc.setAllowDuplicates(true);
                files = fc.copyFiles(files, target);
            }
            AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
            // A LinkedHashSet keeps the drop order while discarding objects that compare equal.
            Set<AlbumObject> toAdd = new LinkedHashSet<AlbumObject>();
            for (File f : files) {
                AlbumObject ao;
                if (dropAction == DnDConstants.ACTION_LINK) {
                    LinkFile link = new LinkFile(target.getFile(), f.getName(), f);
                    ao = factory.createInstance(link, context.currentFolder);
                } else {
                    ao = factory.createInstance(f, context.currentFolder);
                }
                toAdd.add(ao);
            }

            if (dropFolder != null) {
                try {
                    // Objects dropped on a folder thumbnail are appended after that folder's
                    // existing children.
                    dropFolder.ao.add(dropFolder.ao.getChildren().size(), toAdd);
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(context, ex);
                }
            } else {
                int insertIndex = findInsertIndex();

                try {
                    target.add(insertIndex, toAdd);
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(context, ex);
                }

                context.viewFolder(target);
                context.refreshCurrentNode();

                if (context.parent.actions.makeAction.isEnabled()) {
                    TipOfTheDay.showInBackground(Msg.get("tip.makeAlbum", Msg.get("ui.makeAlbum")));
                }
            }
        } catch (OperationAbortedException ex) {
        }
        if (FileAddBehaviorInfo.shouldShow()) {
            FileAddBehaviorInfo.showDialog(context.parent);
        }
        // Returns true only when the files were handed to special-file handling or deferred
        // project creation; a completed or aborted add returns false.
        return false;
    }

    /**
     * Build a virtual tree that mirrors the actual target tree
     */
    private AlbumObject buildVirtualTree(AlbumObject parent, File target) throws IOException {
        // mkdir is allowed to fail when the folder already exists; the album object is created for
        // it either way.
        File dir = new File(parent.getFile(), target.getName());
        dir.mkdir();
        AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
        AlbumObject ao = factory.createInstance(dir, parent);
        List<AlbumObject> children = new LinkedList<AlbumObject>();

        // listFiles returns null when target is not a readable directory, which would throw here.
        for (File f : target.listFiles(parent.getFactory().getFileFilter())) {
            if (FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)) {
                if (f.isDirectory()) {
                    children.add(buildVirtualTree(ao, f));
                } else {
                    LinkFile link = new LinkFile(ao.getFile(), f.getName(), f);
                    AlbumObject child = factory.createInstance(link, ao);
                    children.add(child);
                }
            }
        }
        ao.setChildren(children);
        return ao;
    }

    /** Handle special file types (skins, plugins, or stuff that affects more than this album) */
    private boolean handleSpecialFileTypes(List<File> files, int dropAction) {
        if (files.size() > 0) {
            File file = files.get(0);
            String fileName = file.getName();
            // Only the first file's name decides; any other files in the list are ignored for
            // these types.
            if (fileName.endsWith(".jap")) {
                createOrLoadProject(files, dropAction);
                return true;
            } else if (fileName.endsWith(".jaskin")) {
                new SkinManager().installSkin(file);
                return true;
            } else if (fileName.endsWith(".jaext")) {
                PluginManager.installPlugin(file);
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve where the dragged files should be inserted, given location, nearest component, and insert-before/-after
     */
    private int findInsertIndex() {
        // Stays -1 when closestComp is null or no longer among the components, which appends at
        // the end.
        int insertIndex = -1;
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] == closestComp) {
                insertIndex = i;
                if (!insertBefore) {
                    insertIndex++;
                }
                break;
            }
        }
        if (insertIndex < 0) {
            // if insert into empty folder (closestComp is null)
            insertIndex = comps.length;
        }
        return insertIndex;
    }

    /**
     * All Drag-n-Drop data flavors that we accept.
     */
    private boolean isValidDragDrop(int dropAction, DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; i++) {
            DataFlavor dropFlavor = flavors[i];
            if (dropFlavor.equals(DataFlavor.javaFileListFlavor) || dropFlavor.equals(MileNixObject.mileNixObjectFlavor) || dropFlavor.equals(DataFlavor.stringFlavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected MouseAdapter getMouseOnComponentAdapter() {
        return context.mouseOnComponentAdapter;
    }

    public List<MileNixObject> getDraggedObjects() {
        return draggedObjects;
    }

    /**
     * Called when a drag operation is initiated inside the explorerPanel (not from a drag-n-drop events outside the milenix application).
     */
    public void dragGestureRecognized(DragGestureEvent event) {
        // The dragged list is captured after startDrag; dragDropEnd and drop both clear it.
        event.startDrag(null, (MileNixObject) event.getComponent(), this);
        draggedObjects = selectionModel.getSelectedObjects();
    }

    /**
     * Called when a drag operation is completed inside the explorerPanel (not from a drag-n-drop events outside the milenix application).
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
        draggedObjects = null;
    }

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    // We must sync the selection with the model when objects are removed
    public void remove(Component comp) {
        super.remove(comp);
        MileNixObject jao = (MileNixObject) comp;
        // Removing a selected object without this would leave it in the selection model.
        if (jao.isSelected()) {
            selectionModel.objectSelected(jao, false);
        }
    }
    // We must clear selection information when all objects are removed
    public void removeAll() {
        super.removeAll();
        selectionModel.deselectAll();
    }

    /**
     * Removes listener from internal change notification mechanism
     */
    public synchronized void removeStructureListener(StructureListener l) {
        if (structureListeners == null || !structureListeners.contains(l)) {
            return;
        }
        // Listener lists are copied on write so fireStructureChanged can iterate its snapshot
        // while listeners are added or removed.
        Vector v = (Vector) structureListeners.clone();
        v.removeElement(l);
        structureListeners = v;
    }

    /**
     * Adds new listener to internal change notification mechanism
     */
    public synchronized void addStructureListener(StructureListener l) {
        Vector v = (structureListeners == null) ? new Vector(2)
                : (Vector) structureListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            structureListeners = v;
        }
    }

    protected void fireStructureChanged(StructureEvent e) {
        if (structureListeners != null) {
            // Iterates a snapshot so a listener that adds or removes listeners does not affect
            // this notification.
            Vector listeners = structureListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((StructureListener) listeners.elementAt(i)).structureChanged(e);
            }
        }
    }

    /**
     * If no project is loaded, the files can't be added directly.
     * Instead creating or loading a project from the files is scheduled on the event dispatch thread.
     *
     * @return true if processing was deferred, false if a project is loaded
     */
    @SuppressWarnings("unchecked")
    private boolean needsDelayedProcessing(final List files, final int dropAction) {
        if (isProjectLoaded()) {
            return false;
        }

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                createOrLoadProject(files, dropAction);
            }
        });
        return true;
    }

    private void createOrLoadProject(List<File> files, int dropAction) {
        if (files.size() == 1) {
            File file = files.get(0);
            if (file.isDirectory()) {
                // A folder containing this settings file is loaded as an existing project instead
                // of starting a new one.
                File projectFile = new File(file, "milenix-settings.jap");
                if (projectFile.exists()) {
                    context.parent.loadProject(projectFile);
                } else {
                    if (dropAction == DnDConstants.ACTION_MOVE) {
                        context.parent.initProject(file);
                    } else {
                        showNewProjectDialog(filterSupportedFiles(Arrays.asList(file.listFiles())), dropAction);
                    }
                }
            } else {
                if (file.getName().endsWith(".jap")) {
                    context.parent.loadProject(file);
                } else {
                    showNewProjectDialog(filterSupportedFiles(files), dropAction);
                }
            }
        } else {
            showNewProjectDialog(filterSupportedFiles(files), dropAction);
        }
    }

    private void showNewProjectDialog(List files, int dropAction) {
        JNewProjectDialog newProjectDialog = new JNewProjectDialog(context.parent);
        String albumNameSuggestion = findAlbumNameSuggestion(files);
        newProjectDialog.setAlbumName(albumNameSuggestion);
        newProjectDialog.setFiles(files, dropAction);
        context.parent.show(newProjectDialog);
    }

    private String findAlbumNameSuggestion(List files) {
        String parentNameForAllFiles = null;
        Iterator iter = files.iterator();
        while (iter.hasNext()) {
            File file = (File) iter.next();
            // Every file must have a parent folder; the suggestion is the shared parent folder
            // name, or the default name when parents differ, or null for an empty list.
            String parentNameOfCurrentFile = file.getParentFile().getName();
            if (parentNameForAllFiles == null) {
                parentNameForAllFiles = parentNameOfCurrentFile;
            } else {
                if (!parentNameForAllFiles.equals(parentNameOfCurrentFile)) {
                    return Msg.get("newproject.defaultName");
                }
            }
        }
        return parentNameForAllFiles;
    }
}
