/*
 * Runs the single-image editing view: a large image with overlay return, previous and next
 * buttons, a comment panel beneath it, and a side column holding a filter card and the property
 * panel. Moving between objects goes through moveTo, setAO, refreshUI and updateImage. updateImage
 * reads the object's saved filter list, fetches the full image from the context's cache and hands
 * it to the FilterManager, then shrinks it to the displayable area and draws the filtered result.
 * A filter session starts in useFilter, which routes image-panel mouse events through
 * MouseConverter to the active filter and locks browsing. It ends in filterMenuClosed, which
 * restores the browse state and can persist the filter list and a new thumbnail.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.border.Border;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JHeadingPanel;
import se.dradedex.component.JLineSplitPane;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.EditPanel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.event.ImageListener;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.annotations.ToolTipText;

public class JEditPanel extends JPanel implements EditPanel, FilterManagerFriend {

    public static final String NAME = "editPanel";

    /**
     * Pixel offset from the displayed image's top corner at which OverlayViewport draws the cross
     * for an excluded object.
     */
    private static final int CROSS_PADDING = 20;

    /**
     * Application object giving access to the explorer, image cache, status bar and top-bar
     * actions; fixed at construction.
     */
    final MileNixExplorer context;
    /** True while the edited image is being loaded */
    private final SimpleBooleanProperty imageLoading = new SimpleBooleanProperty(false);

    /**
     * Key strokes without modifiers, shared by the browse actions' accelerators and the bindings
     * registered in init.
     */
    final KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
    final KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
    final KeyStroke up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
    final KeyStroke down = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
    final KeyStroke left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
    final KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
    final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    /**
     * Album object being edited; null until setAO is given one, and setAO may set it back to null.
     */
    AlbumObject ao;

    ControlPanel metaPanel = new ControlPanel();

    JPanel centerPanel = new JPanel();

    JBackgroundPanel imagePanel;

    JPanel glassPanel = new JPanel(new BorderLayout());

    JProgressSpinner progressSpinner = new JProgressSpinner(36);

    /**
     * Uses OverlayViewport, which paints the exclusion cross and the glass buttons on top of the
     * image.
     */
    JScrollPane imageScrollPane = new JOverlayScrollPane();

    JSplitPane vSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    /**
     * Switches filterPanel between the card named filtersPanel (the filter list) and filterUI (the
     * controls of the active filter).
     */
    private final CardLayout filterPanelViewMode = new CardLayout();

    JPanel filterPanel = new JPanel(filterPanelViewMode);
    JFiltersPanel filtersPanel =  new JFiltersPanel(this);

    /**
     * Holds the filter list and source image and renders filters; this panel is passed in as its
     * friend.
     */
    FilterManager filterManager = new FilterManager(this);

    /**
     * Filter of the running session, or null outside a session; MouseConverter forwards events
     * only while it is set.
     */
    MileNixImageFilter currentFilter;

    JHeadingPanel filterUIHeadingPanel;
    JPanel filterUIContainer = new JPanel(new BorderLayout());
    JPanel filterUI;

    JScrollPane filterScrollPane =
      new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    JPanel filterManagerControls;

    JCommentPanel commentPanel = new JCommentPanel(this);
    JPropertyPanel propertyPanel = new JPropertyPanel(this);

    JSplitPane hSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    JSlider zoomSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);

    /**
     * Guarded by this object's monitor through the synchronized add, remove and fire methods.
     */
    private List<ImageListener> imageListeners = new ArrayList<ImageListener>();

    @ToolTipText("edit.previousImageToolTip")
    public Action previousImageAction = new AbstractAction() {
        {
            putValue(ACCELERATOR_KEY, pgUp);
            putValue(SMALL_ICON, Icons.getIcon("big.previous"));
        }

        // Saves pending comment and property edits before switching, so they go to the object
        // being left. After moving, the object before the new one is preloaded; when there is
        // none, preload receives null.
        public void actionPerformed(ActionEvent evt) {

            commentPanel.save();
            propertyPanel.save();

            MileNixObject dest = getPreviousComponent();

            if (dest != null) {
                moveTo(dest.ao);
                MileNixObject previous = getPreviousComponent(dest.ao);
                context.imageCache.preload(previous != null ? previous.ao : null);
            }
        }
    };

    @ToolTipText("edit.nextImageToolTip")
    public Action nextImageAction = new AbstractAction() {
        {
            putValue(ACCELERATOR_KEY, pgDown);
            putValue(SMALL_ICON, Icons.getIcon("big.next"));
        }

        // Same order as the previous action: save both panels, move, then preload the object after
        // the destination, or null when there is none.
        public void actionPerformed(ActionEvent evt) {

            commentPanel.save();
            propertyPanel.save();

            MileNixObject dest = getNextComponent();

            if (dest != null) {
                moveTo(dest.ao);
                MileNixObject next = getNextComponent(dest.ao);
                context.imageCache.preload(next != null ? next.ao : null);
            }
        }
    };

    @ToolTipText("edit.leaveTooltip")
    Action cancelAction = new AbstractAction() {
        {
            putValue(SMALL_ICON, Icons.getIcon("big.return"));
        }

        // Leaves edit mode for the explorer view; useFilter disables this action for the length of
        // a filter session.
        public void actionPerformed(ActionEvent evt) {
            context.setExplorerView();
            TipOfTheDay.showInBackground(Msg.get("tip.updateChanges", Msg.get("ui.makeAlbum")));
        }
    };

    JGlassButton previousButton = new JGlassButton(previousImageAction);
    JGlassButton nextButton = new JGlassButton(nextImageAction);
    JGlassButton returnButton = new JGlassButton(cancelAction);

        /**
         * Basic info read from the file of a displayable object in setAO; left unchanged when the
         * new object is not displayable.
         */
        FileFilters.BasicImageInfo imageInfo;


    /**
     * Builds the whole UI through init; an exception there is only printed, so the panel can be
     * left partly built.
     */
    public JEditPanel(MileNixExplorer context) {
        this.context = context;
        try {
            init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Comment and property panels and edit listeners get the new object first, then the image and
     * controls are refreshed under a wait cursor. A null object only clears the image. An
     * IOException can only come from the non-null branch; it recomputes browse actions, names the
     * file in the status bar and shows an error dialog. The cursor is restored in every case.
     */
    public void setAO(AlbumObject ao) {

        this.ao = ao;

        commentPanel.setAlbumObject(ao);
        propertyPanel.setAlbumObject(ao);

        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            fireEditingAlbumObject(ao);
            if (ao != null) {
                if (ao.isDisplayableImage()) {
                  imageInfo = FileFilters.getBasicImageInfo(ao.getFile());
                }
                refreshUI();
            } else {
                imagePanel.setBackgroundImage(null);
            }
        } catch (IOException ex) {
            enableImageBrowseActions();
            context.parent.statusBar.setText(Msg.get("ui.editModeStatusText", ao.getFile().getName()));
            Debug.showErrorDialog(this, ex);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    public AlbumObject getAO() {
        return ao;
    }

    /**
     * Counts calls to moveTo; it starts at 1 so that the post-increment test matches on the third
     * move.
     */
    private int moveCounter = 1;
    /**
     * Full-size image fetched by setImageInFilter; saveFilters renders the thumbnail from it, so
     * it holds the image only once a filter session has begun.
     */
    BufferedImage bufferedImage;

    /**
     * Ignores null. Example: the first three calls compare 1, 2 and 3 with 3, so only the third
     * shows the tip, and later calls never match again.
     */
    void moveTo(AlbumObject dest) {

        if (dest == null) {
            return;
        }

        if (moveCounter++ == 3) {
            TipOfTheDay.showInBackground(Msg.get("tip.editModeMoveBetweenImages"));
        }

        setAO(dest);
    }

    /**
     * Shows the filter list card without ending a filter session or removing any listeners.
     */
    void setFiltersViewMode() {
        filterPanelViewMode.show(filterPanel, "filtersPanel");
    }

    /**
     * Neighbour lookups go through the explorer's ordering of objects; null means there is no
     * object before or after.
     */
    private MileNixObject getPreviousComponent(AlbumObject ao) {
        return context.explorer.getPreviousComponent(context.getMileNixObject(ao));
    }

    private MileNixObject getPreviousComponent() {
        return getPreviousComponent(ao);
    }

    private MileNixObject getNextComponent(AlbumObject ao) {
        return context.explorer.getNextComponent(context.getMileNixObject(ao));
    }

    private MileNixObject getNextComponent() {
        return getNextComponent(ao);
    }

    /**
     * Wires layout, key bindings, and mouse and focus listeners; called once, from the
     * constructor.
     */
    private void init() throws Exception  {

        setLayout(new BorderLayout());
        setBackground(SystemColor.text);

        setFocusable(true);

        filtersPanel.setFocusable(false);
        // Entering the filter list shows a background tip.
        filtersPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				TipOfTheDay.showInBackground(Msg.get("tip.originalsPreserved"));				
			}
		});

        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBackground(SystemColor.text);

        setToolTipText(Msg.get("edit.tipLabel"));

        setPreferredSize(new Dimension(760, 600));

        // These card names must match the ones passed to filterPanelViewMode.show elsewhere in the
        // class.
        filterPanel.add(filtersPanel, "filtersPanel");
        filterPanel.add(filterUIContainer, "filterUI");

        filterScrollPane.setBorder(null);
        filterScrollPane.setOpaque(false);
        filterScrollPane.getViewport().setOpaque(false);

		Color borderColor = new Color(0xa5, 0xa5, 0xa5);

        vSplitPane.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, borderColor));
        vSplitPane.setTopComponent(filterPanel);
        // The filter area on top gets 90 percent of any extra height; the property panel gets the
        // rest.
        vSplitPane.setResizeWeight(0.9f);
        vSplitPane.setBottomComponent(propertyPanel);
        vSplitPane.validate();

        previousButton.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        previousButton.setBorderRadius(8);
        previousButton.setBorderOpacity(0.35f);

        nextButton.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        nextButton.setBorderRadius(8);
        nextButton.setBorderOpacity(0.35f);

        returnButton.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 12));
        returnButton.setBorderRadius(8);
        returnButton.setBorderOpacity(0.35f);
        returnButton.setDiscrete(true);

        previousButton.setDiscrete(true);
        nextButton.setDiscrete(true);

        // Escape works anywhere in the focused window, while the browse keys below fire only when
        // focus is inside this panel.
        registerKeyboardAction(cancelAction, "cancel-dialog", escape, JComponent.WHEN_IN_FOCUSED_WINDOW);

        registerKeyboardAction(previousImageAction, "pgUpAction", pgUp, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(nextImageAction, "pgDownAction", pgDown, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Up and Left also go back, and Down and Right also go forward, in addition to Page Up and
        // Page Down.
        registerKeyboardAction(previousImageAction, "pgUpAction", up, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(nextImageAction, "pgDownAction", down, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(previousImageAction, "pgUpAction", left, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(nextImageAction, "pgDownAction", right, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);


        // Add rating support

        InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Typed digits 0 to 5 map to named actions, with 0 clearing the rating. These are
        // key-typed strokes, so they match the character rather than the key code.
        im.put(KeyStroke.getKeyStroke('0'), "unrated");
        im.put(KeyStroke.getKeyStroke('1'), "1rated");
        im.put(KeyStroke.getKeyStroke('2'), "2rated");
        im.put(KeyStroke.getKeyStroke('3'), "3rated");
        im.put(KeyStroke.getKeyStroke('4'), "4rated");
        im.put(KeyStroke.getKeyStroke('5'), "5rated");

        {
            ActionMap am = getActionMap();

            am.put("unrated", new RatingAction(0));
            am.put("1rated", new RatingAction(1));
            am.put("2rated", new RatingAction(2));
            am.put("3rated", new RatingAction(3));
            am.put("4rated", new RatingAction(4));
            am.put("5rated", new RatingAction(5));
        }

        hSplitPane.setBorder(null);

        hSplitPane.setBackground(SystemColor.text);


        imagePanel = new JBackgroundPanel();

        imagePanel.setBackground(SystemColor.text);

        centerPanel.setOpaque(true);

        imagePanel.setImageBorder(createImageBorder());

        // Shared by this panel, centerPanel and imagePanel: it shows the overlay buttons on enter,
        // hides them on exit and pulls focus here on a click.
        MouseListener ml = new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                returnButton.setVisible(true);
                previousButton.setVisible(true);
                nextButton.setVisible(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // The buttons are hidden only when the exit point lies outside glassPanel's
                // bounds.
                if (!glassPanel.getBounds().contains(e.getPoint())) {
                    returnButton.setVisible(false);
                    previousButton.setVisible(false);
                    nextButton.setVisible(false);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {

                if (e.getSource() instanceof JComponent) {
                  ((JComponent)e.getSource()).requestFocusInWindow();
                }
                
                // Put edit panel in focus. This enables rating keys
                JEditPanel.this.requestFocusInWindow();
            }
        };

        addMouseListener(ml);
        centerPanel.addMouseListener(ml);
        imagePanel.addMouseListener(ml);

        imageScrollPane.setViewportView(imagePanel);
        // Backing-store scrolling keeps an offscreen copy of the viewport contents.
        imageScrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        imageScrollPane.setBorder(null);

        JPanel overlayPanel = new JPanel();

        overlayPanel.setOpaque(false);
        imageScrollPane.getViewport().setOpaque(false);

        // OverlayLayout stacks the children in one area; glassPanel, added first, sits above the
        // scroll pane.
        overlayPanel.setLayout(new OverlayLayout(overlayPanel));

        glassPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        glassPanel.setOpaque(false);

        Box west = Box.createHorizontalBox();
        previousButton.setAlignmentY(0.5f);
        west.add(previousButton);
        glassPanel.add(west, BorderLayout.WEST);

        Box east = Box.createHorizontalBox();
        nextButton.setAlignmentY(0.5f);
        east.add(nextButton);
        glassPanel.add(east, BorderLayout.EAST);

        Box north = Box.createVerticalBox();
        returnButton.setAlignmentX(0.5f);
        north.add(returnButton);
        glassPanel.add(north, BorderLayout.NORTH);

        overlayPanel.add(glassPanel);
        overlayPanel.add(imageScrollPane);

        imageScrollPane.getViewport().setOpaque(false);

        // Image overlay above, comment panel below; a weight of 1 gives all extra height to the
        // image.
        JLineSplitPane split = new JLineSplitPane(JSplitPane.VERTICAL_SPLIT);
        split.setTopComponent(overlayPanel);
        split.setBottomComponent(commentPanel);
        split.setResizeWeight(1);
        split.setBorder(null);
        centerPanel.add(split, BorderLayout.CENTER);

        hSplitPane.setLeftComponent(centerPanel);
        hSplitPane.setRightComponent(vSplitPane);
        hSplitPane.setDividerSize(3);
        
        // All extra width goes to the image side, so the right column keeps its size when the
        // window grows.
        hSplitPane.setResizeWeight(1);

        add(hSplitPane, BorderLayout.CENTER);

        // On gaining focus, asks the keyboard focus manager to move focus down one cycle from this
        // panel.
        addFocusListener(new FocusListener() {
          public void focusGained(FocusEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().downFocusCycle(JEditPanel.this);
          }
          public void focusLost(FocusEvent e) {}
        });

        Msg.maintainTranslated(this);
    }

    private Border createImageBorder() {
        return BorderFactory.createLineBorder(new Color(0x60, 0x60, 0x60));
    }

    /**
     * Requires a non-null ao. Reloads the image with its saved filter stack, then updates browse
     * state, rotate actions, status bar and title. The filter list is enabled only for displayable
     * images that are not folders.
     */
    private void refreshUI() throws IOException {
        context.updateRotateActions(ao);

        updateImage(true);

        enableImageBrowseActions();
        
        filtersPanel.setEnabled(!ao.isFolder() && ao.isDisplayableImage());
        
        context.parent.statusBar.setText(Msg.get("ui.editModeStatusText", ao.getFile().getName()));
        context.parent.setTitle();
    }

    /**
     * Clears the displayed image first, so the panel stays empty if loading throws. With loadStack
     * true the saved filterList property replaces the manager's list, and a missing one clears it;
     * with false, as in reload, the current list is kept. Objects that are not displayable images
     * show their representing icon at the displayable size.
     */
    void updateImage(boolean loadStack) throws IOException {

        imagePanel.setBackgroundImage(null);

        if (ao == null) {
            return;
        }

        if (ao.isDisplayableImage()) {

            // Load filter stack from the object-specific properties
            if (loadStack) {
                AlbumObjectProperties props = ao.getProperties();
                Object stack = props.get("filterList");
                if (stack != null) {
                    filterManager.setFilterList((FilterList) stack);
                } else {
                    filterManager.setFilterList(null);
                }
            }

            Image closeup;
            // The loading flag is reset in finally, so observers see false again even when the
            // cache read fails.
            imageLoading.set(true);
            try {
                closeup = context.imageCache.getImage(ao);
            } finally {
                imageLoading.set(false);
            }

            // The manager gets the full-size image, while the display path filters only the copy
            // scaled to the panel. Both casts assume the cache returns a BufferedImage.
            filterManager.setImage((BufferedImage) closeup, filterManager.getFilterList());

            closeup = scaleToFit(closeup, imagePanel.getDisplayableImageSize());
            if (filterManager.hasFiltersInList()) {
                closeup = filterManager.renderImage((BufferedImage) closeup, true);
            }
            imagePanel.setBackgroundImage(closeup);
        }
        else {
            Image closeup = ao.getRepresentingIcon(imagePanel.getDisplayableImageSize(),false).getImage();
            imagePanel.setBackgroundImage(closeup);
        }
        
        imagePanel.repaint();
        fireImageUpdated();
    }

    /**
     * Stores the manager's filter list as a hidden property and writes a thumbnail rendered from
     * bufferedImage with the filters applied; a failed icon write is only printed. Needs a
     * non-null ao and a bufferedImage already loaded by setImageInFilter.
     */
    void saveFilters() {
        AlbumObjectProperties props = ao.getProperties();
        props.putHidden("filterList", filterManager.getFilterList());
        props.save(false);

        // Write thumbnail
        BufferedImage thumbnail = filterManager.renderImage(bufferedImage, true);

        try {
            ao.setRepresentingIcon(thumbnail, true);
        }
        catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * This method resamples an image so that it fits
     * within the given bounding box.
     *
     * @return A java.awt.Image that has been scaled down to
     * the bounding box, or the original image if no scaling was needed.
     */
    private Image scaleToFit(Image image, Dimension boundingBox) {

        int width = image.getWidth(this);
        int height = image.getHeight(this);

        double widthScale = (double) width / boundingBox.width;
        double heightScale = (double) height / boundingBox.height;

        // The larger ratio decides, so both sides fit. Example: 4000x3000 into 800x800 gives
        // ratios 5 and 3.75, so maxScale is 5 and the result is 800x600.
        double maxScale = Math.max(widthScale, heightScale);

        int newWidth = (int) (width / maxScale);
        int newHeight = (int) (height / maxScale);

        // The image is only ever shrunk. Example: 600x400 into 800x800 gives maxScale 0.75 and
        // 800x533, wider than the source, so the original is returned. An exact fit such as
        // 800x400 is also returned unchanged.
        if (newWidth < width && newHeight < height) {
            return ImageCache.scale(image, newWidth, newHeight);
        }

        return image;
    }

    //
    // Image components may need to listen to what the edit panel is doing with
    // its image
    //

    public synchronized void addImageListener(ImageListener listener) {
        imageListeners.add(listener);
    }

    public synchronized void removeImageListener(ImageListener listener) {
        imageListeners.remove(listener);
    }

    /**
     * Listeners are notified only when the displayed image is a BufferedImage; any other image
     * type is not reported.
     */
    public synchronized void fireImageUpdated() {
        if (imagePanel.getBackgroundImage() instanceof BufferedImage) {
            BufferedImage bi = (BufferedImage)imagePanel.getBackgroundImage();
            for (ImageListener listener : imageListeners) {
                listener.imageUpdated(bi);
            }
        }
    }

    /**
     * Forwards image-panel mouse events to currentFilter with coordinates moved into the filter's
     * full-size image space; does nothing while no filter is active.
     */
    class MouseConverter implements MouseListener, MouseMotionListener,MouseWheelListener {

        /**
         * Copies every field of the event except x and y, which come from getImageCoordinates.
         */
        private MouseEvent convertMouseEvent(MouseEvent e) {
            // Correct coordinates
            Point p = getImageCoordinates(e);
            return new MouseEvent(
                    (Component)e.getSource(),
                    e.getID(),
                    e.getWhen(),
                    e.getModifiers(),
                    (int)p.getX(),
                    (int)p.getY(),
                    e.getClickCount(),
                    e.isPopupTrigger(),
                    e.getButton());
        }

        public void mouseClicked(MouseEvent e) {
            if( currentFilter != null )
                currentFilter.mouseClicked(convertMouseEvent(e));
		}
		public void mouseEntered(MouseEvent e) {
            if( currentFilter != null )
                currentFilter.mouseEntered(convertMouseEvent(e));
		}
		public void mouseExited(MouseEvent e) {
            if( currentFilter != null )
                currentFilter.mouseExited(convertMouseEvent(e));
		}
		public void mousePressed(MouseEvent e) {
            if( currentFilter != null )
                currentFilter.mousePressed(convertMouseEvent(e));
		}
		public void mouseReleased(MouseEvent e) {
            if( currentFilter != null )
                currentFilter.mouseReleased(convertMouseEvent(e));
		}
		public void mouseDragged(MouseEvent e) {
            if( currentFilter != null )
                currentFilter.mouseDragged(convertMouseEvent(e));
		}
		public void mouseMoved(MouseEvent e) {
            if( currentFilter != null )
                currentFilter.mouseMoved(convertMouseEvent(e));
		}
		/**
		 * Wheel events get their own copy so that scroll type, amount and rotation are kept.
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {
            if( currentFilter != null ) {
                // Correct coordinates
                Point p = getImageCoordinates(e);
                MouseWheelEvent correctedEvent = new MouseWheelEvent(
                        (Component)e.getSource(),
                        e.getID(),
                        e.getWhen(),
                        e.getModifiers(),
                        (int)p.getX(),
                        (int)p.getY(),
                        e.getClickCount(),
                        e.isPopupTrigger(),
                        e.getScrollType(),
                        e.getScrollAmount(),
                        e.getWheelRotation());
                currentFilter.mouseWheelMoved(correctedEvent);
            }
		}
	}

    /**
     * A single shared instance, so that cleanFilterListeners removes exactly the listener
     * useFilter added.
     */
    MouseConverter mouseConverter = new MouseConverter();

    //
    // MileNixImageFilter stuff
    //

    void useFilter(MileNixImageFilter filter) {

        // The filter becomes current and the full image is loaded into the manager before the
        // filter is added. Mouse and key events are then routed to it. Browsing, the return
        // action, the overlay, undo/redo and the top-bar actions stay off until filterMenuClosed.
        currentFilter = filter;

        setImageInFilter();

        filterManager.addFilter(filter);

        // Register the filter as listener to mouse events
        imagePanel.addMouseListener(mouseConverter);
        imagePanel.addMouseMotionListener(mouseConverter);
        imagePanel.addMouseWheelListener(mouseConverter);
        imagePanel.addKeyListener(filter);

        cancelAction.setEnabled(false);
        glassPanel.setVisible(false);

        switchFilterUIHeading(filter.getProperties().getShortName());
        switchFilterUI(filterManager.getFilterControls());

        disableImageBrowseActions();

        switchFilterManagerControls(filterManager.getFilterManagerControls());

        filtersPanel.setUndoRedoEnabled(false);
        context.setTopBarActionsEnabled(false);

        // While the card switches and validate lays out the new controls, the comment and property
        // panels cannot take focus; both are made focusable again right after.
        commentPanel.setFocusable(false);
        propertyPanel.setFocusable(false);

        filterPanelViewMode.show(filterPanel, "filterUI");

        validate();

        commentPanel.setFocusable(true);
        propertyPanel.setFocusable(true);

    }

    /**
     * Fetches the full-size image into bufferedImage and passes it with the current list to the
     * manager. A read failure shows a dialog and leaves the previous bufferedImage in place.
     */
    void setImageInFilter() {
        try {
            bufferedImage = (BufferedImage)context.imageCache.getImage(ao);
            // Load chained filters
            filterManager.setImage(bufferedImage, filterManager.getFilterList());
        }
        catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Replaces the heading in the NORTH slot, removing any previous one first.
     */
    private void switchFilterUIHeading(String heading) {
        if (filterUIHeadingPanel != null) filterUIContainer.remove(filterUIHeadingPanel);
        filterUIHeadingPanel = new JHeadingPanel(heading);
        filterUIContainer.add(filterUIHeadingPanel, BorderLayout.NORTH);
    }

    /**
     * Swaps the controls in the CENTER slot; a null argument leaves the center empty.
     */
    private void switchFilterUI(JPanel filterControls) {
        if (filterUI != null) filterUIContainer.remove(filterScrollPane);
        filterUI = filterControls;
        if (filterUI != null) {
            filterScrollPane.setViewportView(filterUI);
            filterUIContainer.add(filterScrollPane, BorderLayout.CENTER);
        }
    }

    /**
     * Same replace pattern, for the SOUTH slot.
     */
    private void switchFilterManagerControls(JPanel managerControls) {
        if (filterManagerControls != null) filterUIContainer.remove(filterManagerControls);
        filterManagerControls = managerControls;
        if (filterManagerControls != null) {
            filterUIContainer.add(filterManagerControls, BorderLayout.SOUTH);
        }
    }

    /**
     * Turns off both the actions and the matching property-panel buttons so the two stay in step.
     */
    private void disableImageBrowseActions() {
        // Disable image next and previous
        nextImageAction.setEnabled(false);
        propertyPanel.nextImage.setEnabled(false);
        previousImageAction.setEnabled(false);
        propertyPanel.previousImage.setEnabled(false);
    }

    /**
     * Enables each direction only when a neighbour exists, so the first object cannot go back and
     * the last cannot go forward.
     */
    private void enableImageBrowseActions() {

        boolean hasNext = getNextComponent() != null;
        boolean hasPrevious = getPreviousComponent() != null;

        nextImageAction.setEnabled(hasNext);
        propertyPanel.nextImage.setEnabled(hasNext);
        previousImageAction.setEnabled(hasPrevious);
        propertyPanel.previousImage.setEnabled(hasPrevious);
    }

    /**
     * Shrinks an image to the displayable area through AlbumImage, using the parent's engine.
     */
    public BufferedImage scaleImage(BufferedImage bi) {

        // Scale image to fit the displayable area
        AlbumImage ai = new AlbumImage(bi, context.parent.engine);
        ai = ai.scaleToFit(imagePanel.getDisplayableImageSize());

        return ai.getBufferedImage();
    }

    /**
     * Shows bi, drops the filter controls, returns to the filter list card and re-enables
     * everything useFilter disabled. The list and thumbnail are saved only when saveBeforeClose is
     * true. cleanFilterListeners must run while currentFilter is still set, because it skips the
     * removal when currentFilter is null.
     */
    public void filterMenuClosed(BufferedImage bi, boolean saveBeforeClose) {
        setImage(bi);

        if (filterUI != null) {
            filterUIContainer.remove(filterScrollPane);
            filterUI = null;
        }

        if (filterManagerControls != null) {
            filterUIContainer.remove(filterManagerControls);
            filterManagerControls = null;
        }

        // Go back to filtersPanel
        filterPanelViewMode.show(filterPanel, "filtersPanel");

        enableImageBrowseActions();

        if (saveBeforeClose)
            saveFilters();
        filtersPanel.setUndoRedoEnabled(true);
        context.setTopBarActionsEnabled(true);
        cancelAction.setEnabled(true);

        glassPanel.setVisible(true);

        cleanFilterListeners();
        currentFilter = null;

        validate();

        // Focus comes back here so the rating and browse keys work again.
        requestFocusInWindow();
    }

    /**
     * Removes the routing that useFilter added; does nothing when no filter is current.
     */
    protected void cleanFilterListeners() {
        if( currentFilter != null ) {
            imagePanel.removeMouseListener(mouseConverter);
            imagePanel.removeMouseMotionListener(mouseConverter);
            imagePanel.removeMouseWheelListener(mouseConverter);
            imagePanel.removeKeyListener(currentFilter);
        }
    }

    /**
     * Shows bi as given, without scaling or filtering, and notifies image listeners.
     */
    public void setImage(BufferedImage bi) {
        imagePanel.setBackgroundImage(bi);
        imagePanel.repaint();
        fireImageUpdated();
    }

    public JComponent getImageComponent() {
        return imagePanel;
    }

    /**
     * Exposes the loading flag as an observable value, without its setter.
     */
    public ObservableValue<Boolean> imageLoadingProperty() {
        return imageLoading;
    }

    /**
     * Keeps the current filter list because updateImage is called with loadStack false; read
     * errors show a dialog.
     */
    public void reload() {
        // The cached closeup is dropped so the image is read again from its file
        context.imageCache.clear();
        try {
            updateImage(false);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Converts a point on the image panel into the coordinate space of the full-size image that
     * the filter works on (the original after the earlier filters), using the same downscale
     * factor as scaleToFit. It is known only once setImageInFilter has run, so this must not run
     * before a filter session has started. Example: a 4000x3000 image in an 800x800 box gives
     * maxScale 5, a displayed size of 800x600, xDistance 0 and yDistance 100.
     */
    public java.awt.Point getImageCoordinates(MouseEvent e) {
        // Full image size:
        Dimension imageSize = filterManager.getImageSize();
        int width = imageSize.width;
        int height = imageSize.height;

        // Bounding box:
        Dimension boundingBox = imagePanel.getDisplayableImageSize();

        double widthScale = (double)width / (double)boundingBox.width;
        double heightScale = (double)height / (double)boundingBox.height;

        // scaleToFit never enlarges, so a smaller image is shown at its own size.
        double maxScale = Math.max(1, Math.max(widthScale, heightScale));

        int newWidth = (int)(width/maxScale);
        int newHeight = (int)(height/maxScale);

        // The scaled image is centred in the box, so these margins are subtracted before scaling
        // back up.
        float xDistance = (float)((boundingBox.getWidth()-newWidth)/2.0);
        float yDistance = (float)((boundingBox.getHeight()-newHeight)/2.0);

        Point p = e.getPoint();
        // Example, continuing the figures above: a click at (400, 400) gives ((400 - 0) x 5, (400
        // - 100) x 5) = (2000, 1500), the centre of the full image.
        int tx = (int)((p.x - xDistance)*maxScale);
        int ty = (int)((p.y - yDistance)*maxScale);

        return new Point(tx,ty);
    }

    //
    // Edit listeners (add/remove edit listeners needing to know when we are
    // editing...
    //

    private transient Vector<EditListener> editListeners;

    /**
     * Copy-on-write: a new Vector is built and swapped in, so a running fire loop keeps iterating
     * its own snapshot. A duplicate is ignored, and a new listener is told the current object at
     * once when there is one.
     */
    public synchronized void addEditListener(EditListener l) {
        @SuppressWarnings("unchecked")
        Vector v = editListeners == null ? new Vector(2) : (Vector)editListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            if (ao != null) {
                l.setAlbumObject(ao);
            }
            editListeners = v;
        }
    }

    /**
     * Also copies before removing; a listener that is not registered leaves the vector untouched.
     */
    public void removeEditListener(EditListener l) {
        if (editListeners != null && editListeners.contains(l)) {
            @SuppressWarnings("unchecked")
            Vector v = (Vector)editListeners.clone();
            v.removeElement(l);
            editListeners = v;
        }
    }

    /**
     * Tells every edit listener about the new object, including null.
     */
    protected void fireEditingAlbumObject(AlbumObject ao) {
        if (editListeners != null) {
            for (EditListener listener : editListeners) {
                listener.setAlbumObject(ao);
            }
        }
    }

    /**
     * Adds a tab to the property panel and revalidates the side column.
     */
    public void addCustomTab(String title, JComponent panel) {
        propertyPanel.addTab(title, panel);
        vSplitPane.validate();
    }

    public void removeCustomTab(JComponent panel) {
        propertyPanel.removeTab(panel);
        vSplitPane.validate();
    }

    /**
     * Scroll pane whose viewport is an OverlayViewport.
     */
    class JOverlayScrollPane extends JScrollPane {

        public JOverlayScrollPane() {
            super();
        }

        protected JViewport createViewport() {
            return new OverlayViewport();
        }
    }

    /**
     * Sets the property panel's rating to the fixed value, 0 to 5, it was registered with in init.
     */
    private class RatingAction extends AbstractAction {

        private int rating;

        public RatingAction(int rating) {
            this.rating = rating;
        }

        public void actionPerformed(ActionEvent e) {
            propertyPanel.rating.changeValue(rating);
        }
    }

    /**
     * Viewport that paints the exclusion cross and the glass buttons after its normal contents.
     */
    class OverlayViewport extends JViewport {

        Point p1 = new Point();
        Point p2 = new Point();

        public OverlayViewport() {
            super();
        }

        public void paint(Graphics graphics) {

            Graphics2D g = (Graphics2D)graphics;

            super.paint(g);

            // Paint big cross icon indicating that the picture is not included
            if (ao != null && !ao.isIncluded()) {
                // The cross is drawn only for an excluded object, CROSS_PADDING pixels in from the
                // image's top corner.
                Image crossImage = MileNixObject.getCrossImage();
                g.drawImage(crossImage,
                        imagePanel.getImageTopCornerXCoordinate() + CROSS_PADDING,
                        imagePanel.getImageTopCornerYCoordinate() + CROSS_PADDING,
                        null);
            }

            // Paint glass overlay buttons
            if (glassPanel.isVisible()) {
                // The buttons are painted here with discrete off and then set back on, so their
                // state outside this pass stays discrete.
                returnButton.setDiscrete(false);
                previousButton.setDiscrete(false);
                nextButton.setDiscrete(false);
                paintComponent(returnButton, g);
                paintComponent(previousButton, g);
                paintComponent(nextButton, g);
                returnButton.setDiscrete(true);
                previousButton.setDiscrete(true);
                nextButton.setDiscrete(true);
            }
        }

        /**
         * Adds up locations from comp through its parents until glassPanel's own location is
         * included. It then paints comp at that offset and restores the transform. Example: a
         * button at (0, 40) in a box at (14, 14) inside glassPanel at (0, 0) is painted at (14,
         * 54).
         */
        private void paintComponent(JComponent comp, Graphics2D g) {
            AffineTransform at = g.getTransform();
            int x = 0, y = 0;
            Point p = null;
            Container c = comp;
            do {
                p = c.getLocation(p);
                x += p.x;
                y += p.y;
                if (c == glassPanel) break;
                c = c.getParent();
            } while (c != null);

            g.translate(x, y);
            comp.paint(g);
            g.setTransform(at);
        }
    }
}
