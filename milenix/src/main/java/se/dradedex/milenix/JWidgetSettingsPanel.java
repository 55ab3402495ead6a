/*
 * Shows the widgets available for the explorer's root album folder and lets the user switch each
 * one on or off. A RefreshWorker posts form data (optional cid, album URL, language) to the
 * widgets API in the background, parses the reply into Widget objects and caches them in the root
 * folder's properties under "widgets". Its done method then rebuilds the panel on the event thread
 * with warnings, one row per widget and a save-as-default button. Ticking a checkbox records a
 * local change and, for a named album with a URL, sends the new state through an
 * UpdateStatusWorker. A refresh starts when the panel becomes visible, or when the root folder or
 * sign-in state changes while it is visible.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import us.monoid.web.RobustResty;
import us.monoid.web.XMLResource;

import org.jdesktop.swingworker.SwingWorker;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.dradedex.component.CenterLayout;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.MarginIcon;
import se.dradedex.util.Debug;

public class JWidgetSettingsPanel extends ControlPanel {
    MileNixContext context;
    /**
     * Widgets currently on screen, replaced by RefreshWorker.done; the checkbox listeners store
     * this same list in properties, and saveAsDefaultAction sends it.
     */
    List<Widget> widgets;

    /**
     * A SwingWorker runs only once, so refresh() creates a new instance after each finished run.
     */
    private class RefreshWorker extends SwingWorker<List<Widget>, Object> {
        public RefreshWorker() {
        }

        protected List<Widget> doInBackground() throws Exception {
            context.getFrame().progressSpinner.workStarted();
            context.getFrame().statusBar.pushText(Msg.get("ui.fetchingWidgetStatus"));
            final AlbumObject root = context.getExplorer().getRootFolder();
            final AlbumObjectProperties props = root.getProperties();
            // A pending local change wins over the server: the cached list is returned without any
            // request, so edits not yet accepted by the server stay visible.
            if (props.containsKey("widgetsLocalChange") && props.containsKey("widgets")) {
                return (List<Widget>)props.get("widgets");
            }
            final RobustResty r = new RobustResty();
            final Map<String, String> data = new HashMap<String, String>();

            final SignInManager mgr = SignInManager.getInstance();
            // The cid is sent only when the user is signed in and widget injection is selected.
            if (mgr.isSignedIn() && context.getFrame().settingsWindow.widgetInjection.isSelected())
                data.put("cid", AccountManager.getCid(mgr.getUserName(), mgr.getPassword()));
            if (props.containsKey("albumURL"))
                data.put("albumUrl", Notifier.urlEncode((String)props.get("albumURL")));
            data.put("lang", Config.getConfig().getInterpretedLanguage());
            final XMLResource xml = r.xml(MileNixSite.getInstance().getWidgetsAPIUrl(), RobustResty.form(data));
            final String scope = xml.get("/reply/widgets/@scope", String.class);
            if (scope.length() > 0 && Config.getConfig().isDebugMode())
                System.out.println("Scope for Widget API reply: " + scope);
            final NodeList nodes = xml.get("/reply/widgets/widget", NodeList.class);
            final List<Widget> widgets = parseWidgetXML(nodes);
            // The fresh list replaces the cache even when it is not written to disk below.
            props.put("widgets", widgets);
            // Properties are saved only for a named root whose first widget carries an active
            // state; otherwise the list stays in memory only.
            if (root.getName().length() > 0 && widgets.size() > 0 && widgets.get(0).getActive() != null)
                props.save(true);
            return widgets;
        }

        /**
         * Turns widget injection on and fetches again, so the next request can include the cid.
         */
        Action enableWidgetSupportAction = new AbstractAction(Msg.get("ui.widgetSupport")) {
            public void actionPerformed(ActionEvent e) {
                context.getFrame().settingsWindow.widgetInjection.setSelected(true);
                refresh();
            }
        };

        /**
         * Runs on the event thread; stops both spinners, pops the status text pushed in
         * doInBackground, then clears and rebuilds the panel.
         */
        @Override protected void done() {
            context.getFrame().progressSpinner.workDone();
            spinner.workDone();
            context.getFrame().statusBar.popText(Msg.get("ui.fetchingWidgetStatus"));
            try {
                // Also removes the spinner panel that refresh() added, so later refreshes find
                // components and keep the old content until this method rebuilds it.
                removeAll();
                // Both warnings can appear together when the user is signed out and injection is
                // off.
                if (!SignInManager.getInstance().isSignedIn()) {
                    JPanel content = new JPanel();
                    JLabel text = new JLabel(Msg.get("ui.widgetsDisabledNotSignedIn"));
                    content.add(text);
                    content.add(new JButton(context.getFrame().actions.signInAction));
                    JWarningPanel wp = new JWarningPanel(content);
                    add("p hfill", wp);
                }
                if (!context.getFrame().settingsWindow.widgetInjection.isSelected()) {
                    JPanel content = new JPanel();
                    JLabel text = new JLabel(Msg.get("ui.widgetSupportDisabled"));
                    content.add(text);
                    content.add(new JButton(enableWidgetSupportAction));
                    JWarningPanel wp = new JWarningPanel(content);
                    add("p hfill", wp);
                }
                try {
                    // get() rethrows any failure from doInBackground as an ExecutionException.
                    widgets = get();
                } catch (ExecutionException ex) {
                    // On failure the cached list from properties is used; if no usable cache
                    // exists, the rethrow sends control to the outer handler below.
                    if (Config.getConfig().isDebugMode())
                        System.err.println("Caught exception in reply from Widget API: " + ex.getCause().toString());
                    final AlbumObject root = context.getExplorer().getRootFolder();
                    final AlbumObjectProperties props = root.getProperties();
                    final List<Widget> widgets = (List<Widget>)props.get("widgets");
                    if (widgets == null || widgets.isEmpty() || widgets.get(0) == null)
                        throw ex;
                    // Assigned through the outer instance because the local variable named widgets
                    // hides the field.
                    JWidgetSettingsPanel.this.widgets = widgets;
                }
                Box widgetList = new Box(BoxLayout.Y_AXIS);
                boolean first = true;
                // Separators go only between rows: three widgets give panel, separator, panel,
                // separator, panel.
                for (Widget w : widgets) {
                    if (!first)
                        widgetList.add(MileNixBorders.createSeparator());
                    widgetList.add(new JWidgetPanel(w));
                    first = false;
                }
                ControlPanel selectWidgetsPanel = new ControlPanel(Msg.get("ui.selectWidgets"));
                selectWidgetsPanel.setLayout(new BorderLayout());
                selectWidgetsPanel.add(widgetList);
                add("br hfill", selectWidgetsPanel);
                final SignInManager mgr = SignInManager.getInstance();
                // Saving defaults needs both sign-in and injection, the same conditions under
                // which a cid is sent.
                saveAsDefaultAction.setEnabled(mgr.isSignedIn() && context.getFrame().settingsWindow.widgetInjection.isSelected());
                add("p", new JLinkLabel(MileNixSite.getInstance().getWidgetsUrl(), Msg.get("ui.moreAboutWidgets")));
                add("hfill", Box.createHorizontalGlue());
                add(new JButton(saveAsDefaultAction));
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                // IOException causes appear inline as a warning after any warnings already added;
                // other causes open an error dialog.
                if (ex.getCause() instanceof IOException)
                    add("p hfill", new JWarningPanel(new JLabel(Msg.get("ui.fetchingWidgetStatusError") + ": " + ex.getCause().toString())));
                else
                    Debug.showErrorDialog(context.getFrame(), ex.getCause());
            }
            // Needed after removeAll and add so the layout and screen reflect the new components.
            validate();
            repaint();
        }
    }

    /**
     * Sends widget states to the widgets API. With a null root no album URL is sent, and neither
     * properties nor hints are touched.
     */
    class UpdateStatusWorker extends SwingWorker<List<Widget>, Object> {
        private AlbumObjectProperties props;
        private List<Widget> widgets;

        public UpdateStatusWorker(AlbumObject albumRoot, List<Widget> widgets) {
            this.init(albumRoot, widgets);
        }

        /**
         * Wraps a single widget so that only its state is sent.
         */
        public UpdateStatusWorker(AlbumObject albumRoot, Widget widget) {
            this.widgets = new ArrayList<Widget>();
            this.widgets.add(widget);
            this.init(albumRoot, this.widgets);
        }

        private void init(AlbumObject albumRoot, List<Widget> widgets) {
            if (albumRoot != null)
                this.props = albumRoot.getProperties();
            this.widgets = widgets;
        }

        @Override protected List<Widget> doInBackground() throws Exception {
            context.getFrame().progressSpinner.workStarted();
            context.getFrame().statusBar.pushText(Msg.get("ui.updating"));
            final RobustResty r = new RobustResty();
            final Map<String, String> data = new HashMap<String, String>();
            final SignInManager mgr = SignInManager.getInstance();
            if (mgr.isSignedIn())
                data.put("cid", AccountManager.getCid(mgr.getUserName(), mgr.getPassword()));
            if (props != null && props.containsKey("albumURL"))
                data.put("albumUrl", Notifier.urlEncode((String)props.get("albumURL")));
            // Each widget with a known active state becomes a form field named "widget." plus its
            // id, with value "true" or "false".
            for (Widget widget : widgets)
                if (widget.getActive() != null)
                    data.put("widget." + widget.getId(), Boolean.toString(widget.getActive()));
            data.put("lang", Config.getConfig().getInterpretedLanguage());
            final XMLResource xml = r.xml(MileNixSite.getInstance().getWidgetsAPIUrl(), RobustResty.form(data));
            // A non-empty errorCode means the update failed; the local-change flag is kept, so
            // RefreshWorker keeps returning the cached list.
            final String errorCode = xml.get("/reply/errorCode", String.class);
            if (errorCode.length() > 0) {
                if (Config.getConfig().isDebugMode())
                    System.err.println("Caught exception in reply from Widget API: " + errorCode);
                if (props != null)
                    showLocalChangeHint();
            } else if (props != null) {
                // On success the flag is cleared and saved, so the next refresh asks the server
                // again.
                props.remove("widgetsLocalChange");
                props.save(true);
                showPublicChangeHint((String)props.get("albumURL"));
            }
            final NodeList nodes = xml.get("/reply/widgets/widget", NodeList.class);
            return parseWidgetXML(nodes);
        }

        /**
         * Only reports failures; the parsed result is not used here.
         */
        @Override protected void done() {
            context.getFrame().progressSpinner.workDone();
            context.getFrame().statusBar.popText(Msg.get("ui.updating"));
            try {
                get();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                Debug.showErrorDialog(context.getFrame(), ex.getCause());
            }
        }
    };

    RefreshWorker refreshWorker = new RefreshWorker();
    private JProgressSpinner spinner = new JProgressSpinner(28);
    /**
     * Sends the current list with no album root, so the request carries states but no album URL.
     */
    Action saveAsDefaultAction = new AbstractAction(Msg.get("ui.saveAsDefaultMenu")) {
        public void actionPerformed(ActionEvent e) {
            (new UpdateStatusWorker(null, widgets)).execute();
        }
    };

    public JWidgetSettingsPanel(MileNixContext context) {
        this.context = context;
        init();
    }

    private void init() {
        context.getFrame().addPropertyChangeListener("rootFolder", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (isShowing())
                    refresh();
            }
        });
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Reacts only when the showing flag changes and the panel is now visible, so
                // hiding or moving it without a change in visibility triggers nothing.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
                    refresh();
            }
        });
        SignInManager.getInstance().addPropertyChangeListener("signIn", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (isShowing())
                    refresh();
            }
        });
    }

    private static List<Widget> parseWidgetXML(NodeList nodes) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        List<Widget> widgets = new ArrayList<Widget>();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node n = nodes.item(i);
            final String sActive = (String)xpath.evaluate("@active", n, XPathConstants.STRING);
            final Boolean active = sActive.length() != 0 ? Boolean.valueOf(sActive) : null;
            Widget w = new Widget((String)xpath.evaluate("@id", n, XPathConstants.STRING),
                                  (String)xpath.evaluate("name", n, XPathConstants.STRING),
                                  (String)xpath.evaluate("description", n, XPathConstants.STRING),
                                  (String)xpath.evaluate("icon", n, XPathConstants.STRING),
                                  active);
            widgets.add(w);
        }
        return widgets;
    }

    /**
     * A finished worker is replaced and a running one makes this a no-op; a worker still pending,
     * such as the first one, is executed.
     */
    private void refresh() {
        if (refreshWorker.isDone())
            refreshWorker = new RefreshWorker();
        if (refreshWorker.getState() == SwingWorker.StateValue.STARTED)
            return;
        // The centered spinner appears only on an empty panel, that is on the first load.
        if (getComponentCount() == 0) {
            JPanel spinnerPanel = new JPanel(new CenterLayout());
            spinnerPanel.add(spinner);
            add("hfill vfill", spinnerPanel);
            validate();
            spinner.workStarted();
        }
        refreshWorker.execute();
    }

    /**
     * One widget row: a bold name with its icon at the line start, the description below, and a
     * checkbox at the line end only when the active state is known.
     */
    private class JWidgetPanel extends JPanel {
        private Widget widget;
        JLabel name;
        JLabel description;
        JCheckBox active;

        public JWidgetPanel(Widget w) {
            super(new BorderLayout(12, 12));
            this.widget = w;
            setOpaque(false);
            try {
                setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                name = new JLabel(w.getName());
                // A malformed icon URL becomes a RuntimeException, which leaves RefreshWorker.done
                // uncaught because only Interrupted and Execution exceptions are handled there.
                name.setIcon(new ImageIcon(new URL(w.getIcon())));
                Font f = name.getFont();
                name.setFont(f.deriveFont(Font.BOLD, 16f));
                description = new JLabel(w.getDescription());
                add(name, BorderLayout.BEFORE_LINE_BEGINS);
                add(description, BorderLayout.AFTER_LAST_LINE);
                if (w.getActive() != null) {
                    active = new JCheckBox();
                    active.setSelected(w.getActive());
                    active.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // The widget object is shared with the list, so storing the list
                            // records this change. The widgetsLocalChange date makes RefreshWorker
                            // prefer the cache over the server.
                            widget.setActive(active.isSelected());
                            final AlbumObject root = context.getExplorer().getRootFolder();
                            final AlbumObjectProperties props = root.getProperties();
                            props.put("widgets", widgets);
                            props.put("widgetsLocalChange", new Date());
                            // A root with an empty name keeps the change in memory only.
                            if (root.getName().length() > 0)
                                props.save(true);
                            // Only this widget's state is sent, and only for a named album that
                            // has a URL; otherwise the user is told the change is local.
                            if (props.containsKey("albumURL") && root.getName().length() > 0)
                                (new UpdateStatusWorker(root, widget)).execute();
                            else
                                showLocalChangeHint();
                        }
                    });
                    add(active, BorderLayout.AFTER_LINE_ENDS);
                }
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void showLocalChangeHint() {
        JNotification tip = new JNotification(Msg.get("ui.widgetsUpdatedLocally"), JNotification.Type.TIP);
        tip.setPriority(JNotification.Priority.HIGH);
        tip.setExpiration(6);
        // Skipped when an equal notification is already active, so repeated toggles do not stack
        // the same tip.
        if (!tip.equals(context.getFrame().notificationManager.getActiveNotification()))
            context.getFrame().showNotification(tip);
    }

    private void showPublicChangeHint(String albumUrl) {
        JNotification tip = new JNotification(Msg.get("ui.widgetsUpdated", albumUrl), JNotification.Type.TIP);
        tip.setPriority(JNotification.Priority.HIGH);
        tip.setExpiration(10);
        if (!tip.equals(context.getFrame().notificationManager.getActiveNotification()))
            context.getFrame().showNotification(tip);
    }

    /**
     * Yellow-bordered, pale-filled box with a warning icon on the left. The content is made
     * non-opaque so the fill shows through it.
     */
    private static class JWarningPanel extends JPanel {
        public JWarningPanel(JComponent content) {
            setLayout(new BorderLayout(10, 10));
            setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.yellow));
            setBackground(new Color(0xff, 0xff, 0xcd));
            add(new JLabel(new MarginIcon(new Insets(6, 6, 6, 6), Icons.getIcon("warning"))), BorderLayout.BEFORE_LINE_BEGINS);
            content.setOpaque(false);
            add(content, BorderLayout.CENTER);
        }
    }
}
