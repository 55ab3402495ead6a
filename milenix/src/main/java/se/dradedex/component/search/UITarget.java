/*
 * Indexes a Swing component tree as search targets, and reveals a target when it is opened by
 * walking back down the containers that hold it. The Provider recurses from a root container,
 * building a display path from titles that container handlers supply (tabs, button-bar buttons,
 * titled borders, collapsible panels and window titles) and from the text of buttons and labels at
 * the leaves. Each target keeps a breadcrumb list of the containers from the root to itself. On
 * open, each breadcrumb with a handler is asked, in order on the event thread, to show the next
 * one; focus is then requested and the component animated, and Shift or Alt also saves a capture
 * of the window to a PNG file.
 */
package se.dradedex.component.search;

import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;

/**
 * A target for the UI search widget.
 *
 */
public class UITarget implements Target
{

    /**
     * One handler per container type, chosen by findHandlerFor from getHandledClass; iterate feeds
     * the index walk and show feeds open.
     */
    private interface ContainerHandler
    {

        Class getHandledClass();

        /**
         * Iterate over the children in the container.
         *
         * @param c The container to iterate over.
         * @param childHandler A consumer that will consume each found child
         * and its title.
         */
        void iterate(Container c, BiConsumer<Component, String> childHandler);

        /**
         * Show the contained component, i.e select the active tab or expand the
         * collapsible panel.
         *
         * @param c The container to process.
         * @param comp The contained component that is to be shown.
         */
        void show(Container c, Component comp);
    }

    /**
     * Pairs tab-holder child i with the text of button i in the button bar, so the two must line
     * up by index and the bar's children must be AbstractButtons.
     */
    private static class ButtonBarPaneHandler implements ContainerHandler
    {

        @Override
        public Class getHandledClass()
        {
            return JButtonBarPane.class;
        }

        @Override
        public void iterate(Container c, BiConsumer<Component, String> childHandler)
        {
            JButtonBarPane bar = (JButtonBarPane) c;
            for (int i = 0; i < bar.getTabHolder().getComponentCount(); i++)
            {
                childHandler.accept(bar.getTabHolder().getComponent(i), ((AbstractButton) bar.getButtonBar().getComponent(i)).getText());
            }
        }

        @Override
        public void show(Container c, Component comp)
        {
            JButtonBarPane bar = (JButtonBarPane) c;
            // Only components with a name are shown through the bar.
            if (comp.getName() != null)
            {
                bar.show(comp);
            }
        }
    }

    /**
     * Every child receives the panel's border title; with no titled border the title is null and
     * the child keeps the parent's path, and showing needs no action.
     */
    private static class PanelHandler implements ContainerHandler
    {

        @Override
        public Class getHandledClass()
        {
            return JPanel.class;
        }

        @Override
        public void iterate(Container c, BiConsumer<Component, String> childHandler)
        {
            Component[] comps = c.getComponents();
            for (int i = 0; i < comps.length; i++)
            {
                childHandler.accept(comps[i], getTitle(((JPanel) c).getBorder()));
            }
        }

        @Override
        public void show(Container c, Component comp)
        {
        }
    }

    /**
     * Only the content pane of a JFrame or JDialog is descended into; any other Window yields no
     * children.
     */
    private static class WindowHandler implements ContainerHandler
    {

        @Override
        public Class getHandledClass()
        {
            return Window.class;
        }

        @Override
        public void iterate(Container c, BiConsumer<Component, String> childHandler)
        {
            if (c instanceof JFrame)
            {
                JFrame win = (JFrame) c;
                childHandler.accept(win.getContentPane(), win.getTitle());
            }
            else if (c instanceof JDialog)
            {
                JDialog win = (JDialog) c;
                childHandler.accept(win.getContentPane(), win.getTitle());
            }
        }

