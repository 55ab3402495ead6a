/*
 * Maps Swing components to help pages and opens the page for whatever is most deeply nested and
 * showing in a window. add and addTree store the page as a client property and attach one shared
 * hierarchy listener. When a component starts or stops showing, the listener gets its window's
 * WindowHelpContext through getContext and updates that context's set of visible components. The
 * context takes the page of the deepest visible component, shows or hides its help button to
 * match, and binds F1 and the Help key to the same action, which passes the page to open.
 */
package se.dradedex.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.annotations.Text;

/**
 * This class provides the context help mechanism.
 *
 * It provides assistance to display a button in a UI that launches the browser
 * with the help url for the component that is currently in view. Also, It
 * enables the keyboard short-cut <key/F1> to show documentation for the session
 * that is currently in focus. All of this is made easy by implementing a
 * HierarchyListener for all the panels that should be in the context help
 * system.
 */
public class ContextHelp {

    /**
     * Client property key under which each component's help page is stored and read back.
     */
    public static final String HELP_PAGE = "helpPage";

    private static ContextHelp theInstance = null;

    /**
     * Glass-pane corner where installHelpButton places the help button.
     */
    public enum Corner {

        TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, TOP_LEFT
    };

    /**
     * Per-window state: which tracked components are showing, plus the help action and button that
     * act on them. Equality and hash use only the window, so two contexts for the same window are
     * equal.
     */
    public class WindowHelpContext {

        /**
         * Action map key that links both key strokes to helpAction.
         */
        private static final String CONTEXT_HELP_KEY = "contextHelpKey";

        private Window window;

        /**
         * Filled and emptied by the hierarchy listener as components start and stop showing.
         */
        private final Set<JComponent> visibleComponents = new HashSet<>();

        @Text("ui.helpMenu")
        private final Action helpAction = new AbstractAction() {

            {
                putValue(Action.SMALL_ICON, Icons.small("help"));
                putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Pressing F1 when no tracked component is showing does nothing.
                String path = getHelpPath();
                if (path != null) {
                    open(path);
                }
            }
        };

        private final JButton helpButton = new JPlainButton(helpAction,
                false, 2);

