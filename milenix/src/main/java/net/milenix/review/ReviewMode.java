package net.milenix.review;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

import se.dradedex.explorer.ImageCache;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.explorer.MileNixObjectsPanel;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;

/**
 * The full-screen review window. It shows a closeup grid with a sliding thumbnail strip floating
 * above it.
 */
public class ReviewMode extends JFrame {

    /**
     * This is the view we stepped out from when starting review mode.
     */

    MileNixObjectsPanel explorer;
    MileNixExplorer context;

    private static boolean debugMode = false;

    /**
     * Margin in pixels used to shrink the mouse hot zone inside the content pane.
     */
    private static final int MOUSE_MARGIN = 5;

    /**
     * The current index for the first image visible in the viewer.
     */
    int currentIndex;

    /**
     * Field initializers run after the super call, so this is the screen of the explorer's
     * graphics configuration. It must be declared before slideCache, which reads it.
     */
    Dimension screenSize = getGraphicsConfiguration().getBounds().getSize();

    /**
     * The image cache that holds the slides shown in review mode.
     */
    ImageCache slideCache = new ImageCache(4, screenSize);


    final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    final KeyStroke f1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);

    /**
     * The two components that are key to this mode. The image viewer and the thumbnail strip.
     */
    JThumbnailStrip thumbStrip;
    JCloseupGrid closeupGrid;

    JSplitPane splitPane;

    JMovingPanel thumbStripPanel = new JMovingPanel();

    public ReviewMode(MileNixObjectsPanel objectsPanel, MileNixExplorer context) {
        super(context.getGraphicsConfiguration());
        explorer = objectsPanel;
        this.context = context;

        init();
    }

    private void init() {

        // Force apply of image level filters in the review mode image cache..
        slideCache.setApplyFilters(true);

        if (debugMode) {
            setSize(1000, 800);
        } else {
            // Undecorated must be set before the frame is first shown.
            setUndecorated(true);
            setSize(screenSize);
        }

        ((JPanel) getContentPane()).registerKeyboardAction(quitAction, "escapeAction", escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(helpAction, "helpAction", f1, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // We are configuring all mouse and keyboard bindings on the thumbnail strip.
        thumbStrip = new JThumbnailStrip(this);
        // The explorer's selection is carried over; if none of it matches, the first thumbnail is
        // selected.
        thumbStrip.selectionModel.selectMatching(explorer.listSelectedAlbumObjects());
        if (thumbStrip.selectionModel.getSelectionCount() == 0 && thumbStrip.getComponentCount() > 0) {
            MileNixObject first = (MileNixObject) thumbStrip.getComponent(0);
            first.setSelected(true);
        }

        Optional<MileNixObject> jaoOpt = thumbStrip.objects().filter(jao -> jao.isSelected()).findFirst();
        if (jaoOpt.isPresent()) {
            thumbStrip.selectionModel.setFocusedObject(jaoOpt.get());
            // Setting the last clicked index anchors later shift ranges at the first selected
            // thumbnail.
            thumbStrip.selectionModel.lastClickedIndex = thumbStrip.selectionModel.indexOf(jaoOpt.get());
        }

        closeupGrid = new JCloseupGrid(this);

        // No vertical scrollbar keeps the thumbnails in a single horizontal row.
        JScrollPane thumbScroller = new JScrollPane(thumbStrip,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        thumbScroller.getHorizontalScrollBar().setUnitIncrement(20);
        // Keys are bound into the scroller's maps, so the scroller must exist first.
        thumbStrip.configureKeys(thumbScroller);

        thumbStripPanel.setContent(thumbScroller);
        JPanel glassPanel = new JPanel(new BorderLayout());
        glassPanel.setOpaque(false);

        JLayeredPane layers = new JLayeredPane();
        getContentPane().add(layers);
        // OverlayLayout stacks both layers over the full content area.
        layers.setLayout(new OverlayLayout(layers));

        glassPanel.add(thumbStripPanel, BorderLayout.SOUTH);

        // The thumbnail strip floats on a layer above the closeup grid.
        layers.add(glassPanel, JLayeredPane.PALETTE_LAYER);
        layers.add(closeupGrid, JLayeredPane.DEFAULT_LAYER);
        validate();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                quitAction.actionPerformed(null);
            }
        });
    }

    public Action quitAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            // Transfer selection.
            explorer.selectionModel.selectMatching(thumbStrip.listSelectedAlbumObjects());
            setVisible(false);
            getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
            slideCache.dispose();
            dispose();
        }
    };

    public Action helpAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            // Leaves review mode before opening help. quitAction never reads its event, so passing
            // null is fine.
            quitAction.actionPerformed(null);
            try {
                BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl() + "/MileNix/Review");
            } catch (IOException e) {
                Debug.showErrorDialog(context, e);
            }
        }
    };

    public Action homeAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            viewPage(0);
        }
    };

    public Action endAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            // Ceiling division gives the last page index. With 10 thumbnails and a grid of 4:
            // (10+3)/4-1 = 2. An empty strip gives -1, which selects nothing.
            viewPage((thumbStrip.getComponentCount() + closeupGrid.getGridSize() - 1) / closeupGrid.getGridSize() - 1);
        }
    };

    public Action pageUpAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            // Moving before the first page or past the last selects nothing, because viewPage
            // drops empty ranges.
            viewPage(closeupGrid.getCurrentPage() - 1);
        }
    };

    public Action pageDownAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            viewPage(closeupGrid.getCurrentPage() + 1);
        }
    };

    /**
     * Mouse handler that governs sliding
     */
    private final AWTEventListener awtEventListener = new AWTEventListener() {
        @Override
        public void eventDispatched(AWTEvent e) {
            if (e instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) e;

                // The listener sees events from every component, so points are converted into
                // content pane coordinates.
                Point p = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), getContentPane());

                // Mouse tracking for the closeup panels, which turns on/off
                // closeup navigation.
                Rectangle hotZone = getContentPane().getBounds();
                // With content bounds 0,0,1920,1080, the result is 15,15,1900,1060.
                hotZone.grow(-MOUSE_MARGIN * 2, -MOUSE_MARGIN * 2);
                hotZone.translate(MOUSE_MARGIN, MOUSE_MARGIN);

                closeupGrid.handleGlassPanelVisibility(hotZone.contains(p));

                // Vertical mouse tracking for the glass thumbStrip panel.
                // Only done when the window has the focus and no button is involved,
                // so the panel isn't animated while the user works in another window.
                if (isFocused() && me.getButton() == MouseEvent.NOBUTTON) {
                    thumbStripPanel.handleVisibility(p);
                }
            }
        }
    };

    @Override
    public void addNotify() {
        super.addNotify();
        // Removing first prevents a double registration when addNotify runs again.
        Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
        Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.MOUSE_EVENT_MASK |
                AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
        super.removeNotify();
    }

    @Override
    public void setVisible(boolean visible) {

        // On Mac and Linux the window is made the fullscreen window when shown.
        if ((Platform.isMac() || Platform.isLinux()) && !debugMode && visible)
            getGraphicsConfiguration().getDevice().setFullScreenWindow(this);

        super.setVisible(visible);
    }

    /**
     * Find the minimal Rectangle containing a list of components.
     * @param comps The components,
     * @return A Rectangle containing all components.
     */
    private static Rectangle unionBounds(List<? extends JComponent> comps) {
        // Returns null for an empty list.
        Rectangle rect = null;
        for(JComponent comp: comps) {
            if(rect == null) rect = new Rectangle(comp.getBounds());
            Rectangle.union(rect, comp.getBounds(), rect);
        }
        return rect;
    }

    /**
     * Handle page up and page down. Set selection on all objects on a page.
     */
    void viewPage(int page) {
        // Page p covers indices p*g through p*g+g-1. With g=4, page 2 covers 8 to 11, clipped to
        // the last thumbnail.
        int gridSize = closeupGrid.getGridSize();
        int selStart = page * gridSize;
        int selEnd = page * gridSize + gridSize - 1;

        selStart = Math.max(0, selStart);
        selEnd = Math.min(thumbStrip.getComponentCount() - 1, selEnd);

        if (selStart <= selEnd) {
            thumbStrip.selectionModel.selectRange(selStart, selEnd);
            thumbStrip.scrollRectToVisible(unionBounds(thumbStrip.selectionModel.getSelectedObjects()));
        }
    }
}