        @Override
        public void show(Container c, Component comp)
        {
            if (c instanceof Window)
            {
                // A hidden window is packed and shown, while a visible one is only brought to the
                // front.
                if (!c.isVisible())
                {
                    ((Window) c).pack();
                    c.setVisible(true);
                }
                else
                {
                    ((Window) c).toFront();
                }
            }
        }
    }

    /**
     * Descends into the viewport's view, titled by the scroll pane's border; nothing is done on
     * show.
     */
    private static class ScrollPaneHandler implements ContainerHandler
    {

        @Override
        public Class getHandledClass()
        {
            return JScrollPane.class;
        }

        @Override
        public void iterate(Container c, BiConsumer<Component, String> childHandler)
        {
            JScrollPane scrollPane = (JScrollPane) c;
            childHandler.accept(scrollPane.getViewport().getView(), getTitle(scrollPane.getBorder()));
        }

        @Override
        public void show(Container c, Component comp)
        {
        }
    }

    /**
     * Each tab's component is visited with its tab title, and show selects that tab.
     */
    private static class TabbedPaneHandler implements ContainerHandler
    {

        @Override
        public Class getHandledClass()
        {
            return JTabbedPane.class;
        }

        @Override
        public void iterate(Container c, BiConsumer<Component, String> childHandler)
        {
            JTabbedPane tp = (JTabbedPane) c;
            for (int i = 0; i < tp.getTabCount(); i++)
            {
                childHandler.accept(tp.getComponentAt(i), tp.getTitleAt(i));
            }
        }

        @Override
        public void show(Container c, Component comp)
        {
            JTabbedPane tp = (JTabbedPane) c;
            tp.setSelectedComponent(comp);
        }
    }

    /**
     * The content panel is visited with the panel's title, and show expands the panel.
     */
    private static class CollapsiblePanelHandler implements ContainerHandler
    {

        @Override
        public Class getHandledClass()
        {
            return JCollapsiblePanel.class;
        }

        @Override
        public void iterate(Container c, BiConsumer<Component, String> childHandler)
        {
            JCollapsiblePanel panel = (JCollapsiblePanel) c;
            childHandler.accept(panel.getContentPanel(), panel.getTitle());
        }

        @Override
        public void show(Container c, Component comp)
        {
            JCollapsiblePanel panel = (JCollapsiblePanel) c;
            panel.setExpanded(true);
        }
    }

    /**
     * Returns the first handler, in list order, whose class is a supertype of the component's
     * class, or null when none matches; list order therefore decides which handler wins for a
     * subclass.
     */
    private static ContainerHandler findHandlerFor(Component comp)
    {
        for (ContainerHandler handler : containerHandlers)
        {
            if (handler.getHandledClass().isAssignableFrom(comp.getClass()))
            {
                return handler;
            }
        }
        return null;
    }

    /**
     * Short texts made only of one of these unit symbols are not indexed as targets.
     */
    private static final Set<String> units = new HashSet<String>()
    {
        {
            add("%");
            add("px");
            add("em");
            add("ms");
            add("s");
        }
    };

    private static final List<ContainerHandler> containerHandlers = new ArrayList<>();

    /**
     * The more specific container types come before JPanel and Window, so they are matched first.
     */
    static
    {
        containerHandlers.add(new ButtonBarPaneHandler());
        containerHandlers.add(new TabbedPaneHandler());
        containerHandlers.add(new CollapsiblePanelHandler());
        containerHandlers.add(new ScrollPaneHandler());
        containerHandlers.add(new PanelHandler());
        containerHandlers.add(new WindowHandler());
    }

    public static class Provider implements TargetProvider
    {

        /**
         * allTargets and uniquePaths are rebuilt on every getTargets call, so the tree is walked
         * again each time, and the first target to reach a given path keeps it.
         */
        private Container root;
        private List<Target> allTargets;
        private Set<String> uniquePaths;

        public Provider(Container root)
        {
            this.root = root;
        }