        public WindowHelpContext(Window window) {
            // Only these two window types are accepted, because getRootPane can reach a root pane
            // only through them.
            if (!(window instanceof JFrame || window instanceof JDialog)) {
                throw new IllegalArgumentException("window must be either a JFrame or JDialog instance");
            }
            this.window = window;
            // The button stays hidden until a visible component has a page.
            helpButton.setVisible(false);
            Msg.maintainTranslated(this);
            // Both F1 and the Help key open the context help
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), CONTEXT_HELP_KEY);
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0), CONTEXT_HELP_KEY);
            // The action map holds helpAction, and through it this context, for as long as the
            // window keeps its root pane.
            getRootPane().getActionMap().put(CONTEXT_HELP_KEY, helpAction);
        }

        public JButton getHelpButton() {
            return helpButton;
        }

        public Action getHelpAction() {
            return helpAction;
        }

        /**
         * Replaces everything on the glass pane with the button; the cast needs the glass pane to
         * be a JPanel.
         */
        private void installHelpButton(ContextHelp.Corner corner, int margin) {
            JPanel panel = (JPanel) getRootPane().getGlassPane();
            panel.removeAll();
            panel.setLayout(new BorderLayout());
            int yMargin = 0;
            // On Windows with decorated title panes, the top inset grows by the title-pane button
            // height (30 if no size is set) so the button clears the title bar. With margin 5 and
            // height 30 the border is 35, 5, 5, 5, and this also applies to bottom corners.
            if (Platform.isWindows()) {
                if (Boolean.TRUE.equals(UIManager.get("TitlePane.useWindowDecorations"))) {
                    Dimension dim = (Dimension) UIManager.get("TitlePane.buttonSize");
                    yMargin = dim != null ? dim.height : 30;
                }
            }
            panel.setBorder(BorderFactory.createEmptyBorder(yMargin + margin, margin, margin, margin));

            // The first switch chooses the edge and the second the side within it, so BOTTOM_LEFT
            // puts inner at SOUTH and the button at WEST.
            JPanel inner = new JPanel(new BorderLayout());
            inner.setOpaque(false);
            switch (corner) {
                case TOP_RIGHT:
                case TOP_LEFT:
                    panel.add(inner, BorderLayout.NORTH);
                    break;

                default:
                    panel.add(inner, BorderLayout.SOUTH);
                    break;
            }
            switch (corner) {
                case BOTTOM_LEFT:
                case TOP_LEFT:
                    inner.add(helpButton, BorderLayout.WEST);
                    break;

                default:
                    inner.add(helpButton, BorderLayout.EAST);
                    break;
            }
            panel.validate();
            panel.setVisible(true);
        }

        private JRootPane getRootPane() {
            if (window instanceof JFrame) {
                return ((JFrame) window).getRootPane();
            }
            return ((JDialog) window).getRootPane();
        }

        private void componentVisible(JComponent comp) {
            visibleComponents.add(comp);
            visibilityChanged();
        }

        private void componentHidden(JComponent comp) {
            visibleComponents.remove(comp);
            visibilityChanged();
        }

        /**
         * Called after each change to the visible set, so the button is shown only while a page
         * would open.
         */
        private void visibilityChanged() {
            helpButton.setVisible(getHelpPath() != null);
        }

        /**
         * Depth is counted by levelOf. Among components at the same depth the first met wins, and
         * the HashSet fixes no order, so ties are unpredictable. The chosen component's own page
         * is returned, which is null if its property has been cleared.
         */
        public String getHelpPath() {
            JComponent deepest = null;
            int deepestLevel = 0;
            for (JComponent c : visibleComponents) {
                int level = levelOf(c);
                if (deepest == null) {
                    deepest = c;
                    deepestLevel = level;
                } else if (level > deepestLevel) {
                    deepest = c;
                    deepestLevel = level;
                }
            }
            return (deepest != null) ? getHelpPageFor(deepest) : null;
        }

        /**
         * Follows the window, matching equals below.
         */
        @Override
        public int hashCode() {
            return window.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final WindowHelpContext other = (WindowHelpContext) obj;
            if (this.window != other.window && (this.window == null || !this.window.equals(other.window))) {
                return false;
            }
            return true;
        }
    }

    // Each context is kept alive by its window's action map, so the map only holds it weakly.
    private final Map<Window, WeakReference<WindowHelpContext>> contexts = new WeakHashMap<>();

    /**
     * Reacts only to SHOWING_CHANGED events. The cast is valid because add and addTree attach the
     * listener only to JComponents. Components that are not inside a window are ignored.
     */
    private final HierarchyListener listener = (HierarchyEvent e) -> {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            Window window = SwingUtilities.windowForComponent(e.getComponent());
            if (window != null) {
                if (e.getComponent().isShowing()) {
                    getContext(window).componentVisible((JComponent) e.getComponent());
                } else {
                    getContext(window).componentHidden((JComponent) e.getComponent());
                }
            }
        }
    };

    /**
     * Protected so that a subclass can be created and installed with setInstance.
     */
    protected ContextHelp() {
    }

    /**
     * Created on first use, and kept until setInstance replaces it.
     */
    public static ContextHelp getInstance() {
        if (theInstance == null) {
            theInstance = new ContextHelp();
        }
        return theInstance;
    }

    /**
     * Replaces the shared ContextHelp instance.
     *
     * @param instance the ContextHelp instance
     */
    public static void setInstance(ContextHelp instance) {
        theInstance = instance;
    }

    /**
     * "page.html" opens <helpUrl>/mileNix/page.html. Any page containing ':' is used as a complete
     * URL. Only IOException is shown to the user; other exceptions propagate.
     */
    protected void open(String helpPage) {
        try {
            String fullPath = MileNixSite.getInstance().getHelpUrl()
                    + "/mileNix/" + helpPage;
            // The colon check runs after the default URL is built, so a full URL replaces it.
            if (helpPage.indexOf(':') != -1) { // Then, it's a complete URL!
                fullPath = helpPage;
            }
            Desktop.getDesktop().browse(URI.create(fullPath));
            // Tracing happens only after browse returns without throwing.
            Tracer.getInstance().trace("context help", fullPath);
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(null, ex);
        }
    }

    /**
     * This method adds the component to the list of tracked components and
     * installs the hierarchy listener.
     *
     * @param comp the component to add
     * @param helpPage the help page that should be associated with it
     */
    public void add(JComponent comp, String helpPage) {
        comp.putClientProperty(HELP_PAGE, helpPage);
        // Removing first keeps the listener from being registered twice when add is called again.
        comp.removeHierarchyListener(listener);
        comp.addHierarchyListener(listener);
    }

    /**
     * Installs the hierarchy listener on every panel in the tree that has a
     * help page assigned.
     *
     * @param container the container to add to the context help system
     */
    public void addTree(JComponent container) {
        // The tree lock keeps the child arrays from changing while they are walked.
        synchronized (container.getTreeLock()) {
            addTree(container, container.getComponents());
        }
    }

    private void addTree(JComponent container, Component[] components) {
        // Only JPanels that already carry a page get the listener. Recursion still walks every
        // JComponent descendant, so nested panels are found.
        if (container instanceof JPanel && getHelpPageFor(container) != null) {
            container.removeHierarchyListener(listener);
            container.addHierarchyListener(listener);
        }
        for (Component comp : components) {
            if (comp instanceof JComponent) {
                JComponent child = (JComponent) comp;
                addTree(child, child.getComponents());
            }
        }
    }

    private static String getHelpPageFor(JComponent comp) {
        return (String) comp.getClientProperty(HELP_PAGE);
    }

    /**
     * Once the page is cleared, a later addTree skips this component.
     */
    public void remove(JComponent comp) {
        comp.removeHierarchyListener(listener);
        comp.putClientProperty(HELP_PAGE, null);
    }

    /**
     * Uses a margin of 5 pixels.
     */
    public void installHelpButton(JFrame frame, ContextHelp.Corner corner) {
        installHelpButton(frame, corner, 5);
    }

    public void installHelpButton(JFrame frame, ContextHelp.Corner corner, int margin) {
        getContext(frame).installHelpButton(corner, margin);
    }

    public void installHelpButton(JDialog dialog, ContextHelp.Corner corner) {
        installHelpButton(dialog, corner, 5);
    }

    public void installHelpButton(JDialog dialog, ContextHelp.Corner corner, int margin) {
        getContext(dialog).installHelpButton(corner, margin);
    }

    /**
     * A new context is made when none exists or its weak reference has been cleared. The
     * WindowHelpContext constructor throws for windows that are neither JFrame nor JDialog.
     */
    public WindowHelpContext getContext(Window window) {
        WeakReference<WindowHelpContext> ref = contexts.get(window);
        WindowHelpContext ctx = ref != null ? ref.get() : null;
        if (ctx == null) {
            ctx = new WindowHelpContext(window);
            contexts.put(window, new WeakReference<>(ctx));
        }
        return ctx;
    }

    /**
     * Counts ancestors: a component with no parent is 0, and one whose parent has no parent is 1.
     */
    private static int levelOf(Component comp) {
        if (comp.getParent() == null) {
            return 0;
        }
        return 1 + levelOf(comp.getParent());
    }
}
