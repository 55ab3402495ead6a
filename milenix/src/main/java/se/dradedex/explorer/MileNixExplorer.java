/*
 * Builds and drives the main album browsing panel: a split pane with an album list on the left
 * and, on the right, a card layout that switches between a welcome card, a thumbnail explorer card
 * and an edit card. Selecting a folder node in the lazily loaded tree calls viewFolder. viewFolder
 * rebuilds the explorer's MileNixObject thumbnails from the folder's children on a thread pool,
 * wires their listeners and makes that folder currentFolder. Most actions read the explorer's
 * selection model and write changes back through AlbumObject calls and syncModel. The explorerMode
 * flag records which card is active and decides whether actions work on the selection or on the
 * image in the editor. A daemon RenderThread renders visible thumbnails, and property change
 * listeners on the root, the current folder and each object trigger tree refreshes and redraws.
 */
package se.dradedex.explorer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.metadata.IIOMetadata;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.slideshow.SlideShow;
import net.milenix.slideshow.SlideShowFactory;

import se.dradedex.component.AutoSelectingTreeCellEditor;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JNotification;
import se.dradedex.component.NonCollapsableJTree;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.WordList;
import se.dradedex.explorer.event.SelectionListener;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.DeferredChooser;
import se.dradedex.milenix.FileCopier;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.RemoteFSTreeCellRenderer;
import se.dradedex.milenix.TextEditor;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import net.milenix.jlibraw.RAWImageReadParam;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Besides being the panel, this class is the 'name' property listener that prepareJAO registers on
 * every shown album object, so renaming any thumbnail's object rebuilds the selected tree node
 * through propertyChange.
 */