        @Override
        public Stream<Target> getTargets()
        {
            allTargets = new ArrayList<>();
            uniquePaths = new HashSet<>();
            // The walk starts with no breadcrumbs and an empty path.
            initTargets(new ArrayList<>(), root, "");
            return allTargets.stream();
        }

        private void addUniqueTarget(UITarget target)
        {
            if (!uniquePaths.contains(target.path))
            {
                allTargets.add(target);
                uniquePaths.add(target.path);
            }
        }

        private void initTargets(List<Component> breadcrumbs, Container parent, String path)
        {
            // Each call copies the breadcrumbs, so siblings do not see each other's entries and
            // each target owns a list ending with its own container.
            List<Component> bc = new ArrayList<>(breadcrumbs);
            bc.add(parent);
            if (parent instanceof JComponent)
            {
                // Filter out non-visible components.
                Container grandParent = parent.getParent();
                // An invisible component is skipped, with its whole subtree, unless its parent is
                // a collapsible panel, a tabbed pane or a CardLayout container, where hidden
                // children are unselected pages that a handler can reveal.
                if (!parent.isVisible() && !(grandParent instanceof JCollapsiblePanel)
                        && !(grandParent instanceof JTabbedPane)
                        && !(grandParent.getLayout() instanceof CardLayout))
                {
                    return;
                }
                // Every visible JComponent container is itself a target under the path so far. A
                // tab's content and a title-less panel inside it share a path, so only the outer
                // one is kept.
                addUniqueTarget(new UITarget((JComponent) parent, path, bc));
            }
            ContainerHandler handler = findHandlerFor(parent);
            if (handler != null)
            {
                handler.iterate(parent, (child, title) ->
                {
                    // A non-null title extends the path as path + " - " + title, with the title's
                    // tags stripped and trimmed, or is the bare title at the root; a null title
                    // leaves the path unchanged.
                    initTargets(bc, (Container) child,
                            title != null ? (path.length() > 0 ? path + SEPARATOR : "") + StringUtil.stripTags(title)
                            .trim() : path);
                });
            }
            else
            {
                // Not a top level widget or not a handled container; 
                // Use label, caption or choose the first label in a sub component.
                String text = null;
                // Only buttons and labels supply text here; other unhandled components fall
                // through to the recursion over their children.
                if (parent instanceof AbstractButton)
                {
                    text = ((AbstractButton) parent).getText();
                }
                else if (parent instanceof JLabel)
                {
                    text = ((JLabel) parent).getText();
                }
                else if (parent instanceof JComboBox || parent instanceof JSpinner)
                {
                    // Combo boxes and spinners are not indexed.
                    return;
                }
                // Null or empty text leads to a recursion into the children with the same path.
                if (text != null && text.length() > 0)
                {
                    text = StringUtil.limit(StringUtil.stripTags(text)
                            .trim(), 80);
                    // Check that the text is more than pure unit symbols.
                    if (text.length() > 0 && (text.length() > 3 || !units.contains(text)))
                    {
                        String finalPath = (path.length() > 0 ? path + SEPARATOR : "") + text;
                        // Target the labeled component instead of the label.
                        if (parent instanceof JLabel && ((JLabel) parent).getLabelFor() != null)
                        {
                            // A label with labelFor makes the labeled component the target, while
                            // the breadcrumbs still end at the label.
                            parent = (Container) ((JLabel) parent).getLabelFor();
                        }
                        addUniqueTarget(new UITarget((JComponent) parent, finalPath, bc));
                    }
                }
                else
                {
                    for (Component comp : parent.getComponents())
                    {
                        initTargets(bc, (Container) comp, path);
                    }
                }
            }
        }
    }

    /**
     * Carries the loop index into a deferred runnable, since the changing loop variable cannot be
     * captured by a lambda.
     */
    private abstract static class IndexedRunnable implements Runnable
    {

        protected int index;

        public IndexedRunnable(int index)
        {
            this.index = index;
        }
    }

