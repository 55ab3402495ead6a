package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import net.milenix.filters.AbstractFilter;
import net.milenix.filters.GrayscaleFilter;
import net.milenix.filters.HasOSDControls;
import net.milenix.filters.MileNixFilter;
import net.milenix.filters.LogoFilter;
import net.milenix.filters.TextFilter;
import net.milenix.filters.arty.ArtyFilter;
import net.milenix.filters.auto.AutoFilter;

import se.dradedex.component.JMapTable;
import se.dradedex.explorer.ExplorerSelectionModel;
import se.dradedex.explorer.ImageCache;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.ElementException;
import se.dradedex.util.AttributeSerializer;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BinderListener;
import se.dradedex.util.ContextHelp;

/**
 * A UI element for adding image effects to an album. It delegates most of the work to
 * instances of {@link MileNixFilter}.
 *
 */
public class JImageEffectsPanel extends JPanel implements BinderListener {
    /**
     * The parent settings window.
     */
    private final JSettingsWindow parent;
    /**
     * The selection model to listen to for shown images.
     */
    private final ExplorerSelectionModel selectionModel;
    /**
     * The width of the image display.
     */
    public static final int IMAGE_SIZE = 800;
    /**
     * The image bounds in pixels.
     */
    private final static Dimension imageBounds = new Dimension(IMAGE_SIZE, IMAGE_SIZE);
    private AlbumObject root;
    /**
     * Whether the display image needs to be reloaded.
     */
    private boolean dirty;
    /**
     * The album's representing image may change and update the displayed image; we need some action when that is true.
     */
    private PropertyChangeListener representingAlbumObjectListener;
    /**
     * A map for fast filter lookups.
     */
    private final Map<String, MileNixFilter> filterMap = new HashMap<>();
    /**
     * The filters in this panel; in order of priority.
     */
    private final LinkedList<JAFilter> filters = new LinkedList<>();
    /**
     * Displays the preview image with the filters applied.
     */
    private final JFilteredImagePanel display = new JFilteredImagePanel() {
        /**
         * Updates the display image before painting.
         * @param g
         */
        @Override
        protected void paintComponent(java.awt.Graphics g) {
            // The image is only reloaded on paint after imageUpdated() marked it dirty, so
            // selection changes cost one cache lookup rather than one per repaint.
            if (dirty) {
                Image im = null;
                MileNixObject selected = selectionModel.getSingleSelected();
                if (selected != null) {
                    try {
                        // An album's representing image is shown in place of the album itself;
                        // objects with no representing object fall back to themselves.
                        AlbumObject rep = selected.ao.getRepresentingAlbumObject(true);
                        rep = rep != null ? rep : selected.ao;
                        im = imageCache.getImage(rep);
                    } catch (IOException ex) {
                        Logger.getLogger(JImageEffectsPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (root != null) {
                    AlbumObject rep = root.getRepresentingAlbumObject(true);
                    if (rep != null) {
                        try {
                            im = imageCache.getImage(rep);
                        } catch (IOException ex) {
                            Logger.getLogger(JImageEffectsPanel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                // A failed load leaves null here, so the display paints with no background image
                // instead of keeping the previous one.
                this.originalBackgroundImage = im;
                // Cleared even when loading failed, so a broken image is not retried on every
                // repaint.
                dirty = false;
            }
            super.paintComponent(g);
        }
    };
    /**
     * The tabs for the different image enhancements.
     */
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * The currently selected effect's UI.
     */
    private Component currentUI;
    /**
     * The image cache for the display.
     */
    private ImageCache imageCache = new ImageCache(1, imageBounds);
    /**
     * Repaints the photo display on filter updates.
     */
    private final PropertyChangeListener changeListener = evt -> {
        // Any property change of any filter only triggers a repaint; the display applies the
        // current filter state itself.
        display.repaint();
    };

    /**
     * Returns an ordered list of the enabled filters.
     *
     * @return
     */
    public List<JAFilter> getEnabledFilters() {
        // Filters are stored newest first; addFirst reverses that again, so the result is in the
        // order the filters were added.
        LinkedList<JAFilter> list = new LinkedList<>();
        for (JAFilter filter : filters) {
            MileNixFilter f = (MileNixFilter) filter;
            if (f.isEnabled()) {
                list.addFirst(f);
            }
        }
        return list;
    }

    public void addFilter(MileNixFilter filter, String helpPath) {
        // Keyed by class name, the same key used in the "class" attribute of the filterN user
        // variables; adding a second filter of the same class replaces the lookup entry but leaves
        // both in the list.
        filterMap.put(filter.getClass().getName(), filter);
        // Added at the front, so the filters list holds the filters in reverse order of addFilter
        // calls.
        filters.addFirst(filter);
        JComponent ui = filter.userInterface();
        ContextHelp.getInstance().add(ui, helpPath);
        tabs.addTab(filter.getName(), filter.getIcon(), ui);
        final JLabel l = new JLabel(filter.getName(), filter.getIcon(), JLabel.LEADING) {
            private Color fg;

            /**
             * Overriding setForeground to get the color value of the foreground. Creating a brighter foreground
             * every time the label is painted creates only brighter and brighter foregrounds...
             * @param fg
             */
            @Override
            public void setForeground(Color fg) {
                this.fg = fg;
                super.setForeground(fg);
            }

            @Override
            public void paintComponent(Graphics g) {
                // Only under the Aqua look and feel is the enabled tab's label brightened when its
                // tab is selected; fg keeps the unbrightened color so repeated paints do not keep
                // brightening it.
                if (UIManager.getLookAndFeel().getClass().getName().contains("Aqua") && filter.isEnabled()) {
                    super.setForeground((this == tabs.getTabComponentAt(tabs.getSelectedIndex()) ? fg.brighter() : fg));
                }
                super.paintComponent(g);
            }
        };

        // listen to enabled status of filter
        final PropertyChangeListener enabledListener = (PropertyChangeEvent evt) -> {
            // Enabled filters get a green tab label so they stand out from disabled ones.
            l.setForeground(filter.isEnabled() ? Color.green.darker() : MileNixColor.textText);
        };
        filter.addPropertyChangeListener("enabled", enabledListener);
        // run it at once so no need to do updates at other locations
        enabledListener.propertyChange(null);

        try {
            // The tab just added is always the last one, hence getTabCount() - 1; a
            // NoSuchMethodError is ignored, leaving the plain tab title.
            tabs.setTabComponentAt(tabs.getTabCount() - 1, l);
        } catch (NoSuchMethodError e) {
        }

        //Make sure any change in this filter is forwarded to the display panel
        filter.addPropertyChangeListener(changeListener);
    }

    /**
     * Class constructor.
     *
     * @param parent the parent settings window.
     */
    public JImageEffectsPanel(JSettingsWindow parent) {
        this.parent = parent;
        // The preview follows the album explorer's selection, so any selection change reloads the
        // shown image.
        selectionModel = parent.parent.albumExplorer.explorer.selectionModel;
        selectionModel.addSelectionListener(model -> {
            imageUpdated();
        });
        init();
    }

    /**
     * Initializes this panel's graphic components.
     */
    private void init() {
        setLayout(new BorderLayout());

        // move the on-screen controls to the selected effect
        tabs.addChangeListener((ChangeEvent e) -> {
            // Only one effect owns the on-screen controls at a time: the previous tab's controls
            // are detached before the newly selected tab's are attached.
            if (currentUI instanceof HasOSDControls) {
                ((HasOSDControls) currentUI).detachOSDControls(display);
            }
            currentUI = tabs.getSelectedComponent();
            if (currentUI instanceof HasOSDControls) {
                ((HasOSDControls) currentUI).attachOSDControls(display);
            }
        });

        // available filters
        addFilter(new TextFilter(true, false).setAsTemplate(), "Settings/Effects");
        // The tab order here is the order filters are applied in, as getEnabledFilters returns
        // them in call order.
        addFilter(new LogoFilter(true, false).setAsTemplate(), "Settings/Effects#Logotype");
        addFilter(new GrayscaleFilter(), "Settings/Effects#Gray");
        addFilter(new AutoFilter(), "Settings/Effects#Auto");
        addFilter(new ArtyFilter(), "Settings/Effects#Arty");
        tabs.setSelectedIndex(0);

        // The display shares the live filters list, so later enable or setting changes show
        // without setting it again.
        display.setFilters(filters);
        display.setBackground(MileNixColor.text);
        display.setImageBorder(BorderFactory.createLineBorder(new Color(96, 96, 96)));

        addHierarchyListener(new HierarchyListener() {

            boolean lastShowing = false;

            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Settings are loaded when the panel becomes visible and saved when it is hidden;
                // lastShowing suppresses repeated events without a real transition.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (isShowing() && !lastShowing) {
                        modelRead();
                    } else if (!isShowing() && lastShowing) {
                        writeModel();
                    }
                    lastShowing = isShowing();
                }
            }
        });

        add(display, BorderLayout.CENTER);
        add(tabs, BorderLayout.SOUTH);
        // Registers for modelRead/writeModel callbacks from the main settings binder.
        parent.parent.binder.addBinderListener(this);
    }

    /**
     * Sets the album object whose representing image is shown when nothing is selected.
     *
     * @param ao
     */
    public void setAlbumObject(AlbumObject ao) {
        // prepare
        if (root != null && representingAlbumObjectListener != null) {
            root.removePropertyChangeListener(representingAlbumObjectListener);
        }
        root = ao;
        // fetch image
        imageUpdated();
        if (root != null) {
            // A new listener is created on each call; the listener on a previous root was removed
            // above.
            representingAlbumObjectListener = (PropertyChangeEvent evt) -> {
                imageUpdated();
            };
            root.addPropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);

            // changes of the children may change the representing image too
            root.addPropertyChangeListener("children", representingAlbumObjectListener);
        } else {
            representingAlbumObjectListener = null;
        }
    }

    /**
     * Marks the image for reload and lets the next paint do the work.
     */
    private void imageUpdated() {
        dirty = true;
        display.repaint();
    }

    /**
     * Writes the ui model to the filter list.
     */
    @Override
    public void writeModel() {
        // Skipped while the binder copies model to UI, so half-synchronised UI state is not
        // written back.
        if (BeanBinder.isSynchingUI()) {
            return;
        }

        // prepare the filter lists
        JMapTable userVars = parent.userVariablesTable;
        Map<String, String> vars = userVars.getMap();
        LinkedList<String> filterVars = new LinkedList<>();
        Set<String> processedFilters = new HashSet<>();
        AttributeSerializer serializer = new AttributeSerializer();

        // pick up all filters known so far and clear from user variables
        String attributes;
        // Filters are stored as consecutive user variables filter1, filter2, ...; the first gap
        // ends the list, so later entries past a gap are dropped.
        for (int i = 1; (attributes = vars.get("filter" + i)) != null; i++) { // loop until no more filters found
            filterVars.add(attributes);
            // All filterN entries are removed first because the list is renumbered from 1 below.
            vars.remove("filter" + i);
        }

        ListIterator<String> it = filterVars.listIterator();
        while (it.hasNext()) {
            try {
                // read filter information
                Properties props = AttributeTokenizer.getProperties(it.next());
                // make sure this is a known filter first
                String className = props.getProperty("class");
                if (className != null) {
                    MileNixFilter filter;
                    // Only the first entry per known class is rewritten or removed; unknown
                    // classes and later duplicates are kept unchanged in their position.
                    if ((filter = filterMap.get(className)) != null && !processedFilters.contains(className)) {
                        // is it enabled?
                        if (filter.isEnabled()) {
                            // Replaced in place so user-defined ordering of filters is preserved.
                            it.set(serializer.toAttributeString(filter));
                        } else {
                            it.remove();
                        }
                        // remember it was processed
                        processedFilters.add(className);
                    }
                }
            } catch (ElementException ex) {
                ex.printStackTrace(System.err);
            }
        }

        // OK, now we are done with the existing list, if we find some active filters not in our filter list, we add them in
        LinkedList<String> newFilterVars = new LinkedList<>();
        // Enabled filters with no existing entry are appended after the existing ones, in HashMap
        // order.
        for (Map.Entry<String, MileNixFilter> e : filterMap.entrySet()) {
            if (!processedFilters.contains(e.getKey()) && e.getValue().isEnabled()) {
                newFilterVars.add(serializer.toAttributeString(e.getValue()));
            }
        }

        // put the new list in place of the old
        filterVars.addAll(newFilterVars);

        // put the values back in user variables
        int i = 1;
        for (String filterVar : filterVars) {
            // Example: if filter2 was removed, the old filter3 becomes filter2, keeping the
            // sequence without gaps.
            vars.put("filter" + i++, filterVar);
        }
        // The table is cleared and refilled so removed filterN keys disappear from it too.
        userVars.clear();
        userVars.putAll(vars);

    }

    /**
     * Reads the effect's model from the filter list.
     */
    @Override
    public void modelRead() {
        // fetch user variables
        JMapTable userVars = parent.userVariablesTable;
        Map<String, String> vars = userVars.getMap();
        AttributeSerializer serializer = new AttributeSerializer();

        // store a map of current filter settings
        Map<String, Properties> map = new HashMap<>();

        String attributes;
        for (int i = 1; (attributes = vars.get("filter" + i)) != null; i++) { // loop until no more filters found
            try {
                Properties props = AttributeTokenizer.getProperties(attributes);
                String className = props.getProperty("class");
                // As in writeModel, only the first entry per class counts.
                if (!map.containsKey(className)) {
                    map.put(className, props);
                }
            } catch (ElementException ex) {
                ex.printStackTrace(System.err);
            }
        }

        // loop over all available filters to make sure we always have them available for editing
        for (Map.Entry<String, MileNixFilter> e : filterMap.entrySet()) {
            // set ui by information read
            AbstractFilter filter = (AbstractFilter) e.getValue();
            // Every known filter is reset, even with no saved entry: a missing entry yields null
            // properties, so the filter falls back to its template.
            serializer.toBean(map.get(e.getKey()), filter, filter.getTemplate());
            // Pushes the filter's new values into its tab's controls.
            BeanBinder.getProperties(filter, filter.userInterface());
        }
    }
}