public class MileNixExplorer extends JPanel
implements PropertyChangeListener {
    /**
     * Cache of loaded images.
     */
    ImageCache imageCache;

    /**
     * Entry count passed to every ImageCache this panel creates, both the initial one in init and
     * each replacement made when the edit image panel is resized.
     */
    public static final int IMAGE_CACHE_SIZE = 10;


    public MileNixFrame parent;
    /**
     * Top album folder installed by setRootFolder; while it is null or its name is empty,
     * setExplorerView shows the welcome card instead of the explorer.
     */
    AlbumObject rootFolder;
    /**
     * Folder whose children fill the explorer; it changes only near the end of a viewFolder call
     * that found a child list, after the thumbnails are built, and that is where the folder
     * listeners are moved from the previous folder to this one.
     */
    AlbumObject currentFolder;
    /**
     * Mouse handler shared by every thumbnail; the Shift+arrow navigation in go and the focus
     * listener also feed it synthetic MouseEvents, so keyboard moves select objects through
     * exactly the same code as clicks.
     */
    MouseAdapter mouseOnComponentAdapter;

    // keys / accelerator keystrokes
    static final KeyStroke backspace =
        KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
    /**
     * Menu shortcut plus backspace; on Mac it is the delete shortcut, while other platforms use
     * the plain delete key.
     */
    static final KeyStroke cmdBackspace =
        KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                               Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    static final KeyStroke escape =
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    static final KeyStroke f2 =
        KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    static final KeyStroke f5 =
        KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
    static final KeyStroke delete =
        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    static final KeyStroke ctrlA =
        KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    static final KeyStroke enter =
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    static final KeyStroke altEnter =
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_MASK);
    /**
     * Registered as a second propertiesAction shortcut beside altEnter; note that it carries the
     * Ctrl modifier.
     */
    static final KeyStroke altGrEnter =
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK);

    static final KeyStroke ctrlShiftN =
        KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK);

    static final KeyStroke space =
        KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);

    /**
     * Built from a typed character, so it matches the KEY_TYPED '+' event however the keyboard
     * layout produces it; minus below works the same way for '-'.
     */
    static final KeyStroke plus =
        KeyStroke.getKeyStroke('+');
    static final KeyStroke minus =
        KeyStroke.getKeyStroke('-');

    // end keys / accelerator keystrokes

    @Text("ui.up")
    public Action parentFolderAction;
    public Action refreshAction;
    @Text("edit.addressBar")
    public Action addressBarAction;
    @Text("edit.filterBar")
    public Action filterBarAction;
    @Text("edit.filterBar")
    public Action toggleFilterBarAction;
    public Action closeFilterBarAction;
    public Action largeThumbnailsAction;
    public Action hideExcludedAction;
    public Action slideShowAction;
    private Action renameAction;
    public Action repairLinkAction;
    public Action openAction;
    public Action showInFilesystemAction;
    public Action editModeAction;
    public Action explorerAction;

    // Registered before the field initializers below are run
    {
        MileNixContext.getInstance().setExplorer(this);
    }

    @Text("ui.edit")
    public Action propertiesAction = new AbstractAction() {
		{
			// Sets only the accelerator shown in menus; the actual key bindings are registered on
			// the explorer in init, for both altEnter and altGrEnter.
			putValue(ACCELERATOR_KEY, altEnter);
		}
        public void actionPerformed(ActionEvent e) {
            // When the selection model returns no single selected object, the current folder
            // itself is opened in the edit view instead.
            MileNixObject jao = explorer.selectionModel.getSingleSelected();
            if (jao != null) {
                setEditView(jao.ao);
            } else {
                        setEditView(currentFolder);
            }
        }
    };
    @Text(value="ui.orderPhotobook", postfix = "...")
    @ToolTipText("ui.photobookToolTip")
    public Action photobookAction = new AbstractAction() {
        // Loaded on first use and reused afterwards, while init is called again on every
        // invocation of the action.
        MileNixPlugin photobookPlugin;
        {
            putValue(SMALL_ICON, Icons.getIcon("toolbar.photobook"));
        }
        // The tooltip switches with the enabled state; viewFolder enables this action only when a
        // folder with a non-empty name is shown.
        public void setEnabled(boolean newValue) {
            super.setEnabled(newValue);
            if (enabled) {
                putValue(SHORT_DESCRIPTION, Msg.get("ui.photobookToolTip"));
            } else {
                putValue(SHORT_DESCRIPTION, Msg.get("ui.photobookDisabledToolTip"));
            }
        }
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("photo book dialog presented");
            try {
                if (photobookPlugin == null) {
                    // Loads the plugin class at run time from the uploader code URL supplied by
                    // MileNixSite, with this class's loader as parent so the plugin can resolve
                    // the application's own types such as MileNixPlugin.
                    URLClassLoader cl = new URLClassLoader(new URL[] {new URL(MileNixSite.getInstance().getUploaderCodeUrl())}, this.getClass().getClassLoader());
                    Class clazz = cl.loadClass("net.milenix.photobook.JPhotoBookPlugin");
                    photobookPlugin = (MileNixPlugin) clazz.newInstance();
                }
                photobookPlugin.init(parent.context.getPluginContext());
            } catch (MalformedURLException ex) {
                Debug.showStackTraceDialog(parent, ex);
            } catch (ClassNotFoundException ex) {
                Exception ex2 = new Exception(Msg.get("ui.cantConnectError", "milenix.net"));
                Debug.showFriendlyErrorDialog(parent, ex2);
            } catch (InstantiationException ex) {
                Debug.showStackTraceDialog(parent, ex);
            } catch (IllegalAccessException ex) {
                Debug.showStackTraceDialog(parent, ex);
            }
        }
    };
    @Text("ui.photobook")
    public Action photobookAliasAction = new AliasAction(photobookAction);

    private Action useAsFolderThumbnailAction;

    private Action convertLinkToCopyAction;

    public Action deleteAction;
    public Action saveCopyAsAction;
    @Text("edit.emptyPage")
    public Action newEmptyPageAction;
    public Action newFolderAction;
    public Action includeSelectedAction;
    public Action excludeSelectedAction;
    public ToggleAction includeOriginalAction;
    public ToggleAction hideAction;
    public Action rotateLeftAction;
    public Action rotateRightAction;
    public Action pasteAction;
    public Action selectAllAction;
    public Action copyFiltersAction;
    public Action pasteFiltersAction;
    public Action removeFiltersAction;
    public Action invertSelectionAction;
    @Text("ui.caption")
    public ToggleAction captionLabelTypeAction;
    @Text("ui.fileName")
    public ToggleAction fileNameLabelTypeAction;
    public ToggleAction orderByNameAction;
    public ToggleAction orderByDateAction;
    public ToggleAction orderByCameraDateAction;
    public ToggleAction orderByRatingAction;
    public ToggleAction customOrderingAction;
    public ToggleAction useMileNixOrderingAction;
    public ToggleAction reverseOrderingAction;
    public ToggleAction foldersFirstAction;
    public ToggleAction orderFoldersByNameAction;
    public ToggleAction orderFoldersByDateAction;
    public ToggleAction reverseFolderOrderingAction;
    public Action shuffleAction;

    private JMenu imageFiltersMenu;

    private Action includeNodeAction;

    private Action excludeNodeAction;

    private Action deleteNodeAction;

    private Action renameNodeAction;

    @Text("ui.labelType")
    private JMenu labelTypeSubMenu;

    private JMenu orderingSubMenu;

    private JMenu folderOrderingSubMenu;

    private final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    private final JScrollPane treeScrollPane = new JScrollPane();
    private final JScrollPane explorerScrollPane = new JScrollPane();
    /**
     * Starts with no model; setRootFolder installs a DefaultTreeModel rooted at a FolderTreeNode,
     * and the tree code in this class casts every node it reads to FolderTreeNode.
     */
    final JTree tree = new NonCollapsableJTree((TreeModel) null);
    public final MileNixManager albumManager;
    /**
     * Switches viewPanel among the cards registered in init as welcomePanel, explorerPanel and
     * editPanel; every show call must use one of those exact names.
     */
    private final CardLayout viewMode = new CardLayout();
    public JPanel viewPanel =  new JPanel(viewMode);
    public JPanel explorerCard = new JPanel(new BorderLayout());
    public JPanel leftPanel = new JPanel(new BorderLayout());
    /**
     * Emptied by each setRootFolder, so keywords do not carry over from one album to another.
     */
    public final WordList knownKeywords = new WordList();
    /**
     * Hidden at startup; while it is visible, applyFilter also requires filterBar.accept for a
     * thumbnail to be shown.
     */
    JFilterBar filterBar = new JFilterBar(this);
    JAddressBar addressBar = new JAddressBar(this);
    public JPanel albumsPanel = new JPanel(new BorderLayout());
    /**
     * Component currently docked at the south of albumsPanel; changed only through
     * setNotification, which keeps this field and the panel contents in step.
     */
    private JComponent notification;
    public JPanel rightPanel = new JPanel(new BorderLayout());
    private final JPanel welcomePanel;
    public JExplorerPanel explorer;
    public JEditPanel editor;
    public JSharePanel sharePanel;

    /**
     * Popup for empty explorer space; maybeShowPopup rebuilds its templates submenu each time
     * before showing it.
     */
    JPopupMenu explorerPopup = new JPopupMenu();
    /**
     * Popup for a thumbnail; maybeShowPopup replaces it with brokenLinkPopup when the clicked
     * object's file does not exist.
     */
    JPopupMenu componentPopup = new JPopupMenu();
    JPopupMenu brokenLinkPopup = new JPopupMenu();
    JPopupMenu treeNodePopup = new JPopupMenu();
    JMenu templatesMenu = new JMenu();
    public JCheckBoxMenuItem hideExcludedMenuItem;
    public JCheckBoxMenuItem addressBarMenuItem;
    JCheckBoxMenuItem filterBarMenuItem;
    public JCheckBoxMenuItem largeThumbnailsMenuItem;
    JCheckBoxMenuItem useAsFolderThumbnailMenuItem;

    /**
     * True while the explorer card is active. Rotation and include/exclude act on the selection
     * when true and on the editor's object when false. setExplorerView returns early when it is
     * already true, so code that needs a forced switch, such as setRootFolder, sets it false
     * first.
     */
    private boolean explorerMode;

    /**
     * Filter list copied by copyFiltersAction through FilterList.clone and read by
     * pasteFiltersAction; it stays null until the first copy.
     */
    private FilterList imageFilterClipboard;

    @Text("ui.edit")
    JButton glassEditButton = new JGlassButton(Icons.getIcon("small.edit"));
    /**
     * Registered by setRootFolder on the root folder's 'name' property; a root rename also renames
     * the image directory through the frame, and a failure is shown as an error dialog.
     */
    private PropertyChangeListener rootNameChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pce) {
            // Expects a non-null new value, since toString is called on it directly.
            String newName = pce.getNewValue().toString();
            try {
                parent.renameImageDirectory(newName);
            } catch (IOException ex) {
                Debug.showErrorDialog(parent, ex);
            }
        }
    };
    private MouseMotionListener mouseMotionOnComponentListener;
    private MouseAdapter mouseOnTreeAdapter;
    /**
     * Anchor of the rubber band; set on each press in empty explorer space and read by every
     * following drag event.
     */
    private Point startingPoint;
    private FocusListener componentFocusListener;
    /**
     * Recreated by every viewFolder and moved from the previous folder to the new one, so only the
     * current folder's representingAlbumObject changes repaint the explorer.
     */
    private PropertyChangeListener representingAlbumObjectListener;
    /** Redraws the view when the model of the current folder was changed, e.g. by an undo */
    private PropertyChangeListener modelChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if ("modelChanged".equals(evt.getPropertyName())) {
                // Deferred with invokeLater so the redraw runs on the event thread after the
                // change that fired the event has completed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        redraw();
                    }
                });
            }
        }
    };
    /**
     * Eight worker threads that build thumbnail components in parallel for viewFolder; invokeAll
     * blocks the calling thread until all of them finish.
     */
    ExecutorService executorPool = Executors.newFixedThreadPool(8);


    /**
     * Creates the album manager, explorer, welcome, edit and share panels before init, because
     * init lays them out and attaches listeners to them. An exception from init is only printed,
     * leaving a partly built panel. The glass edit button's handler finds the thumbnail it is
     * attached to, makes it the only selected and focused object, and switches to edit mode.
     */
    public MileNixExplorer(MileNixFrame parent) {
        this.parent = parent;
        albumManager = new MileNixManager(parent.context, tree);
        explorer = new JExplorerPanel(this);
        welcomePanel = new JWelcomePanel(this);
        editor = new JEditPanel(this);
        sharePanel = new JSharePanel(parent.context);

        new ExplorerTreeTransferHandler(tree, albumManager.getAlbumRootComponent(), this);

        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        glassEditButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Climbs parent containers until a MileNixObject is found, because the button
                    // may be nested inside other components of the thumbnail; a null result means
                    // it is attached to none, and the click is ignored.
                    Container c = glassEditButton.getParent();
                    while (c != null && !(c instanceof MileNixObject)) {
                        c = c.getParent();
                    }
                    if (c != null) {
                        MileNixObject jao = (MileNixObject) c;
                        explorer.selectionModel.deselectAll();
                        jao.setSelected(true);
                        explorer.selectionModel.setFocusedObject(jao);
                        glassEditButton.setVisible(false);
                        // Runs the edit mode action with a null event after the selection was
                        // reduced to this single object, so the edit view opens on it.
                        explorer.context.editModeAction.actionPerformed(null);
                    }
                }
            });
        glassEditButton.setVisible(false);
    }


    /**
     * Swaps the component docked at the south of albumsPanel and returns the previous one, or null
     * if there was none; passing null only removes the current one. leftPanel is revalidated so
     * the layout reflects the change at once.
     */
    public JComponent setNotification (JComponent notification) {
        JComponent oldNotification = this.notification;
        if (this.notification != null) {
            albumsPanel.remove(this.notification);
        }
        this.notification = notification;
        if (notification != null) {
            albumsPanel.add(notification, BorderLayout.SOUTH);
        }
        leftPanel.validate();
        return oldNotification;
    }

    public JComponent getNotification() {
        return notification;
    }

    /**
     * Moves selection to the neighbour of the focused object in the given direction by replaying a
     * synthetic mouse press on it. The key event's modifiers are carried over, so Shift extends a
     * range and the menu shortcut key toggles, exactly as with clicks. Without a focused object
     * nothing happens.
     */
    private void go(ExplorerSelectionModel.Direction dir, ActionEvent e){
        MileNixObject focused = explorer.selectionModel.getFocusedObject();
        if (focused != null){
            MileNixObject jao = explorer.selectionModel.getNeighbourObject(focused, dir);

            // Event id 0, position (0,0) and click count 1; mousePressed reads only the component,
            // the modifiers and the popup trigger flag, so the position does not matter there.
            MouseEvent me = new MouseEvent(jao, 0, e.getWhen(),
                                           e.getModifiers(), 0, 0, 1, false);
            explorer.scrollRectToVisible(jao.getBounds());
            mouseOnComponentAdapter.mousePressed(me);
        }
    }


    /**
     * Builds the layout, every action, the key bindings, the popups and the mouse, focus, tree and
     * selection listeners. The order matters: the popups need the actions, setTexts needs every
     * action it names, and the tree renderer must exist before the cell editor that wraps it.
     */
    private void init() throws Exception {
        JPanel contentPane = this;
        contentPane.setLayout(new BorderLayout());
        explorerScrollPane.setPreferredSize(new Dimension(420, 80));
        explorerScrollPane.getVerticalScrollBar().setUnitIncrement(70);
        if (Platform.isMac()) {
            explorerScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        explorerScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Fires when the explorer reports a change in its structure. The new component order is
        // written back to the folder, the tree node is rebuilt and the counts are updated, and a
        // tip is queued unless another notification is already showing.
        explorer.addStructureListener(new StructureListener() {
                public void structureChanged(StructureEvent e) {
                    syncModel();
                    refreshCurrentNode();
                    updateStatusBar();
                    if (!TipOfTheDay.isShowingNotification()) {
                        TipOfTheDay.showInBackground(Msg.get("tip.updateChanges", Msg.get("ui.makeAlbum")));
                    }
                }
            });

        // Shift plus an arrow key is bound through the scroll pane's ancestor input map to names
        // such as unitScrollUp. Those names are then mapped to actions that move the selection
        // through go, instead of the scroll pane's own scrolling.
        InputMap im = explorerScrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK), "unitScrollUp");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK), "unitScrollDown");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK), "unitScrollLeft");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK), "unitScrollRight");
        ActionMap am = explorerScrollPane.getActionMap();
        am.put("unitScrollUp", new AbstractAction(){
                public void actionPerformed(ActionEvent e){
                    go(ExplorerSelectionModel.Direction.NORTH, e);
                }
            });
        am.put("unitScrollDown", new AbstractAction(){
                public void actionPerformed(ActionEvent e){
                    go(ExplorerSelectionModel.Direction.SOUTH, e);
                }
            });
        am.put("unitScrollLeft", new AbstractAction(){
                public void actionPerformed(ActionEvent e){
                    go(ExplorerSelectionModel.Direction.PREVIOUS, e);
                }
            });
        am.put("unitScrollRight", new AbstractAction(){
                public void actionPerformed(ActionEvent e){
                    go(ExplorerSelectionModel.Direction.NEXT, e);
                }
            });
        // Typed digits 0 to 5 set the rating of every selected object through RatingAction; 0 is
        // bound to the action named unrated and gives rating zero.
        im.put(KeyStroke.getKeyStroke('0'), "unrated");
        im.put(KeyStroke.getKeyStroke('1'), "1rated");
        im.put(KeyStroke.getKeyStroke('2'), "2rated");
        im.put(KeyStroke.getKeyStroke('3'), "3rated");
        im.put(KeyStroke.getKeyStroke('4'), "4rated");
        im.put(KeyStroke.getKeyStroke('5'), "5rated");
        am.put("unrated", new RatingAction(0));
        am.put("1rated", new RatingAction(1));
        am.put("2rated", new RatingAction(2));
        am.put("3rated", new RatingAction(3));
        am.put("4rated", new RatingAction(4));
        am.put("5rated", new RatingAction(5));

        contentPane.add(splitPane, BorderLayout.CENTER);
        treeScrollPane.getViewport().add(tree);

        JScrollPane sp = new JScrollPane(albumManager);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(8);
        albumsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Color.lightGray));
        albumsPanel.setBackground(SystemColor.text);
        albumsPanel.add(sp, BorderLayout.CENTER);

        leftPanel.add(albumsPanel, BorderLayout.CENTER);
        leftPanel.add(parent.mainSettingsPanel, BorderLayout.SOUTH);
        Dimension panelDimension = new Dimension(parent.mainSettingsPanel.getPreferredSize().width, treeScrollPane.getHeight() + parent.mainSettingsPanel.getHeight());
        leftPanel.setMinimumSize(panelDimension);
        leftPanel.setPreferredSize(panelDimension);

        explorerScrollPane.setViewportView(explorer);
        explorer.setAutoscrolls(true);
        explorerCard.add(addressBar, BorderLayout.NORTH);
        explorerCard.add(explorerScrollPane, BorderLayout.CENTER);
        explorerCard.add(filterBar, BorderLayout.SOUTH);
        filterBar.setVisible(false);

        // Cards are registered under the names that every viewMode.show call uses. explorerMode is
        // set true while the welcome card is shown, and the first setRootFolder clears it so that
        // setExplorerView actually switches cards.
        viewPanel.add(welcomePanel, "welcomePanel");
        viewPanel.add(explorerCard, "explorerPanel");
        viewPanel.add(editor, "editPanel");
        viewPanel.setFocusCycleRoot(true);
        explorerCard.setFocusCycleRoot(true);
        explorerMode = true;
        viewMode.show(viewPanel, "welcomePanel");

        rightPanel.add(viewPanel, BorderLayout.CENTER);


        splitPane.add(leftPanel, "left");
        splitPane.add(rightPanel, "right");

        splitPane.setDividerSize(3);

        treeScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, MileNixColor.border));
        editor.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, MileNixColor.border));
        explorerScrollPane.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, MileNixColor.border));
        welcomePanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, MileNixColor.border));
        // Borders differ by platform: Mac gets no left border on the left panel, while other
        // platforms get a one-pixel empty left border.
        if (Platform.isMac()) {
            leftPanel.setBorder(null);
        } else {
            leftPanel.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
            editor.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, MileNixColor.border));
        }
        tree.setBorder(BorderFactory.createEmptyBorder(1, Platform.isMac() ? 6 : 2, 1, 1));
        viewPanel.setBorder(null);
        contentPane.setBorder(null);
        splitPane.setBorder(null);

        // Copies the filter list of the single selected object, and only if it is a displayable
        // image; with no single selection or a non-image selected, it returns and leaves the
        // clipboard unchanged.
        copyFiltersAction = new AbstractAction(Msg.get("edit.copy")) {
                public void actionPerformed(ActionEvent e) {
                    MileNixObject jao = explorer.selectionModel.getSingleSelected();
                    if (jao != null) {
                        if (!jao.ao.isDisplayableImage()) {
                            return;
                        }
                    } else {
                        return;
                    }
                    FilterList fl = (FilterList) jao.ao.getProperties().get("filterList");
                    imageFilterClipboard = FilterList.clone(fl);
                }
            };

        // Stores the clipboard filter list as a hidden property on every selected displayable
        // image, saves it and regenerates that image's icon; non-images are skipped. On an icon
        // error the cursor is reset so the dialog shows with a normal cursor, and the loop then
        // continues with the next object.
        pasteFiltersAction = new AbstractAction(Msg.get("edit.paste")) {
                public void actionPerformed(ActionEvent e) {
                    List<MileNixObject> objects = explorer.selectionModel.getSelectedObjects();
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    for (MileNixObject jao : objects) {
                        if (jao.ao.isDisplayableImage()) {
                            AlbumObjectProperties props = jao.ao.getProperties();
                            props.putHidden("filterList", imageFilterClipboard);
                            props.save(false);
                            try {
                                jao.ao.updateRepresentingIcon();
                            } catch (IOException ex) {
                                setCursor(Cursor.getDefaultCursor());
                                Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                            }
                        }
                    }
                    setCursor(Cursor.getDefaultCursor());
                }
            };

        // Removes the filter property from every selected displayable image, saves it and
        // regenerates the icon, with the same cursor and error handling as the paste.
        removeFiltersAction = new AbstractAction(Msg.get("remove")) {
                public void actionPerformed(ActionEvent e) {
                    List<MileNixObject> objects = explorer.selectionModel.getSelectedObjects();
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    for (MileNixObject jao : objects) {
                        if (jao.ao.isDisplayableImage()) {
                            AlbumObjectProperties props = jao.ao.getProperties();
                            props.remove("filterList");
                            props.save();
                            try {
                                jao.ao.updateRepresentingIcon();
                            } catch (IOException ex) {
                                setCursor(Cursor.getDefaultCursor());
                                Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                            }
                        }
                    }
                    setCursor(Cursor.getDefaultCursor());
                }
            };

        pasteAction =
            new AbstractAction() { {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                // Rechecks the clipboard each time the frame gains focus, because content may have
                // been copied in another application in the meantime.
                parent.addWindowFocusListener(new WindowAdapter() {
                        public void windowGainedFocus(WindowEvent e) {
                            handlePasteActionEnabling();
                        }
                    });
            }

            // Only a Java file list is pasted, and the list is handed to explorer.handleFileAdd;
            // other clipboard contents are ignored without a message.
            public void actionPerformed(ActionEvent e) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable t = clipboard.getContents(explorer);

                try
                    {
                        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor   ))
                            {
                                List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
                                explorer.handleFileAdd(files);
                            }
                    }
                catch (IOException ex)
                    {
                        Debug.showStackTraceDialog(MileNixExplorer.this, ex);
                        ex.printStackTrace();
                    }
                catch (UnsupportedFlavorException ex)
                    {
                        Debug.showStackTraceDialog(MileNixExplorer.this, ex);
                        ex.printStackTrace();
                    }
                }
            };

        // Disabled until viewFolder shows a folder that has a parent. It goes up by selecting the
        // parent path in the tree, and the tree selection listener then calls viewFolder for that
        // folder.
        parentFolderAction = new AbstractAction() { {
            putValue(SMALL_ICON, Icons.getIcon("toolbar.toParentFolder"));
            setEnabled(false);
        }
            public void actionPerformed(ActionEvent e) {
                if ((! (currentFolder == null)) && (currentFolder.getParent() != null))
                    tree.setSelectionPath(tree.getSelectionPath().getParentPath());
            }
        };
        parentFolderAction.putValue(Action.ACCELERATOR_KEY, backspace);
        // Renames the single selected object. If its editor is not a FileNameEditor, a temporary
        // one is installed first, and then editing is started.
        renameAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MileNixObject selected = explorer.selectionModel.getSingleSelected();
                    if (selected != null) {
                        if (!(selected.editor instanceof FileNameEditor)) {
                            TemporaryFileNameEditor editor = new TemporaryFileNameEditor(selected);
                            editor.install();
                        }
                        selected.setEditing(true);
                    }
                }
            };
        renameAction.putValue(Action.ACCELERATOR_KEY, f2);
        // With Shift or Alt held, first deletes every file in the current folder's .milenix/thumbs
        // directory. Then the root is invalidated and reinstalled, which rebuilds the tree model
        // and resets explorerMode. Finally the current folder is reselected and shown again. The
        // modifiers are read only when an event is given.
        refreshAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (e != null
                        && (e.getModifiers() & (ActionEvent.SHIFT_MASK |
                                                ActionEvent.ALT_MASK)) != 0) {
                        File dir = currentFolder.getFile();
                        File milenixDir = new File(dir, ".milenix");
                        File thumbsDir = new File(milenixDir, "thumbs");
                        if (thumbsDir.exists()) {
                            System.out.println("Flushing thumbnail cache in " + thumbsDir);
                            for (File f : thumbsDir.listFiles()) {
                                f.delete();
                            }
                        }
                    }
                                    rootFolder.invalidate();
                                    setRootFolder(rootFolder);
                                    selectNode(currentFolder);
                                    viewFolder(currentFolder);
                }
            };
        refreshAction.putValue(Action.ACCELERATOR_KEY, f5);

        // Opens the focused object; open returns at once when there is none.
        openAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    open(explorer.selectionModel.getFocusedObject());
                }
            };
        openAction.putValue(Action.ACCELERATOR_KEY, enter);

        // Same body as openAction: for a link with a missing target, open shows the chooser that
        // repairs the link.
        repairLinkAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    open(explorer.selectionModel.getFocusedObject());
                }
            };

        // Reveals each selected object's file in the system file manager through BrowserLauncher;
        // the first IOException stops the loop and shows one dialog.
        showInFilesystemAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    List<MileNixObject> list = explorer.selectionModel.getSelectedObjects();
                    try {
                        for (MileNixObject jao : list) {
                            File dest = jao.ao.getFile();
                            BrowserLauncher.showInFileSystem(dest);
                        }
                    } catch (IOException ex) {
                        Debug.showErrorDialog(MileNixExplorer.this, ex);
                    }
                }
            };
        // Entering edit mode is delegated to propertiesAction. Enabling or disabling this action
        // also enables or disables explorerAction, so both view switch actions change state
        // together.
        editModeAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    propertiesAction.actionPerformed(e);
                }
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                    explorerAction.setEnabled(enabled);
                }
            };
        explorerAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    setExplorerView();
                }
            };
        // Reapplies the visibility filter to every thumbnail after the check box item changes,
        // then updates the status bar counts.
        hideExcludedAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    applyFilters();
                    updateStatusBar();
                }
            };
        // Escape forces the stored selected state to false and runs filterBarAction, which hides
        // the bar and reapplies the filters.
        closeFilterBarAction =  new AbstractAction() { {
            putValue(ACCELERATOR_KEY, escape);
        }
            public void actionPerformed(ActionEvent e) {
                filterBarAction.putValue("SwingSelectedKey", Boolean.FALSE);
                filterBarAction.actionPerformed(e);
            }
        };
        // Shows or hides the filter bar from the action's own 'SwingSelectedKey' value, which the
        // check box item built from this action keeps equal to its check state. The bar's
        // visibility then feeds into applyFilter for every thumbnail.
        filterBarAction = new AbstractAction() { {
            putValue("SwingSelectedKey", Boolean.FALSE);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
            public void actionPerformed(ActionEvent e) {
                filterBar.setVisible(((Boolean)getValue("SwingSelectedKey")).booleanValue());
                if (filterBar.isVisible()) {
                    filterBar.keywordsField.requestFocusInWindow();
                }
                applyFilters();
                updateStatusBar();
            }
        };
        // Flips the stored selected state, TRUE when it was FALSE and FALSE otherwise, and then
        // runs filterBarAction with it.
        toggleFilterBarAction = new AbstractAction() { {
            putValue(SMALL_ICON, Icons.getIcon("small.filter"));
        }
            public void actionPerformed(ActionEvent e) {
                filterBarAction.putValue("SwingSelectedKey", Boolean.FALSE.equals(filterBarAction.getValue("SwingSelectedKey")));
                filterBarAction.actionPerformed(e);
            }
        };

        // The check box item shares its button model with the preferences window's address bar
        // setting, so both reflect one state; this action shows or hides the bar to match and
        // saves the preferences.
        addressBarAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    addressBar.setVisible(addressBarMenuItem.isSelected());
                    parent.preferencesWindow.savePreferences();
                }
        };

        // Uses a 160 by 160 icon bound when checked and 96 by 96 otherwise, saves the preferences,
        // and rebuilds the current folder's thumbnails at the new size.
        largeThumbnailsAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (largeThumbnailsMenuItem.isSelected()) {
                        explorer.setIconBounds(new Dimension(160, 160));
                    } else {
                        explorer.setIconBounds(new Dimension(96, 96));
                    }
                    parent.preferencesWindow.savePreferences();
                    viewFolder(currentFolder);
                }
        };

        // Sets the focused object as the current folder's representing object when the check box
        // is on, and clears it when the check box is off.
        useAsFolderThumbnailAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MileNixObject jao = explorer.selectionModel.getFocusedObject();
                    if (useAsFolderThumbnailMenuItem.isSelected()) {
                        currentFolder.setRepresentingAlbumObject(jao.ao);
                    } else {
                        currentFolder.setRepresentingAlbumObject(null);
                    }
                }
        };

        // Collects the selected objects whose files are LinkFile instances with an existing,
        // non-directory target, and copies them into the current folder, allowing duplicates and
        // not deleting existing files. The folder is then invalidated and reloaded so the copies
        // appear.
        convertLinkToCopyAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    LinkedList<MileNixObject> list = getSelectedMileNixObjects();
                    FileCopier fc = new FileCopier(parent);
                    fc.setAllowDuplicates(true);
                    fc.setDeleteExisting(false);
                    List<File> files = new ArrayList<File>();
                    for (MileNixObject jao : list) {
                        File f = jao.ao.getFile();
                        if (f instanceof LinkFile) {
                            if (f.exists() && !f.isDirectory()) {
                                files.add(jao.ao.getFile());
                            }
                        }
                    }
                    fc.copyFiles(files, currentFolder);
                    currentFolder.invalidate();
                    viewFolder(currentFolder);
                }
            };
        // Asks for confirmation only when at least one selected object is not a link, so deleting
        // links alone needs no prompt. Example: two photos and one link selected gives a count of
        // 2 in the warning. An exception stops the loop and leaves later objects in place; in
        // every case the explorer is revalidated and the tree node rebuilt.
        deleteAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    LinkedList<MileNixObject> list = explorer.selectionModel.getSelectedObjects();
                    if (list.size() == 0) {
                        return;
                    }
                    int physicalFilesOrFoldersSelected = 0;
                    for (MileNixObject jao : list) {
                        if (jao.ao.isLink()) {
                            continue;
                        }
                        physicalFilesOrFoldersSelected++;
                    }
                    File myAlbumsDir = new File(Config.getConfig().getMyAlbumsLocation());
                    if (physicalFilesOrFoldersSelected > 0) {
                        int answer = JOptionPane.showConfirmDialog(MileNixExplorer.this, Msg.get("edit.deletePermanentlyInfo", physicalFilesOrFoldersSelected), Msg.get("edit.deleteFilesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        if (answer != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    try {
                        for (MileNixObject jao : list) {
                            jao.ao.delete();
                            explorer.remove(jao);
                        }
                    } catch (IOException ex) {
                        Debug.showErrorDialog(MileNixExplorer.this, ex);
                    } catch (PermissionException ex) {
                        JOptionPane.showMessageDialog(MileNixExplorer.this, ex.getMessage(), Msg.get("edit.deleteFilesTitle"), JOptionPane.ERROR_MESSAGE);
                    }
                    explorer.validate();
                    explorer.repaint();
                    refreshCurrentNode();
                }
            };
        // On Mac the accelerator is the menu shortcut plus backspace; elsewhere it is the delete
        // key.
        deleteAction.putValue(Action.ACCELERATOR_KEY, Platform.isMac() ? cmdBackspace : delete);

        // Asks for a target file and confirms before overwriting an existing one. If the image has
        // a filter list with a position above zero, the image is loaded, rendered through the
        // filters and saved as JPEG, with the source metadata when it can be read. Otherwise the
        // file is copied with IO.copyFile.
        saveCopyAsAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MileNixObject jao = explorer.selectionModel.getFocusedObject();
                    DeferredChooser imageChooser = new DeferredChooser(JFileChooser.class);
                    imageChooser.setDialogTitle(Msg.get("edit.saveCopyAs"));
                    imageChooser.setSelectedFile(jao.ao.getFile());
                    int returnVal = imageChooser.showSaveDialog(MileNixExplorer.this);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File newFile = imageChooser.getSelectedFile();
                        boolean write;
                        if (newFile.exists()) {
                            int response = JOptionPane.showConfirmDialog(MileNixExplorer.this, Msg.get("edit.fileAlreadyExistsWarning", jao.ao.getFile().getName()), Msg.get("edit.saveCopyAs"), JOptionPane.YES_NO_OPTION);
                            write = response == JOptionPane.YES_OPTION;
                        } else {
                            write = true;
                        }
                        if (write) {
                            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            try {
                                FilterRenderer filterRenderer = new FilterRenderer();
                                FilterList fl = (FilterList) jao.ao.getProperties().get("filterList");
                                if (fl != null) {
                                    filterRenderer.setFilterList(fl);
                                    if (filterRenderer.getFilterList().getPosition() > 0) {
                                        BufferedImage im = (BufferedImage) jao.ao.loadImage();
                                        im = filterRenderer.renderImage(im);
                                        IIOMetadata meta = null;
                                        try {
                                            meta = FileFilters.getMetaData(jao.ao.getFile());
                                        } catch (IOException ex) {
                                            /* no metadata available; save without it */
                                        }
                                        FileFilters.saveJPEG(im, newFile, parent.engine, meta);
                                        // The early return still runs the finally block, so the
                                        // cursor is reset on this path too.
                                        return;
                                    }
                                }
                                IO.copyFile(jao.ao.getFile(),
                                            newFile);
                            } catch (IOException ex) {
                                Debug.showErrorDialog(MileNixExplorer.this, ex);
                            } finally {
                                setCursor(Cursor.getDefaultCursor());
                            }
                        }
                    }
                }
            };

        // Creates a page in the current folder, named from the localized new page text plus .htt,
        // adds its thumbnail at the end, scrolls to it and starts name editing.
        newEmptyPageAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        AlbumObject ao = currentFolder.createPage(Msg.get("edit.newPage") + ".htt");
                        MileNixObject jao = addJAO(ao);
                        explorer.validate();
                        explorer.repaint();
                        explorer.scrollRectToVisible(jao.getBounds());
                        jao.setEditing(true);
                    } catch (IOException ex) {
                        Debug.showErrorDialog(MileNixExplorer.this, ex);
                    }
                }
            };

        // Creates a folder with the localized default name, adds its thumbnail, rebuilds the tree
        // node so the folder also shows in the tree, then scrolls to it and starts name editing.
        newFolderAction =
            new AbstractAction() { {
                putValue(ACCELERATOR_KEY, ctrlShiftN);
            }
            public void actionPerformed(ActionEvent e) {
                try {
                    AlbumObject ao = currentFolder.createFolder(Msg.get("edit.newFolder"));
                    MileNixObject jao = addJAO(ao);
                    explorer.validate();
                    explorer.repaint();
                    refreshCurrentNode();
                    explorer.scrollRectToVisible(jao.getBounds());
                    jao.setEditing(true);
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                }
            }
        };

        // Marks every target included and reapplies its filter, then writes the explorer order
        // back to the folder. In edit mode the target wraps the editor's object, so the edit image
        // is refreshed; in explorer mode the tree is repainted instead.
        includeSelectedAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    LinkedList<MileNixObject> list = getSelectedMileNixObjects();
                    for (MileNixObject jao : list) {
                        jao.setIncluded(true);
                        applyFilter(jao);
                    }
                    syncModel();
                    if (!explorerMode) {
                        try {
                            editor.updateImage(false);
                        } catch (IOException ex) {
                            Debug.showErrorDialog(MileNixExplorer.this, ex);
                        }
                    } else {
                        tree.repaint();
                    }
                }
            };
        includeSelectedAction.putValue(Action.ACCELERATOR_KEY, plus);
        // Decides the direction from the first target: if it is included, every target is excluded
        // and AlbumSynchronizer.delete is called for each; otherwise every target is included.
        // Example: an included and an excluded object selected together are both excluded. The
        // selection listener disables this action while nothing is selected, because list.get(0)
        // needs at least one target.
        excludeSelectedAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    LinkedList<MileNixObject> list = getSelectedMileNixObjects();
                    MileNixObject first = list.get(0);
                    boolean include = true;
                    if ((first != null) && first.isIncluded()) {
                        include = false;
                    }
                    AlbumSynchronizer sync = new AlbumSynchronizer(parent.engine);
                    for (MileNixObject jao : list) {
                        if (!include) {
                            sync.delete(jao.ao);
                        }
                        jao.setIncluded(include);
                        applyFilter(jao);
                        syncModel();
                    }
                    if (!explorerMode) {
                        try {
                            editor.updateImage(false);
                        } catch (IOException ex) {
                            Debug.showErrorDialog(MileNixExplorer.this, ex);
                        }
                    } else {
                        tree.repaint();
                    }
                }
            };
        excludeSelectedAction.putValue(Action.ACCELERATOR_KEY, minus);
        // Bound on this panel as well as on the explorer, so minus also reaches it when focus is
        // inside this panel but outside the explorer.
        registerKeyboardAction(excludeSelectedAction, minus, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Stores the check box state as includeOriginal on each selected displayable image, saves
        // it, and calls deleteOriginal on the synchronizer for each, whatever the new state is.
        // maybeShowPopup sets the check state from the clicked object before the menu shows.
        includeOriginalAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    AlbumSynchronizer sync = new AlbumSynchronizer(parent.engine);
                    LinkedList<MileNixObject> list = getSelectedMileNixObjects();
                    for (MileNixObject jao : list) {
                        if (jao.ao.isDisplayableImage()) {
                            AlbumObjectProperties props = jao.ao.getProperties();
                            props.put("includeOriginal", isSelected());
                            props.save();
                            sync.deleteOriginal(jao.ao);
                        }
                    }
                }
            };
        // Applies the check box state as the hidden flag of each selected folder and repaints it;
        // objects that are not folders are skipped.
        hideAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    AlbumSynchronizer sync = new AlbumSynchronizer(parent.engine);
                    LinkedList<MileNixObject> list = getSelectedMileNixObjects();
                    for (MileNixObject jao : list) {
                        if (jao.ao.isFolder()) {
                            jao.ao.setHidden(isSelected());
                            jao.repaint();
                        }
                    }
                }
            };
        rotateLeftAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    adjustOrientation(false);
                }
            };
        rotateRightAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    adjustOrientation(true);
                }
            };
        selectAllAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    explorer.selectionModel.selectAll();
                }
            };
        selectAllAction.putValue(Action.ACCELERATOR_KEY, ctrlA);
        invertSelectionAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    explorer.selectionModel.invertSelection();
                }
            };

        slideShowAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    startSlideshow();
                }
            };

        // Stores the label type in the config, saves the preferences, then invalidates and reloads
        // the current folder so every thumbnail is relabelled; the file name variant below works
        // the same way.
        captionLabelTypeAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    Config.getConfig().setLabelType(Config.LabelType.caption);
                    parent.preferencesWindow.savePreferences();
                    currentFolder.invalidate();
                    viewFolder(currentFolder);
                }
            };

        fileNameLabelTypeAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    Config.getConfig().setLabelType(Config.LabelType.fileName);
                    parent.preferencesWindow.savePreferences();
                    currentFolder.invalidate();
                    viewFolder(currentFolder);
                }
            };

        // Each ordering toggle stores its Ordering on the current folder through setOrdering; the
        // shared ButtonGroup in populateOrderingSubMenu keeps one of them selected at a time.
        orderByNameAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    setOrdering(AlbumObject.Ordering.name);
                }

            };
        orderByDateAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    setOrdering(AlbumObject.Ordering.date);
                }
            };
        orderByCameraDateAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    setOrdering(AlbumObject.Ordering.cameraDate);
                }
            };
        orderByRatingAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    setOrdering(AlbumObject.Ordering.rating);
                }
            };
        customOrderingAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    setOrdering(AlbumObject.Ordering.custom);
                }
            };
        useMileNixOrderingAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    setOrdering(AlbumObject.Ordering.milenix);
                }
            };
        // An IOException from storing the flag is shown, but the folder is still reloaded and its
        // tree node rebuilt.
        reverseOrderingAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        currentFolder.setReverseOrdering(isSelected());
                    } catch (IOException ex) {
                        Debug.showErrorDialog(MileNixExplorer.this, ex);
                    }
                    currentFolder.invalidate();
                    viewFolder(currentFolder);
                    refreshCurrentNode();
                }
            };
        foldersFirstAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        currentFolder.setFoldersFirst(isSelected());
                    } catch (IOException ex) {
                        Debug.showErrorDialog(MileNixExplorer.this, ex);
                    }
                    currentFolder.invalidate();
                    viewFolder(currentFolder);
                }
            };
        orderFoldersByNameAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    setFolderOrdering(AlbumObject.Ordering.name);
                }
            };
        orderFoldersByDateAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    setFolderOrdering(AlbumObject.Ordering.date);
                }
            };
        reverseFolderOrderingAction = new ToggleAction() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        currentFolder.setReverseFolderOrdering(isSelected());
                    } catch (IOException ex) {
                        Debug.showErrorDialog(MileNixExplorer.this, ex);
                    }
                    currentFolder.invalidate();
                    viewFolder(currentFolder);
                    refreshCurrentNode();
                }
            };
        // Shuffles the component array in place through its Arrays.asList view and re-adds the
        // components in the new order. The order is then written back to the folder, and the
        // folder is switched to custom ordering so that order is kept; the ordering menus are
        // updated to match.
        shuffleAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Component[] comps = explorer.getComponents();
                    Collections.shuffle(Arrays.asList(comps));
                    explorer.removeAll();
                    for (Component element : comps) {
                        explorer.add(element);
                    }
                    explorer.validate();
                    explorer.repaint();
                    syncModel();

                    try {
                        currentFolder.setOrdering(AlbumObject.Ordering.custom);
                        customOrderingAction.setSelected(true);
                        handleDisablingOfOrderingMenus();
                    } catch (IOException ex) {
                        Debug.showErrorDialog(MileNixExplorer.this, ex);
                    }
                }
            };

        // Acts on currentFolder, which the tree selection listener keeps equal to the selected
        // node. The parent's own child list is passed back to setChildren after the change.
        // mouseReleased disables this action for the root, whose getParent would be null.
        includeNodeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                currentFolder.setIncluded(true);
                tree.repaint();
                try {
                    currentFolder.getParent().setChildren(currentFolder.getParent().getChildren());
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        };
        excludeNodeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                currentFolder.setIncluded(false);
                tree.repaint();
                try {
                    currentFolder.getParent().setChildren(currentFolder.getParent().getChildren());
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        };
        // Deletes the current folder and selects its parent, so the view moves off the removed
        // folder, then rebuilds that node's children; the action is disabled for the root.
        deleteNodeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    AlbumObject parent = currentFolder.getParent();
                    currentFolder.delete();
                    selectNode(parent);
                    refreshCurrentNode();
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                } catch (PermissionException ex) {
                    JOptionPane.showMessageDialog(MileNixExplorer.this, ex.getMessage(), Msg.get("edit.deleteFilesTitle"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // Starts in-place editing of the lead selected tree node; committing the edit fires
        // treeNodesChanged, which the listener installed in setRootFolder handles.
        renameNodeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                tree.startEditingAtPath(tree.getLeadSelectionPath());
            }
        };

        // Most bindings use WHEN_IN_FOCUSED_WINDOW so they work anywhere in the window, while
        // Enter and backspace use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT and fire only when focus is
        // inside the explorer.
        explorer.registerKeyboardAction(selectAllAction,
                                        "selectAllAction", ctrlA,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);

        explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(backspace, "parentFolder");
        explorer.getActionMap().put("parentFolder", parentFolderAction);

        explorer.registerKeyboardAction(renameAction,
                                        "editNameAction", f2,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);

        explorer.registerKeyboardAction(openAction,
                                        "openAction", enter,
                                        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        explorer.registerKeyboardAction(propertiesAction,
                                        "propertiesAction", altEnter,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(newFolderAction,
                                        "newFolderAction", ctrlShiftN,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(propertiesAction,
                                        "propertiesAction", altGrEnter,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(deleteAction,
                                        "deleteAction", Platform.isMac() ? cmdBackspace : delete,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(closeFilterBarAction,
                                        "closeFilterBarAction", escape,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(includeSelectedAction,
                                        "includeSelectedAction", plus,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(excludeSelectedAction,
                                        "excludeSelectedAction", minus,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        contentPane.registerKeyboardAction(refreshAction,
                                           "update", f5,
                                           JComponent.WHEN_IN_FOCUSED_WINDOW);

        componentPopup.add(openAction);
        componentPopup.add(showInFilesystemAction);
        componentPopup.add(invertSelectionAction);
        componentPopup.add(slideShowAction);
        imageFiltersMenu = new JMenu(Msg.get("edit.filtersHeading"));
        imageFiltersMenu.add(copyFiltersAction);
        imageFiltersMenu.add(pasteFiltersAction);
        imageFiltersMenu.add(removeFiltersAction);
        componentPopup.addSeparator();
        componentPopup.add(imageFiltersMenu);
        componentPopup.addSeparator();
        componentPopup.add(rotateLeftAction);
        componentPopup.add(rotateRightAction);
        componentPopup.addSeparator();
        componentPopup.add(excludeSelectedAction);
        componentPopup.add(hideAction.createJCheckBoxMenuItem());
        componentPopup.add(includeOriginalAction.createJCheckBoxMenuItem());
        componentPopup.addSeparator();
        useAsFolderThumbnailMenuItem = new JCheckBoxMenuItem(useAsFolderThumbnailAction);
        componentPopup.add(saveCopyAsAction);
        componentPopup.add(useAsFolderThumbnailMenuItem);
        componentPopup.add(convertLinkToCopyAction);
        componentPopup.add(deleteAction);
        componentPopup.add(renameAction);
        componentPopup.addSeparator();
        componentPopup.add(propertiesAction);

        // Reduced menu for objects whose file is missing; it leads with repairing the link and
        // leaves out image-only actions.
        brokenLinkPopup.add(repairLinkAction);
        brokenLinkPopup.add(invertSelectionAction);
        brokenLinkPopup.addSeparator();
        brokenLinkPopup.add(excludeSelectedAction);
        brokenLinkPopup.addSeparator();
        brokenLinkPopup.add(deleteAction);
        brokenLinkPopup.add(renameAction);

        explorerPopup.add(pasteAction);
        explorerPopup.add(selectAllAction);
        explorerPopup.add(slideShowAction);

        // The submenus must be populated before setTexts, which sets the ordering submenu titles,
        // and the ordering submenu must be filled before the folder ordering submenu, whose
        // population runs handleDisablingOfOrderingMenus over both.
        labelTypeSubMenu = new JMenu();
        populateLabelTypeSubMenu(labelTypeSubMenu);
        orderingSubMenu = new JMenu();
        folderOrderingSubMenu = new JMenu();
        populateOrderingSubMenu(orderingSubMenu);
        populateFolderOrderingSubMenu(folderOrderingSubMenu);


        explorerPopup.addSeparator();
        // Both check box items take their button models from the preferences window, so toggling
        // either place updates the other; the address bar's initial visibility is read from that
        // shared model.
        addressBarMenuItem = new JCheckBoxMenuItem(addressBarAction);
        addressBarMenuItem.setModel(parent.preferencesWindow.addressBar.getModel());
        addressBar.setVisible(addressBarMenuItem.isSelected());
        filterBarMenuItem = new JCheckBoxMenuItem(filterBarAction);
        largeThumbnailsMenuItem = new JCheckBoxMenuItem(largeThumbnailsAction);
        largeThumbnailsMenuItem.setModel(parent.preferencesWindow.largeThumbnails.getModel());
        explorerPopup.add(addressBarMenuItem);
        explorerPopup.add(filterBarMenuItem);
        explorerPopup.add(largeThumbnailsMenuItem);
        explorerPopup.add(labelTypeSubMenu);
        hideExcludedMenuItem = new JCheckBoxMenuItem(hideExcludedAction);
        explorerPopup.add(hideExcludedMenuItem);
        explorerPopup.add(orderingSubMenu);
        explorerPopup.add(folderOrderingSubMenu);
        explorerPopup.addSeparator();
        explorerPopup.add(templatesMenu);
        explorerPopup.add(newFolderAction);
        explorerPopup.addSeparator();
        explorerPopup.add(refreshAction);
        explorerPopup.addSeparator();
        explorerPopup.add(propertiesAction);

        treeNodePopup.add(excludeNodeAction);
        treeNodePopup.add(includeNodeAction);
        treeNodePopup.add(deleteNodeAction);
        treeNodePopup.add(renameNodeAction);
        treeNodePopup.addSeparator();
        treeNodePopup.add(propertiesAction);

        // setTexts dereferences every action and menu it names, so it runs only after all of them
        // have been created above.
        Msg.maintainTranslated(this);
        setTexts();

        // A press in empty space starts a rubber band at the press point and clears the selection
        // unless the menu shortcut key or Shift is held. Release drops the band and resets every
        // thumbnail's banded state. Popups are checked on both press and release because platforms
        // differ on which of the two is the popup trigger.
        MouseAdapter mouseOnExplorerAdapter =
            new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    startingPoint = e.getPoint();
                    explorer.rubberband = new Rectangle(startingPoint);
                    if (!isPortableControlDown(e) && !e.isShiftDown()) {
                        explorer.selectionModel.deselectAll();
                    }
                    handlePasteActionEnabling();
                    maybeShowPopup(e, explorerPopup);
                }
                public void mouseReleased(MouseEvent e) {
                    explorer.rubberband = null;
                    explorer.repaint();
                    Component[] comps = explorer.getComponents();
                    for (Component element : comps) {
                        // The cast relies on the explorer holding only MileNixObject components,
                        // which viewFolder and addJAO add.
                        MileNixObject jao = (MileNixObject) element;
                        jao.resetRubberbanded();
                    }
                    handlePasteActionEnabling();
                    maybeShowPopup(e, explorerPopup);
                }
            };
        explorer.addMouseListener(mouseOnExplorerAdapter);

        // Recomputes the band from the anchor and the current point. A thumbnail counts as banded
        // when the overlap exceeds a quarter of both its width and its height. Example: for a 100
        // by 120 thumbnail, an overlap of 30 by 31 qualifies, while 25 by 60 does not, since 25 is
        // not above 25.
        MouseMotionAdapter mouseMotionOnExplorerAdapter =
            new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e)
                {
                    points2rect(startingPoint,
                                e.getPoint(),
                                explorer.rubberband);
                    explorer.scrollRectToVisible(new Rectangle(e.getPoint()));
                    Component[] comps = explorer.getComponents();
                    Rectangle cr = new Rectangle();
                    for (Component element : comps)
                    {
                        MileNixObject jao = (MileNixObject) element;
                        cr.x = jao.getX();
                        cr.y = jao.getY();
                        cr.width = jao.getWidth();
                        cr.height = jao.getHeight();
                        Rectangle intersection = explorer.rubberband.intersection(cr);
                        jao.setRubberbanded(intersection.width > cr.width / 4 &&
                                            intersection.height > cr.height / 4);
                    }
                    explorer.repaint();
                }
                // Moving over empty explorer space hides the glass edit button, which thumbnails
                // attach only while the mouse is over them.
                public void mouseMoved(MouseEvent e) {
                    glassEditButton.setVisible(false);
                }
            };
        explorer.addMouseMotionListener(mouseMotionOnExplorerAdapter);

        mouseMotionOnComponentListener = new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                }
                // Attaches the single glass edit button to whichever thumbnail the mouse moves
                // over.
                public void mouseMoved(MouseEvent e) {
                    MileNixObject jao = (MileNixObject) e.getComponent();
                    jao.attachEditButton(glassEditButton);
                }
            };

        // Click selection works as follows. A menu shortcut click toggles one object. A Shift
        // click selects the range from the last non-Shift click to this object. A plain click on
        // an unselected object makes it the only selection, and a plain click on a selected one
        // keeps the current selection. Example: a plain click on index 2 and then a Shift click on
        // index 5 reselects the range between them.
        mouseOnComponentAdapter =
            new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    MileNixObject jao = (MileNixObject) e.getComponent();
                    // Records whether the object was selected before this press; mouseReleased
                    // starts name editing only in that case.
                    explorer.selectionModel.wasAlreadySelected = jao.isSelected();
                    // A press that is also the popup trigger is not treated as a toggle, even with
                    // the shortcut key held.
                    if (isPortableControlDown(e) && !e.isPopupTrigger()) {
                        jao.setSelected(!jao.isSelected());
                    } else if (e.isShiftDown()) {
                        int clickedIndex = explorer.selectionModel.indexOf(jao);
                        explorer.selectionModel.deselectAll();
                        explorer.selectionModel.selectRange(explorer.selectionModel.lastClickedIndex, clickedIndex);
                    } else {
                        if (!jao.isSelected()) {
                            explorer.selectionModel.deselectAll();
                        }
                        jao.setSelected(true);
                    }
                    explorer.selectionModel.setFocusedObject(jao);
                    // lastClickedIndex is not moved on Shift clicks, so successive Shift clicks
                    // all extend from the same anchor.
                    if (!e.isShiftDown()) {
                        explorer.selectionModel.lastClickedIndex = explorer.selectionModel.indexOf(jao);
                    }
                    maybeShowPopup(e, componentPopup);
                }
                public void mouseReleased(MouseEvent e) {
                    MileNixObject jao = (MileNixObject)
                        e.getComponent();
                    if (!maybeShowPopup(e, componentPopup) &&
                        !isPortableControlDown(e) && !e.isShiftDown()) {
                        Point p = e.getPoint();
                        // Starts editing only on a plain release over the name editor's area of an
                        // object that was already selected before the press.
                        if (jao.editor.getBounds().contains(p) && explorer.selectionModel.wasAlreadySelected) {
                            jao.setEditing(true);
                        }
                    }
                }
                public void mouseClicked(MouseEvent e) {
                    MileNixObject jao = (MileNixObject) e.getComponent();
                    // A double click outside the name editor opens the object; a double click on
                    // the name is left to the editor.
                    if (e.getClickCount() == 2 && !jao.editor.getBounds().contains(e.getPoint())) {
                        open(jao);
                    }
                }
                // Converts the exit point to parent coordinates and hides the button only when
                // that point lies outside this thumbnail; an exit into a child, such as the glass
                // button itself, keeps the button shown.
                public void mouseExited(MouseEvent e) {
                    MileNixObject jao = (MileNixObject)
                        e.getComponent();
                    Point p = e.getPoint();
                    p.translate(jao.getX(), jao.getY());
                    if (!jao.getBounds().contains(p)) {
                        glassEditButton.setVisible(false);
                    }
                }
            };

        mouseOnTreeAdapter = new MouseAdapter()
        {
            // A press clears the explorer selection and expands the pressed node. For any button
            // but the first it also selects that node, so a right click targets it, and the first
            // button is left to the tree's own selection handling.
            public void mousePressed(MouseEvent e)
            {
                explorer.selectionModel.deselectAll();
                final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    tree.expandPath(path);
                }
                if (e.getButton() != MouseEvent.BUTTON1) {
                    tree.getSelectionModel().setSelectionPath(path);
                }
                if (e.isPopupTrigger() &&
                    tree.getPathForLocation(e.getX(), e.getY()) != null) {

                    treeNodePopup.show(e.getComponent(), e.getX(), e.getY());
                }

            }

            public void mouseReleased(MouseEvent e) {
                // Enables the node actions for the closest path: include, exclude and delete are
                // off for the root, which is a path of length one, and properties and edit mode
                // need fewer than two selected nodes. The explorer card is shown afterwards.
                final TreePath tp = tree.getClosestPathForLocation(e.getX(), e.getY());
                if (tp != null) {
                    final boolean rootSelected = tp.getPathCount() == 1;
                    includeNodeAction.setEnabled(!rootSelected);
                    excludeNodeAction.setEnabled(!rootSelected);
                    propertiesAction.setEnabled(tree.getSelectionCount() < 2);
                    editModeAction.setEnabled(tree.getSelectionCount() < 2);
                    deleteNodeAction.setEnabled(!rootSelected);
                    setExplorerView();
                    if (e.isPopupTrigger() &&
                        tree.getPathForLocation(e.getX(), e.getY()) != null) {

                        treeNodePopup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
            public void mouseClicked(MouseEvent e)
            {
                // A double click on empty tree space, away from any node, opens the frame's
                // settings action.
                if (e.getClickCount() == 2)
                {
                    if (tree.getPathForLocation(e.getX(), e.getY()) == null) {
                        parent.actions.settingsAction.actionPerformed(null);
                    }
                }
            }
        };


        // When keyboard focus reaches a thumbnail other than the focused object, it is scrolled
        // into view and, unless it is already the single selection, selected through a synthetic
        // plain mouse press. If focus arrived by tab cycling, the name editor opens and the flag
        // is reset, so only that one step starts editing.
        componentFocusListener = new FocusListener() {
                public void focusGained(FocusEvent e) {
                    MileNixObject jao = (MileNixObject) e.getSource();
                    if (jao == explorer.selectionModel.getFocusedObject()) {
                        return;
                    }
                    explorer.scrollRectToVisible(jao.getBounds());
                    MileNixObject selected = explorer.selectionModel.getSingleSelected();
                    if (selected != jao) {
                        MouseEvent me = new MouseEvent(jao, -1, 0, 0, 0, 0, 1, false);
                        mouseOnComponentAdapter.mousePressed(me);
                        if (MileNixObject.tabCycling) {
                            jao.setEditing(true);
                            MileNixObject.tabCycling = false;
                        }
                    }
                }
                public void focusLost(FocusEvent e) {
                    MileNixObject jao = (MileNixObject) e.getSource();
                }
        };

        // Draws each node with the default renderer, but with leaf passed as false so every folder
        // gets a folder icon. Nodes whose album object has an empty name render blank, and the
        // root gets the album icon. A node is greyed when it or any ancestor up to the root is
        // excluded.
        DefaultTreeCellRenderer folderRenderer = new DefaultTreeCellRenderer() {
                {
                    setBackgroundNonSelectionColor(MileNixColor.albumHighlight);
                }
                private ImageIcon albumIcon =
                    new ImageIcon(RemoteFSTreeCellRenderer.class
                                  .getResource("images/publish/book_blue.png"));
                public Component getTreeCellRendererComponent(
            JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {

            JComponent renderer = (JComponent)
                super.getTreeCellRendererComponent(
                    tree, value, selected,
                    expanded, false, row, hasFocus);
            if (value instanceof FolderTreeNode) {
                FolderTreeNode node = (FolderTreeNode) value;
                AlbumObject ao = node.getAlbumObject();
                if (ao.getName().length() == 0) {
                    return new JLabel();
                }
                if (node.isRoot()) {
                    setIcon(albumIcon);
                }
                do {
                    if (!ao.isIncluded()) {
                        renderer.setForeground(SystemColor.textInactiveText);
                    }
                    ao = ao.getParent();
                } while (ao != null);
            }
            return renderer;
        }
        };
        tree.setCellRenderer(folderRenderer);

        // The editor reuses the folder renderer and allows editing the root, whose rename the tree
        // model listener in setRootFolder handles.
        AutoSelectingTreeCellEditor editor = new AutoSelectingTreeCellEditor(tree, folderRenderer);
        editor.rootEditable = true;
        tree.setCellEditor(editor);

        // Views the folder of the newly selected node unless it is already current; this skips a
        // second rebuild when code such as gotoPath selects a node and views the folder itself.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(final TreeSelectionEvent e) {
                    FolderTreeNode node =
                        (FolderTreeNode) e.getPath().getLastPathComponent();
                    AlbumObject ao = node.getAlbumObject();
                    if (ao != currentFolder) {
                        viewFolder(ao);
                    }

                }
            });
        tree.addMouseListener(mouseOnTreeAdapter);

        // Started once per panel; the thread is a daemon and runs for the life of the application.
        RenderThread rt = new RenderThread();
        rt.start();

        // Starts at 640 by 480 and is replaced with a cache sized to the edit image panel each
        // time that panel is resized.
        imageCache = new ImageCache(IMAGE_CACHE_SIZE, new Dimension(640, 480));
        this.editor.imagePanel.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    imageCache = new ImageCache(IMAGE_CACHE_SIZE, e.getComponent().getSize());
                }
            });

        // Keeps action states in step with the selection. With exactly one object selected, the
        // image-only actions follow whether it is a displayable non-folder image, and the folder
        // thumbnail action also accepts an object with a representing icon file. With zero or
        // several selected, those single-object actions are off, while the filters menu and
        // rotation stay on whenever something is selected. Edit and properties require at most one
        // selected object.
        explorer.selectionModel.addSelectionListener(new SelectionListener() {
                public void selectionChange(ExplorerSelectionModel model) {
                    final boolean selected = model.getSelectionCount() > 0;
                    includeSelectedAction.setEnabled(selected);
                    excludeSelectedAction.setEnabled(selected);
                    deleteAction.setEnabled(selected);
                    MileNixObject jao = model.getSingleSelected();
                    if (jao != null) {
                        updateRotateActions(jao.ao);
                        useAsFolderThumbnailAction.setEnabled(jao.ao.isDisplayableImage() || jao.ao.getRepresentingIconFile() != null);
                        imageFiltersMenu.setEnabled(!jao.ao.isFolder() && jao.ao.isDisplayableImage());
                        saveCopyAsAction.setEnabled(!jao.ao.isFolder() && jao.ao.isDisplayableImage());
                        copyFiltersAction.setEnabled(!jao.ao.isFolder() && jao.ao.isDisplayableImage());
                    } else {
                        imageFiltersMenu.setEnabled(selected);
                        rotateLeftAction.setEnabled(selected);
                        rotateRightAction.setEnabled(selected);
                        useAsFolderThumbnailAction.setEnabled(false);
                        saveCopyAsAction.setEnabled(false);
                        copyFiltersAction.setEnabled(false);
                    }
                    editModeAction.setEnabled(model.getSelectionCount() <= 1);
                    propertiesAction.setEnabled(model.getSelectionCount() <= 1);
                    updateStatusBar(model);
                }
            });
    }


    /**
     * Switches rotation and include/exclude together; the next selection change may set them again
     * individually through the selection listener.
     */
    void setTopBarActionsEnabled(boolean enabled) {
        rotateLeftAction.setEnabled(enabled);
        rotateRightAction.setEnabled(enabled);
        includeSelectedAction.setEnabled(enabled);
        excludeSelectedAction.setEnabled(enabled);
    }

    void updateStatusBar() {
        updateStatusBar(explorer.selectionModel);
    }

    /**
     * Counts excluded and visible thumbnails. With nothing selected, the status bar shows the
     * visible count plus the excluded count if there are any; otherwise it shows the number
     * selected. The no-matching-items background text appears when nothing is visible although
     * included objects exist. Example: 10 objects with 3 excluded, and the filter hiding all the
     * rest, gives total 7 and visible 0, so the text is shown.
     */
    void updateStatusBar(ExplorerSelectionModel selectionModel) {
        int total = explorer.getComponentCount();
        int excluded = 0;
        int visible = 0;
        Component[] comps = explorer.getComponents();
        for (Component element : comps) {
            MileNixObject jao = (MileNixObject) element;
            if (!jao.ao.isIncluded()) {
                excluded++;
            }
            if (jao.isVisible()) {
                visible++;
            }
        }
        total -= excluded;
        int selected = selectionModel.getSelectedObjects().size();
        if (selected == 0) {
            String s = "" + visible + " " + Msg.get("ui.objects");
            if (excluded > 0) {
                s += " (" + excluded + " " + Msg.get("ui.excluded") + ")";
            }
            parent.statusBar.setText(s);
        } else {
            parent.statusBar.setText("" + selected + " " + Msg.get("ui.objectsSelected"));
        }
        if (visible == 0 && total > 0) {
            explorer.setBackgroundText(Msg.get("ui.noMatchingItems"));
        } else {
            explorer.setBackgroundText(null);
        }
    }


    /**
     * In explorer mode returns the selection model's list. In edit mode it wraps the editor's
     * object in a new MileNixObject, which is never added to the explorer, so the actions act on
     * the edited image.
     */
    private LinkedList<MileNixObject> getSelectedMileNixObjects() {
        LinkedList<MileNixObject> list;
        if (explorerMode) {
            list = explorer.selectionModel.getSelectedObjects();
        } else {
            list = new LinkedList<MileNixObject>();
            list.add(new MileNixObject(editor.ao, explorer));
        }
        return list;
    }

    @Override
    public JPopupMenu getComponentPopupMenu() {
        // Returns the thumbnail popup; maybeShowPopup updates its items before each showing.
        return componentPopup;
    }

    /**
     * Linear search over the explorer's components by equals; returns null when no shown object
     * matches, as when the folder was left or the object was never shown.
     */
    MileNixObject getMileNixObject(AlbumObject ao) {
        Component[] comps = explorer.getComponents();
        for (Component element : comps) {
            MileNixObject jao = (MileNixObject) element;
            if (jao.ao.equals(ao)) {
                return jao;
            }
        }
        return null;
    }

    /**
     * Mirrors the current folder's stored ordering into the toggle actions. An ordering outside
     * the six checked values leaves the previous toggle as it was, and so does a folder ordering
     * other than name or date.
     */
    void updateOrderingMenus()
    {
        if (currentFolder != null) {
            AlbumObject.Ordering ordering = currentFolder.getOrdering();
            if (ordering == AlbumObject.Ordering.name) {
                orderByNameAction.setSelected(true);
            } else if (ordering == AlbumObject.Ordering.date) {
                orderByDateAction.setSelected(true);
            } else if (ordering == AlbumObject.Ordering.cameraDate) {
                orderByCameraDateAction.setSelected(true);
            } else if (ordering == AlbumObject.Ordering.rating) {
                orderByRatingAction.setSelected(true);
            } else if (ordering == AlbumObject.Ordering.custom) {
                customOrderingAction.setSelected(true);
            } else if (ordering == AlbumObject.Ordering.milenix) {
                useMileNixOrderingAction.setSelected(true);
            }
            reverseOrderingAction.setSelected(currentFolder.isReverseOrdering());
            foldersFirstAction.setSelected(currentFolder.isFoldersFirst());
            AlbumObject.Ordering folderOrdering = currentFolder.getFolderOrdering();
            if (folderOrdering == AlbumObject.Ordering.name) {
                orderFoldersByNameAction.setSelected(true);
            } else if (folderOrdering == AlbumObject.Ordering.date) {
                orderFoldersByDateAction.setSelected(true);
            }
            reverseFolderOrderingAction.setSelected(currentFolder.isReverseFolderOrdering());
        }
    }

    /**
     * Reverse ordering and folders-first are enabled only when neither custom nor milenix ordering
     * is selected, and the three folder ordering controls additionally need folders-first checked.
     * Example: name ordering with folders-first off enables reverse and folders-first but disables
     * the folder controls.
     */
    void handleDisablingOfOrderingMenus() {
        boolean sortedByAttribute = (!customOrderingAction.isSelected() && !useMileNixOrderingAction.isSelected());
        reverseOrderingAction.setEnabled(sortedByAttribute);
        foldersFirstAction.setEnabled(sortedByAttribute);
        boolean foldersFirst = foldersFirstAction.isSelected();
        orderFoldersByNameAction.setEnabled(sortedByAttribute && foldersFirst);
        orderFoldersByDateAction.setEnabled(sortedByAttribute && foldersFirst);
        reverseFolderOrderingAction.setEnabled(sortedByAttribute && foldersFirst);
    }

    /**
     * A failed store is reported, yet the folder is still invalidated and reloaded, so the view
     * shows whatever ordering the folder now holds, and its tree node is rebuilt as well.
     */
    private void setOrdering(AlbumObject.Ordering ordering) {
        try {
            currentFolder.setOrdering(ordering);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        currentFolder.invalidate();
        viewFolder(currentFolder);
        refreshCurrentNode();
    }

    private void setFolderOrdering(AlbumObject.Ordering folderOrdering) {
        try {
            currentFolder.setFolderOrdering(folderOrdering);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        currentFolder.invalidate();
        viewFolder(currentFolder);
        refreshCurrentNode();
    }

    /**
     * Both radio items share a ButtonGroup, and the initial selection comes from the config:
     * caption when the config holds the caption type, file name otherwise.
     */
    public void populateLabelTypeSubMenu(JMenu menu) {
        ButtonGroup bg = new ButtonGroup();
        JRadioButtonMenuItem item = fileNameLabelTypeAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        item = captionLabelTypeAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        if (Config.getConfig().getLabelType() == Config.LabelType.caption) {
            captionLabelTypeAction.setSelected(true);
        } else {
            fileNameLabelTypeAction.setSelected(true);
        }
    }

    public void populateOrderingSubMenu(JMenu menu) {
        ButtonGroup bg = new ButtonGroup();
        JRadioButtonMenuItem item = orderByNameAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        item = orderByDateAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        item = orderByCameraDateAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        item = orderByRatingAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        item = customOrderingAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        item = useMileNixOrderingAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        menu.add(reverseOrderingAction.createJCheckBoxMenuItem());
        menu.add(shuffleAction);
    }

    /**
     * Ends with handleDisablingOfOrderingMenus, so the enabled state of all ordering items is set
     * once both submenus have been filled.
     */
    public void populateFolderOrderingSubMenu(JMenu menu) {
        menu.add(foldersFirstAction.createJCheckBoxMenuItem());
        ButtonGroup bg = new ButtonGroup();
        JRadioButtonMenuItem item;
        item = orderFoldersByNameAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        item = orderFoldersByDateAction.createJRadioButtonMenuItem();
        bg.add(item);
        menu.add(item);
        menu.add(reverseFolderOrderingAction.createJCheckBoxMenuItem());
        handleDisablingOfOrderingMenus();
    }

    /**
     * Tests the platform's menu shortcut modifier, which is Command on Mac and Ctrl elsewhere, so
     * multi-selection uses the native key.
     */
    public static boolean isPortableControlDown(MouseEvent e) {
        return (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;
    }

    /**
     * Assigns localized names and tooltips; each action and menu named here must already exist,
     * which is why init calls it after the popups are built.
     */
    public void setTexts() {
        pasteAction.putValue(Action.NAME, Msg.get("edit.paste"));
        useAsFolderThumbnailAction.putValue(Action.NAME, Msg.get("edit.folderThumbnail"));
        useAsFolderThumbnailAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("edit.folderThumbnailToolTip"));
        convertLinkToCopyAction.putValue(Action.NAME, Msg.get("edit.convertLinkToCopy"));
        renameAction.putValue(Action.NAME, Msg.get("edit.renameFile"));
        newFolderAction.putValue(Action.NAME, Msg.get("edit.newFolder"));
        refreshAction.putValue(Action.NAME, Msg.get("edit.update"));
        openAction.putValue(Action.NAME, Msg.get("edit.open"));
        repairLinkAction.putValue(Action.NAME, Msg.get("edit.repairLink"));
        showInFilesystemAction.putValue(Action.NAME, Msg.get("edit.showInFilesystem"));
        editModeAction.putValue(Action.NAME, Msg.get("ui.editMode"));
        explorerAction.putValue(Action.NAME, Msg.get("ui.explorerMode"));
        hideExcludedAction.putValue(Action.NAME, Msg.get("edit.hideExcluded"));
        largeThumbnailsAction.putValue(Action.NAME, Msg.get("edit.largeThumbnails"));
        deleteAction.putValue(Action.NAME, Msg.get("edit.delete"));
        includeSelectedAction.putValue(Action.NAME, Msg.get("edit.include"));
        excludeSelectedAction.putValue(Action.NAME, Msg.get("edit.exclude"));
        excludeSelectedAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("edit.excludeToolTip"));
        hideAction.putValue(Action.NAME, Msg.get("edit.hide"));
        includeOriginalAction.putValue(Action.NAME, Msg.get("edit.includeOriginal"));
        rotateLeftAction.putValue(Action.NAME, Msg.get("edit.rotateLeftToolTip"));
        rotateLeftAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("edit.rotateLeftToolTip"));
        rotateRightAction.putValue(Action.NAME, Msg.get("edit.rotateRightToolTip"));
        rotateRightAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("edit.rotateRightToolTip"));
        selectAllAction.putValue(Action.NAME, Msg.get("edit.selectAll"));
        invertSelectionAction.putValue(Action.NAME, Msg.get("edit.invertSelection"));
        slideShowAction.putValue(Action.NAME, Msg.get("edit.runSlideshow"));
        orderByNameAction.putValue(Action.NAME, Msg.get("ui.nameOrdering"));
        orderByDateAction.putValue(Action.NAME, Msg.get("ui.dateOrdering"));
        orderByCameraDateAction.putValue(Action.NAME, Msg.get("edit.cameraDateOrdering"));
        orderByRatingAction.putValue(Action.NAME, Msg.get("edit.ratingOrdering"));
        customOrderingAction.putValue(Action.NAME, Msg.get("edit.customOrdering"));
        useMileNixOrderingAction.putValue(Action.NAME, Msg.get("edit.milenixOrdering"));
        reverseOrderingAction.putValue(Action.NAME, Msg.get("edit.reverseOrdering"));
        foldersFirstAction.putValue(Action.NAME, Msg.get("edit.foldersFirst"));
        orderFoldersByNameAction.putValue(Action.NAME, Msg.get("ui.nameOrdering"));
        orderFoldersByDateAction.putValue(Action.NAME, Msg.get("ui.dateOrdering"));
        reverseFolderOrderingAction.putValue(Action.NAME, Msg.get("edit.reverseOrdering"));
        shuffleAction.putValue(Action.NAME, Msg.get("edit.shuffleOrdering"));
        includeNodeAction.putValue(Action.NAME, Msg.get("edit.include"));
        excludeNodeAction.putValue(Action.NAME, Msg.get("edit.exclude"));
        deleteNodeAction.putValue(Action.NAME, Msg.get("edit.delete"));
        renameNodeAction.putValue(Action.NAME, Msg.get("edit.renameFile"));
        orderingSubMenu.setText(Msg.get("edit.orderBy"));
        folderOrderingSubMenu.setText(Msg.get("edit.orderFoldersBy"));
        saveCopyAsAction.putValue(Action.NAME, Msg.get("edit.saveCopyAs"));
        templatesMenu.setText(Msg.get("edit.newPage"));
    }

    /**
     * @param right rotate the selected images right if true, otherwise left
     */
    private void adjustOrientation(boolean right) {
        // The cache is cleared first so no entry keeps the old orientation. In explorer mode each
        // selected object is rotated, and only the first failure shows a dialog, so a batch with
        // many failing files yields one message. In edit mode the edited image is rotated and the
        // edit view refreshed after a second clear.
        imageCache.clear();
        if (explorerMode) {
            int errorCounter = 0;
            LinkedList<MileNixObject> list = getSelectedMileNixObjects();
            for (MileNixObject jao : list) {
                try {
                    if (right) {
                        jao.ao.rotateRight();
                    } else {
                        jao.ao.rotateLeft();
                    }
                } catch (IOException ex) {
                    if (++errorCounter == 1) {
                        Exception ex2 = new Exception(Msg.get("edit.rotateError"), ex);
                        Debug.showFriendlyErrorDialog(this, ex2);
                    }
                }
            }
        } else {
            try {
                if (right) {
                    editor.ao.rotateRight();
                } else {
                    editor.ao.rotateLeft();
                }
                imageCache.clear();
                editor.updateImage(false);
            } catch (IOException ex) {
                Exception ex2 = new Exception(Msg.get("edit.rotateError"), ex);
                Debug.showFriendlyErrorDialog(this, ex2);
            }
        }
    }

    /**
     * Iterates all album objects of the folder album object (recursively), checks
     * whether they are links with a non existing target, and in
     * that case, looks in newParent for a file with
     * matching name (the target name), and if so, repairs the link.
     */
    private void repairAllBrokenLinks (AlbumObject folder, File newParent) throws IOException {
        // Recurses into every subfolder. A broken link whose target name exists directly inside
        // newParent is repointed there; other links are left as they are. Example: after one link
        // is repaired into a new directory, a sibling broken link whose target is b.jpg is
        // repaired if b.jpg also exists in that directory.
        List<AlbumObject> children = folder.getChildren();
        for (AlbumObject ao : children) {
            if (ao.isLink()) {
                if (!ao.getFile().exists()) {
                    LinkFile link = (LinkFile) ao.getFile();
                    File newTarget = new File(newParent, link.getTargetName());
                    if (newTarget.exists()) {
                        ao.repairLink(newTarget);
                    }
                }
            }
            if (ao.isFolder()) {
                repairAllBrokenLinks(ao, newParent);
            }
        }
    }


    void open(MileNixObject jao) {
        // Opening depends on the kind of object: a link with a missing target starts a repair, a
        // folder is selected in the tree, a displayable image opens the edit view, a web page
        // opens in the text editor, and anything else goes to the system through BrowserLauncher.
        if (jao == null) {
            return;
        }
        if (!jao.ao.getFile().exists() && jao.ao.getFile() instanceof LinkFile) {
            LinkFile link = (LinkFile) jao.ao.getFile();
            // Walks up from the link's path to the nearest existing ancestor, so the chooser
            // starts there, then proposes the target name beside the link.
            File closestFile = link;
            while (!closestFile.exists() && closestFile.getParentFile() != null) {
                closestFile = closestFile.getParentFile();
            }
            JFileChooser chooser = new JFileChooser(closestFile);
            chooser.setSelectedFile(new File(link.getParentFile(), link.getTargetName()));
            chooser.setDialogTitle(Msg.get("edit.locateTargetFile", link.getTargetName()));
            int returnVal = chooser.showDialog(this, Msg.get("ok"));
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    File targetFile = chooser.getSelectedFile();
                    if (!targetFile.exists()) {
                        // Selected file doesn't exist - look for the target name in the current directory
                        File f = new File(chooser.getCurrentDirectory(), link.getTargetName());
                        if (f.exists()) {
                            targetFile = f;
                        }
                    } else if (targetFile.isDirectory()){
                        // A directory was selected - append the target name
                        File f = new File(targetFile, link.getTargetName());
                        if (f.exists()) {
                            targetFile = f;
                        }
                    }
                    // When the repair succeeds, the other broken links under the current folder
                    // are repaired against the same directory, so fixing one moved file also fixes
                    // siblings that moved with it.
                    if (jao.ao.repairLink(targetFile)) {
                        repairAllBrokenLinks(currentFolder, targetFile.getParentFile());
                    }
                } catch (IOException ex) {
                    Debug.showErrorDialog(this, ex);
                }
                // The folder is reloaded even when the repair failed or threw, so the thumbnails
                // show the link's current state.
                viewFolder(currentFolder);
            }
        } else if (jao.ao.isFolder()) {
            selectNode(jao.ao);
        } else if (jao.ao.isDisplayableImage()) {
            setEditView(jao.ao);
        } else if (jao.ao.getCategory() == Category.webPage) {
            TextEditor.openDocument(jao.ao.getFile());
        } else {
            try {
                BrowserLauncher.openLocal(jao.ao.getFile());
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        }
    }

    /**
     * When nothing is selected, the current folder's node is selected first. The node's children
     * are dropped and reloaded lazily, and nodeStructureChanged tells the tree. The selection is
     * then set again, because the structure change can clear it.
     */
    void refreshCurrentNode() {
        FolderTreeNode node = (FolderTreeNode) tree.getLastSelectedPathComponent();
        if (node == null) {
            selectNode(currentFolder);
            node = (FolderTreeNode) tree.getLastSelectedPathComponent();
        }
        refreshFrom(node);
        final TreePath selTP = new TreePath(node.getPath());
        tree.setSelectionPath(selTP);
    }

    /**
     * Drops the node's children so its next getChildCount reloads them from the album object, and
     * notifies the model so the tree asks again.
     */
    void refreshFrom(FolderTreeNode node) {
        node.invalidate();
        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
    }

    /**
     * Passes the explorer's current component order as the current folder's children, which
     * records reordering, shuffling and inclusion changes there; before any folder is viewed it
     * does nothing.
     */
    public void syncModel() {
        LinkedList<AlbumObject> children = new LinkedList<AlbumObject>();
        Component[] comps = explorer.getComponents();
        for (Component element : comps) {
            MileNixObject jao = (MileNixObject) element;
            children.add(jao.ao);
        }
        try {
            if (currentFolder != null) {
                currentFolder.setChildren(children);
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
        return;
    }

    /**
     * Breadth-first search from the root that compares files rather than objects, so an album
     * object equal by file matches even as a different instance; the first match is selected and
     * expanded.
     */
    void selectNode(AlbumObject current) {
        FolderTreeNode rootNode = (FolderTreeNode) tree.getModel().getRoot();
        Enumeration allChildren = rootNode.breadthFirstEnumeration();
        while (allChildren.hasMoreElements()) {
            FolderTreeNode child = (FolderTreeNode) allChildren.nextElement();
            AlbumObject ao = child.getAlbumObject();
            if (ao.getFile().equals(current.getFile())) {
                TreeSelectionModel sm = tree.getSelectionModel();
                TreePath path = new TreePath(child.getPath());
                sm.setSelectionPath(path);
                tree.expandPath(path);
                break;
            }
        }
        return;
    }

    /**
     * With zero or one object selected, the show covers every visible non-folder thumbnail and
     * starts at the selected one if there is one. With several selected, it covers only those that
     * are visible and not folders. Example: one selected image among eight visible images starts
     * at that image and includes all eight.
     */
    public void startSlideshow() {
        LinkedList<AlbumObject> slides = new LinkedList<AlbumObject>();
        LinkedList<MileNixObject> list = explorer.selectionModel.getSelectedObjects();
        AlbumObject start = null;
        if (list.size() <= 1) {
            if (list.size() == 1) {
                start = list.getFirst().ao;
            }
            Component[] comps = explorer.getComponents();
            for (Component element : comps) {
                MileNixObject jao = (MileNixObject) element;
                if (jao.isVisible() && !jao.ao.isFolder()) {
                    slides.addLast(jao.ao);
                }
            }
        } else {
            for (MileNixObject jao : list) {
                if (jao.isVisible() && !jao.ao.isFolder()) {
                    slides.addLast(jao.ao);
                }
            }
        }

        SlideShow slideShow = SlideShowFactory.createSlideShow(slides, start);
        slideShow.start();
    }

    public AlbumObject getRootFolder() {
        return rootFolder;
    }

    public AlbumObject getCurrentFolder() {
        return currentFolder;
    }
    /**
     * Moves the name listener from the old root to the new one and forces a switch to the explorer
     * card by clearing explorerMode first. It then hands the root to the settings panels, clears
     * the keywords, registers the album project, empties the explorer and installs a fresh tree
     * model with a lazily loaded root. The tree allows a single selection and is editable.
     */
    public void setRootFolder(AlbumObject root) {
        if (rootFolder != null) {
            rootFolder.removePropertyChangeListener(rootNameChangeListener);
        }
        explorerMode = false;
        setExplorerView();
        root.addPropertyChangeListener("name", rootNameChangeListener);
        parent.settingsWindow.generalSettings.setAlbumObject(root);
        parent.settingsWindow.imageEffectsPanel.setAlbumObject(root);
        rootFolder = root;
        knownKeywords.clear();
        albumManager.setActiveAlbumProject(new AlbumProject(parent.projectChooser.getSelectedFile(), rootFolder));
        explorer.removeAll();
        DefaultMutableTreeNode rootNode = new FolderTreeNode(root);
        TreeModel treeModel = new DefaultTreeModel(rootNode);
        tree.setModel(treeModel);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setEditable(true);
        treeModel.addTreeModelListener(new TreeModelListener() {
                public void treeNodesChanged(TreeModelEvent e) {
                    // Treats the selected node as the renamed one, since editing starts on the
                    // lead selection. The name is trimmed and stored back. Only a successful
                    // setName refreshes the tree and the view, and a renamed root also renames the
                    // image directory.
                    FolderTreeNode node = (FolderTreeNode) tree.getLastSelectedPathComponent();
                    String newName = node.getUserObject().toString().trim();
                    node.setUserObject(newName);
                    AlbumObject ao = node.getAlbumObject();
                    if (ao.setName(newName)) {
                        refreshCurrentNode();
                        viewFolder(currentFolder);
                        if (node.isRoot()) {
                            try {
                                parent.renameImageDirectory(newName);
                            } catch (IOException ex) {
                                Debug.showErrorDialog(parent, ex);
                            }
                        }
                    }
                }
                public void treeNodesInserted(TreeModelEvent e) {}
                public void treeNodesRemoved(TreeModelEvent e) {}
                public void treeStructureChanged(TreeModelEvent e) {}
            });
    }

    /**
     * Shows the welcome card while no named root exists. Otherwise, if not already in explorer
     * mode, it switches cards and syncs the toggle button stored on the action under
     * 'toggleButton'. It also releases the editor's object and reselects the thumbnail that was
     * being edited.
     */
    public void setExplorerView() {
        if (rootFolder == null || rootFolder.getName().length() == 0) {
            viewMode.show(viewPanel, "welcomePanel");
            return;
        }
        if (explorerMode) {
            return;
        }
        explorerMode = true;
        viewMode.show(viewPanel, "explorerPanel");
        JToggleButton tb = (JToggleButton) explorerAction.getValue("toggleButton");
        if (tb != null) {
            tb.setSelected(true);
        }
        editor.cleanFilterListeners();
        AlbumObject lastEdited = editor.getAO();
        editor.setAO(null);
        updateStatusBar();
        MileNixObject jao = getMileNixObject(lastEdited);
        if (jao != null) {
            explorer.selectionModel.deselectAll();
            jao.setSelected(true);
            explorer.selectionModel.setFocusedObject(jao);
        }
        parent.setTitle();
    }



    /**
     * Runs later on the event thread, so callers return before the switch happens. It shows a wait
     * cursor and the spinner, shows the edit card, loads the object into the editor and disables
     * properties while editing. The edit-mode tip is shown once and remembered as shown.
     */
    void setEditView(final AlbumObject ao) {
        Tracer.getInstance().trace("open edit view");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                parent.progressSpinner.workStarted();
                explorerMode = false;
                viewMode.show(viewPanel, "editPanel");
                JToggleButton tb = (JToggleButton) editModeAction.getValue("toggleButton");
                if (tb != null) {
                    tb.setSelected(true);
                }

                viewPanel.validate();
                editor.setAO(ao);
                editor.setFiltersViewMode();
                parent.setTitle();
                propertiesAction.setEnabled(false);
                setCursor(Cursor.getDefaultCursor());
                parent.progressSpinner.workDone();
                editor.requestFocusInWindow();
                TipOfTheDay.interruptPendingNotification();
                JNotification n = new JNotification(Msg.get("tip.editMode"));
                n.setPriority(JNotification.Priority.HIGH);
                if (!n.isShownBefore()) {
                    n.setRememberShown(true);
                    n.setLastShown(System.currentTimeMillis());
                    parent.showNotification(n);
                }
            }
        });
    }

    public void selectRootFolderInTreeView() {
        selectNode(rootFolder);
    }

     private void setRating(int rating) {
         // Applies the fixed rating to every object in the explorer's selection model, whichever
         // card is showing.
         for (MileNixObject jao : explorer.selectionModel.getSelectedObjects()) {
             jao.ao.setRating(rating);
         }
     }

    /**
     * An object is visible when excluded objects are not hidden or it is included, and when the
     * filter bar is hidden or accepts it. Example: with hide-excluded on and the filter bar shown,
     * an excluded object is hidden whatever the filter says.
     */
    void applyFilter(MileNixObject jao) {
        boolean hideExcluded = hideExcludedMenuItem.isSelected();
        jao.setVisible(
            (!hideExcluded || jao.ao.isIncluded())
            &&
            (!filterBar.isVisible() || filterBar.accept(jao.ao)));
    }

    void applyFilters() {
        Component[] comps = explorer.getComponents();
        for (Component c : comps) {
            applyFilter((MileNixObject) c);
        }
    }

    public void viewFolder(AlbumObject folder) {
        // Enables project-dependent actions only for a non-null folder with a non-empty name;
        // otherwise it shows the welcome card and stops. It then rebuilds every thumbnail: one
        // JAOPreparer per child runs on the pool and invokeAll waits, so results are added in
        // child order although built in parallel. A failed preparer is printed and its object left
        // out.
        Stopwatch sw = new Stopwatch("View folder");
        sw.start();
        boolean projectLoaded = folder != null && folder.getName().length() > 0;
        templatesMenu.setEnabled(projectLoaded);
        newEmptyPageAction.setEnabled(projectLoaded);
        newFolderAction.setEnabled(projectLoaded);
        editModeAction.setEnabled(projectLoaded);
        propertiesAction.setEnabled(projectLoaded);
        filterBarAction.setEnabled(projectLoaded);
        toggleFilterBarAction.setEnabled(projectLoaded);
        photobookAction.setEnabled(projectLoaded);

        addressBar.setFolder(folder);
        if(!projectLoaded) {
            viewMode.show(viewPanel, "welcomePanel");
            explorerMode = false;
            return;
        }
        parentFolderAction.setEnabled((folder != null) && folder.getParent() != null);
        setExplorerView();
        explorer.removeAll();

        List<AlbumObject> content = folder.getChildren();
        // A null child list leaves the explorer empty and currentFolder and its listeners
        // unchanged.
        if (content == null) {
            return;
        }

        boolean hideExcluded = hideExcludedMenuItem.isSelected();
        ArrayList<JAOPreparer> preparers = new ArrayList<JAOPreparer>();
        for (AlbumObject ao : content) {
            preparers.add(new JAOPreparer(ao));
        }

        try {
            List<Future<MileNixObject>> result = executorPool.invokeAll(preparers);
            for (Future<MileNixObject> f : result) {
                try {
                    explorer.add(f.get());
                } catch (ExecutionException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt while waiting is rethrown unchecked, since this method declares no
            // checked exceptions.
            throw new RuntimeException(ex);
        }

        validate();
        repaint();
        AlbumObject previousFolder = currentFolder;
        if (previousFolder != null) {
            previousFolder.removePropertyChangeListener(modelChangeListener);
        }
        currentFolder = folder;
        currentFolder.addPropertyChangeListener(modelChangeListener);
        updateOrderingMenus();
        handleDisablingOfOrderingMenus();
        updateStatusBar();

        if (previousFolder != null && representingAlbumObjectListener != null) {
            previousFolder.removePropertyChangeListener(representingAlbumObjectListener);
        }
        representingAlbumObjectListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("representingAlbumObject".equals(evt.getPropertyName())) {
                        explorer.repaint();
                    }
                }
            };
        currentFolder.addPropertyChangeListener(representingAlbumObjectListener);

        if (explorer.getComponentCount() > 0) {
            // When going up to the parent folder, focus the object representing the folder we came from
                MileNixObject jao = getMileNixObject(previousFolder);
                if (jao != null && currentFolder.equals(previousFolder.getParent())) {
                    jao.requestFocusInWindow();
                }
        }
    }

    /**
     * Views a folder without selecting it in the folder tree.
     */
    void doViewFolder(AlbumObject folder) {
        // Delegates to viewFolder, which does not touch the tree selection itself.
        viewFolder(folder);
    }

    /**
     * Shows the object at a path from the root folder: a folder is opened, another object is
     * selected in its folder.
     *
     * @param path the path from the root folder, with '/' separators
     */
    public void gotoPath(String path) {
        // Resolves the path against the root and takes the object's folder, or the object itself
        // if it is a folder. That node is selected through selectFolderNode, which may stop at an
        // ancestor, and the selected folder is shown. Selecting the node usually already views it
        // through the tree listener, so viewFolder runs here only when it did not. The target is
        // selected only if it sits directly in the folder shown.
        if (rootFolder == null) {
            return;
        }
        AlbumObject ao = path.length() == 0 ? rootFolder : rootFolder.getChild(path);
        if (ao == null) {
            return;
        }
        AlbumObject folder = selectFolderNode(ao.isFolder() ? ao : ao.getParent());
        if (currentFolder != folder) {
            viewFolder(folder);
        }
        setExplorerView();
        if (ao.getParent() == folder) {
            MileNixObject jao = getMileNixObject(ao);
            if (jao != null) {
                explorer.selectionModel.selectSingle(jao);
                explorer.selectionModel.setFocusedObject(jao);
                explorer.scrollRectToVisible(jao.getBounds());
            }
        }
    }

    /**
     * Redraws the folder tree and the current folder, after the album structure was changed.
     */
    public void redraw() {
        // Reloads the whole tree from the root, then reselects the current folder's node, or its
        // closest surviving ancestor, and shows that folder.
        if (rootFolder == null || currentFolder == null) {
            return;
        }
        refreshFrom((FolderTreeNode) tree.getModel().getRoot());
        viewFolder(selectFolderNode(currentFolder));
    }

    /**
     * Selects the tree node of a folder, walking down the tree from the root so that each node
     * loads its children on the way. A folder that is no longer in the tree leaves its closest
     * ancestor selected.
     *
     * @return the folder of the selected node
     */
    private AlbumObject selectFolderNode(AlbumObject folder) {
        // Collects the ancestors below the root, outermost first; the root itself has no parent
        // and is left out. Each level is then matched by equals among the node's children, and
        // getChildCount loads them lazily on the way. Example: for root/a/b the list is [a, b]; if
        // b is gone, a's node is selected and a is returned.
        LinkedList<AlbumObject> ancestors = new LinkedList<AlbumObject>();
        for (AlbumObject ancestor = folder; ancestor != null && ancestor.getParent() != null; ancestor = ancestor.getParent()) {
            ancestors.addFirst(ancestor);
        }
        FolderTreeNode node = (FolderTreeNode) tree.getModel().getRoot();
        for (AlbumObject ancestor : ancestors) {
            FolderTreeNode found = null;
            for (int i = 0; i < node.getChildCount(); i++) {
                FolderTreeNode child = (FolderTreeNode) node.getChildAt(i);
                if (child.getAlbumObject().equals(ancestor)) {
                    found = child;
                    break;
                }
            }
            if (found == null) {
                break;
            }
            node = found;
        }
        TreePath path = new TreePath(node.getPath());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        return node.getAlbumObject();
    }

    /**
     * @return true if the edit view is shown
     */
    public boolean isEditMode() {
        // CardLayout leaves only the shown card visible, so the editor's visibility tells whether
        // the edit card is active.
        return editor.isVisible();
    }

    /**
     * @return the fields that the details editor shows, in order
     */
    public List<Config.FieldType> getFieldTypes() {
        // Every FieldType value, in declaration order.
        return Arrays.asList(Config.FieldType.values());
    }

    /**
     * Keeps RAW settings copied from the RAW settings panel.
     */
    public void setRAWSettingsClipboard(RAWImageReadParam rawSettings) {
        rawSettingsClipboard = rawSettings;
    }

    private RAWImageReadParam rawSettingsClipboard;

    /**
     * Called when the clipboard holds new content, to update the paste actions.
     */
    public void flavorChange() {
        handlePasteActionEnabling();
    }

    /**
     * Builds, filters and wires a thumbnail for an object created after the folder was shown;
     * unlike viewFolder, it runs on the calling thread and appends the thumbnail at the end.
     */
    private MileNixObject addJAO(AlbumObject ao) {
        boolean hideExcluded = hideExcludedMenuItem.isSelected();
        return addJAO(hideExcluded, ao);
    }

    private MileNixObject addJAO(boolean hideExcluded, AlbumObject ao) {
        MileNixObject jao;
        jao = new MileNixObject(ao, explorer);
        applyFilter(jao);
        prepareJAO(jao);
        explorer.add(jao);
        return jao;
    }

    /**
     * Gives each thumbnail the shared focus, mouse and motion listeners, a drag recognizer with
     * the explorer as gesture listener, and this panel as its 'name' listener, so renames rebuild
     * the tree node.
     */
    void prepareJAO(MileNixObject jao) {
        jao.addFocusListener(componentFocusListener);
        DragSource ds = DragSource.getDefaultDragSource();
        ds.createDefaultDragGestureRecognizer(jao, DnDConstants.ACTION_COPY_OR_MOVE, explorer);
        jao.addMouseListener(mouseOnComponentAdapter);
        jao.addMouseMotionListener(mouseMotionOnComponentListener);
        jao.ao.addPropertyChangeListener("name", this);
    }


    void updateRotateActions(AlbumObject ao) {
        rotateLeftAction.setEnabled(!ao.isFolder() && ao.isDisplayableImage());
        rotateRightAction.setEnabled(!ao.isFolder() && ao.isDisplayableImage());
    }

    /**
     * Turns two corners into a rectangle with non-negative size, whatever the drag direction.
     * Example: anchor (50,80) and point (20,100) give x 20, y 80, width 30 and height 20.
     */
    private static void points2rect(Point p1, Point p2,
                                    Rectangle r) {
        r.x = Math.min(p1.x, p2.x);
        r.y = Math.min(p1.y, p2.y);
        r.width = (p2.x - p1.x);
        if (r.width < 0) {
            r.width = -r.width;
        }
        r.height = (p2.y - p1.y);
        if (r.height < 0) {
            r.height = -r.height;
        }
    }

    /**
     * Enables paste only when the system clipboard offers a Java file list, matching the only
     * flavor pasteAction handles.
     */
    private void handlePasteActionEnabling() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = clipboard.getContents(explorer);
        pasteAction.setEnabled(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor));
    }

    /**
     * Before a thumbnail popup, it swaps in the broken link popup for missing files and sets the
     * include-original, hide and folder thumbnail items from the clicked object. Before the
     * explorer popup, it rebuilds the templates submenu from the skin's templates directory. The
     * popup appears only for the platform's popup trigger, and the return value tells callers
     * whether it appeared.
     */
    private boolean maybeShowPopup(MouseEvent e, JPopupMenu popup) {
        if (popup == componentPopup) {
            MileNixObject jao = (MileNixObject) e.getComponent();
            if (!jao.ao.getFile().exists()) {
                popup = brokenLinkPopup;
            }
            includeOriginalAction.setEnabled(jao.ao.isDisplayableImage());
            Boolean includeOriginals = (Boolean) jao.ao.getProperties().get("includeOriginal");
            includeOriginalAction.setSelected(includeOriginals != null && includeOriginals.booleanValue());
            hideAction.setEnabled(jao.ao.isFolder());
            hideAction.setSelected(jao.ao.isHidden());
            // Cleared first and set only when the current folder's representing icon file is this
            // object's file, so the check never carries over from another object.
            useAsFolderThumbnailMenuItem.setSelected(false);
            File rep = currentFolder.getRepresentingIconFile();
            if (rep != null && rep.equals(jao.ao.getFile())) {
                useAsFolderThumbnailMenuItem.setSelected(true);
            }
        } else if (popup == explorerPopup) {
            ActionListener templateListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
                        File templatesDir = new File(skinDir, "templates");
                        // Each menu item's component name holds its template file name, which lets
                        // one shared listener know which template was chosen.
                        File templateFile = new File(templatesDir, ((JMenuItem) e.getSource()).getName());
                        try {
                            AlbumObject ao = currentFolder.createPage(templateFile.getName(), templateFile);
                            MileNixObject jao = addJAO(ao);
                            explorer.validate();
                            explorer.repaint();
                            explorer.scrollRectToVisible(jao.getBounds());
                            jao.setEditing(true);
                        } catch (IOException ex) {
                            Debug.showErrorDialog(MileNixExplorer.this, ex);
                        }
                    }
                };
            File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
            File templatesDir = new File(skinDir, "templates");
            templatesMenu.removeAll();
            templatesMenu.add(newEmptyPageAction);
            if (templatesDir.exists()) {
                templatesMenu.addSeparator();
                // Lists only the files that TemplateFilter accepts; the new empty page entry is
                // always added first, above the separator.
                for (File f : templatesDir.listFiles(new TemplateFilter())) {
                    JMenuItem item = new JMenuItem(f.getName());
                    item.setName(f.getName());
                    item.addActionListener(templateListener);
                    templatesMenu.add(item);
                }
            }
        }
        if (e.isPopupTrigger()) {
            popup.show(e.getComponent(), e.getX(), e.getY());
            return true;
        }
        return false;
    }

    /**
     * Task that viewFolder runs on executorPool: it builds one thumbnail, applies the current
     * filter and wires the listeners. Adding the result is left to viewFolder, so the display
     * order follows the child list.
     */
    class JAOPreparer implements Callable<MileNixObject> {
        private AlbumObject ao;

        public JAOPreparer(AlbumObject ao) {
            this.ao = ao;
        }

        public MileNixObject call() throws Exception {
            MileNixObject jao;
            jao = new MileNixObject(ao, explorer);
            applyFilter(jao);
            prepareJAO(jao);
            return jao;

        }
    }


    /**
     * Refreshes the current tree node when an album object is renamed.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("name".equals(evt.getPropertyName())) {
            refreshCurrentNode();
        }
    }

    /**
     * Daemon loop that scans for the first thumbnail that is not yet rendered and intersects the
     * visible viewport, renders it, and restarts the scan, so the visible area is rechecked after
     * each icon. When nothing visible remains, it sleeps 200 ms.
     */
    class RenderThread extends Thread {

        /**
         * Counts caught errors so only the first one opens a dialog; every error is still printed,
         * followed by a 500 ms pause before the loop resumes.
         */
        private int nErrors = 0;

        public RenderThread() {
            super("MileNixExplorer.RenderThread");
            setDaemon(true);
        }

        public void run() {
            while (true) {
                try {
                    renderLoop:
                    while (true) {
                        Component[] comps = explorer.getComponents();
                        Rectangle view = explorerScrollPane.getViewport().getViewRect();
                        for (int i = 0; i < comps.length; i++) {
                            MileNixObject jao = (MileNixObject) comps[i];
                            if (jao != null &&
                                !jao.isRenderingDone() &&
                                view.intersects(jao.getBounds())) {
                                jao.renderIcon();
                                continue renderLoop;
                            }
                        }
                        comps = null;
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                        }
                    }
                } catch (Throwable t) {
                    if (++nErrors == 1) {
                        Debug.showErrorDialog(MileNixExplorer.this, t);
                    }
                    System.err.println ("Render thread reported error: " + t);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    /**
     * Bound to the typed digits 0 to 5 in init; each instance applies its fixed rating to the
     * current selection.
     */
    private class RatingAction extends AbstractAction {

        private int rating;

        public RatingAction(int rating) {
            this.rating = rating;
        }

        public void actionPerformed(ActionEvent e) {
            setRating(rating);
        }

    }

    /**
     * Accepts names ending in .htt, .htm or .html, compared in lower case so the extension's case
     * does not matter.
     */
    private static class TemplateFilter implements FileFilter {
        public boolean accept(File pathname) {
            String name = pathname.getName().toLowerCase();
            return name.endsWith(".htt") || name.endsWith(".htm") || name.endsWith(".html");
        }
    }

    /**
     * Tree node for a folder that loads its subfolders lazily: the first getChildCount fills the
     * children from the album object, and invalidate empties them so the next call reloads. isLeaf
     * returns false, so every folder shows as expandable even without subfolders.
     */
    public class FolderTreeNode extends DefaultMutableTreeNode {
        boolean initialized;
        private final AlbumObject ao;

        public FolderTreeNode(AlbumObject ao) {
            // The user object is the folder name, which the cell editor edits and treeNodesChanged
            // reads back.
            super(ao.getName());
            this.ao = ao;
        }

        public boolean isLeaf() {
            return false;
        }

        public AlbumObject getAlbumObject() {
            return ao;
        }

        public int getChildCount() {
            if (!initialized) {
                // The flag is set before initialize because DefaultMutableTreeNode.add calls
                // getChildCount; without it, each add inside initialize would start another load.
                initialized = true;
                initialize();
            }
            return super.getChildCount();
        }

        public void invalidate() {
            removeAllChildren();
            initialized = false;
        }

        void initialize() {
            List<AlbumObject> albumObjectChildren = ao.getChildren();
            // A null child list leaves the node empty; it stays marked as initialized by
            // getChildCount, so it is not reloaded until invalidated.
            if (albumObjectChildren == null) {
                return;
            }
            for (AlbumObject albumObject : albumObjectChildren) {
                // Only folders become tree nodes; files appear in the explorer, not in the tree.
                if (albumObject.isFolder()) {
                    add(new FolderTreeNode(albumObject));
                }
            }
            initialized = true;
        }
    }
}