    private final JComponent comp;
    private final String path;
    private final List<Component> breadcrumbs;

    /**
     * Used by the Provider with the path and breadcrumbs built during the walk.
     */
    public UITarget(JComponent comp, String path, List<Component> breadcrumbs)
    {
        this.comp = comp;
        this.path = path;
        this.breadcrumbs = breadcrumbs;
    }

    /**
     * Builds the breadcrumbs by climbing parents from the component to its top ancestor and adding
     * each at the front, so the root comes first; the path is empty.
     */
    public UITarget(JComponent comp)
    {
        this.comp = comp;
        path = "";
        LinkedList<Component> bc = new LinkedList<>();
        for (Component c = comp; c != null; c = c.getParent())
        {
            bc.addFirst(c);
        }
        breadcrumbs = bc;
    }

    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return getPath();
    }

    @Override
    public void open(InputEvent ie)
    {
        // A null event is treated as no modifier keys.
        open(ie != null ? ie.getModifiersEx() : 0);
    }

    public void open(int modifiersEx)
    {
        if (toString().length() > 0)
        {
        }
        // Stops one short of the end because step i shows element i+1 inside element i; the steps
        // are queued from root to leaf, so outer containers are shown first.
        for (int i = 0; i < breadcrumbs.size() - 1; i++)
        {
            ContainerHandler handler = findHandlerFor(breadcrumbs.get(i));
            if (handler != null)
            {
                IndexedRunnable ir = new IndexedRunnable(i)
                {
                    @Override
                    public void run()
                    {
                        handler.show((Container) breadcrumbs.get(index), breadcrumbs.get(index + 1));
                    }
                };
                SwingUtilities.invokeLater(ir);
            }
        }
        // Focus is queued after the reveal steps so the component is showing when it is requested.
        SwingUtilities.invokeLater(() -> comp.requestFocusInWindow());
        SearchSupport.animate(comp);
        // Shift or Alt also starts a window capture on a separate thread.
        if ((modifiersEx & (InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0)
        {
            new Thread(() ->
            {
                try
                {
                    // Delay before capturing the window.
                    Thread.sleep(1000);
                    // Capture happens only when the desktop.path property names a location that
                    // exists.
                    if (System.getProperty("desktop.path") != null)
                    {
                        File desktop = new File(System.getProperty("desktop.path"));
                        if (desktop.exists())
                        {
                            // Get window bounds
                            Window win = SwingUtilities.getWindowAncestor(comp);
                            // The capture covers the bounds of the window that holds the
                            // component.
                            Rectangle screenRect = win.getBounds();

                            BufferedImage capture = new Robot().createScreenCapture(screenRect);
                            try
                            {
                                // Try to write to the desktop first.
                                ImageIO.write(capture, "png", new File(desktop, IO.webSafe(path) + ".png"));
                            }
                            catch (IOException ex)
                            {
                                // Use user.dir as fallback.
                                ImageIO.write(capture, "png", new File("milenix-screenshot.png"));
                            }
                        }
                    }
                }
                catch (AWTException | IOException | InterruptedException ex)
                {
                    // Capture, write and sleep failures are logged at SEVERE, and the rest of the
                    // open has already been queued.
                    Logger.getLogger(UITarget.class.getName())
                            .log(Level.SEVERE, null, ex);
                }
            }
            ).start();
        }
    }

    /**
     * Returns a TitledBorder's title; for a CompoundBorder the inside border is tried first, then
     * the outside one; any other border, or null, gives null.
     */
    private static String getTitle(Border border)
    {
        if (border instanceof TitledBorder)
        {
            return ((TitledBorder) border).getTitle();
        }
        else if (border instanceof CompoundBorder)
        {
            String title = getTitle(((CompoundBorder) border).getInsideBorder());
            if (title == null)
            {
                title = getTitle(((CompoundBorder) border).getOutsideBorder());
            }
            return title;
        }
        return null;
    }
}
