/*
 * Hosts an embedded web browser that shows the album's index page, and rebuilds a separate preview
 * album in the background when settings, style, project, skin or the root folder's title or
 * comment change. The constructor wires frame property listeners, component and window listeners
 * and an F5 refresh action, and all rebuild requests go through rebuildPreview, which aborts the
 * current RebuildThread and starts a new one. Each RebuildThread makes a rough album on the
 * preview engine, then a final smartMakeAlbum pass when the result is dirty, reloading or
 * navigating the browser when the root folder finishes. The browser pane is created lazily by
 * getBrowserPane, and rebuildThread, previewEngine and lastModifiedFuture are shared between the
 * UI and the rebuild threads.
 */
package net.milenix.browser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

import net.milenix.component.JProgressManager;

import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumBeanEvent;
import se.dradedex.milenix.AlbumBeanListener;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.FolderVisitResult;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.InvalidLicenseException;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.MakeResult;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.SkinProperties;
import se.dradedex.milenix.event.IsPersistent;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.net.NetUtil;
import se.dradedex.tags.ElementException;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Stopwatch;

/**
 * Displays the local or online album in the MileNix preview window.
 */
public class BrowserPanel extends JPanel {
    /**
     * F5 without modifiers, bound to refreshAction in the constructor with WHEN_IN_FOCUSED_WINDOW,
     * so it fires anywhere in the focused window.
     */
    static final KeyStroke f5 = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);

    /**
     * When invoked with the BROWSER_REFRESH command, as the F5 binding does, the page is reloaded
     * before the modification check runs.
     */
    public Action refreshAction;

    /**
     * Kept so a showing warning is not created a second time and can be hidden later by flashCheck
     * or abortRebuilding.
     */
    private JNotification flashWarning;
    
    /**
     * Stays null until initBrowser runs via getBrowserPane; isInitialized tests exactly this.
     */
    private BrowserPane browserPane = null;
    
    /**
     * Overlaid on the browser while a rebuild runs; the constructor caps its size at 150 by 150 to
     * match.
     */
    private final JProgressSpinner rebuildSpinner = new JProgressSpinner(150);

    /**
     * The MileNix context
     */
    private final MileNixContext context;

    /**
     * The engine used for building the preview, kept separate from the main engine.
     */
    private AlbumBean previewEngine;

    /**
     * The window that shows the preview.
     */
    private final JFrame previewWindow;
    
    /**
     * Only the most recent thread is kept; rebuildPreview aborts the old one before replacing it.
     */
    private RebuildThread rebuildThread = null;
    
    /**
     * Pending computation of the album's last modified time.
     */
    private ScheduledFuture<Long> lastModifiedFuture;
    
    /**
     * Set true by "projectLoading" and cleared by "skinLoaded", so a skin load that happens while
     * a project loads does not start its own rebuild.
     */
    private boolean projectLoaded;
    
    /**
     * A project switch only records the new project here, skipping the rebuild and modification
     * checks on that call.
     */
    private AlbumProject lastProject;
    
    /**
     * Attached to the root folder each time the frame reports a new "rootFolder".
     */
    private PropertyChangeListener rootPropertyListener;
    
    public static final String NAME = "browserPanel";
    
    /**
     * Action command that tells the key binding apart from direct calls to refreshAction, which
     * may pass a null event.
     */
    public static final String BROWSER_REFRESH = "browserRefresh";
    
    /**
     * Returns 0 when nothing is pending, otherwise blocks until the future completes; interruption
     * or a failed computation is rethrown unchecked, and a cancelled future throws
     * CancellationException from get.
     */
    private long getLastModified() {
        if (lastModifiedFuture == null)
            return 0;
        
        try {
            return lastModifiedFuture.get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same as the two-argument form with no delay.
     */
    private void updateLastModified(AlbumObject root) {
        updateLastModified(root, 0);
    }
    
    private void updateLastModified(AlbumObject root, long delay) {
    }

    private static Long computeLastModified(AlbumObject root) throws Exception {
        Stopwatch sw = new Stopwatch("Getting last modified");
        sw.start();
        long ret = MileNixUtilities.deepLastModified(root);
        MileNix.logger.fine(sw.toString());
        return ret;
    }
    
    /**
     * Runs after each successful page load: shows a high-priority yellow warning naming the
     * current location when the skin's repository properties report Flash and no warning is
     * showing, or hides a showing one otherwise. An IOException while reading the properties
     * leaves the warning as it is.
     */
    private void flashCheck() {
        if (context.getEngine() == null)
            return;
        
        SkinProperties sp = context.getEngine().getSkinProperties();
        try {
            if (sp.getRepositoryProperties().isUsesFlash()) {
                if (flashWarning == null || !flashWarning.isShowing()) {
                    flashWarning = new JNotification(Msg.get("browser.flashWarning", browserPane.getBrowser().getLocation()));
                    flashWarning.setBackground(Color.yellow.brighter());
                    flashWarning.setIcon(Icons.small("warning-1"));
                    flashWarning.setPriority(JNotification.Priority.HIGH);
                    context.getFrame().showNotification(flashWarning);
                }
            } else if (flashWarning != null && flashWarning.isShowing()) {
                flashWarning.setVisible(false);
            }
        } catch (IOException ex) {

        }
    }
    
    /**
     * Picks the page to show: about:blank when the index file does not exist, the server-based
     * preview URL when that mode is configured, and otherwise the index file's file URI.
     */
    private URI getIndexURI() {
        File indexFile = context.getFrame().getIndexFile();
        if (indexFile.exists()) {
            if (Config.getConfig().isServerBasedPreview()) {
                try {
                    // Spaces are escaped because java.net.URI rejects them, e.g. ".../My
                    // Album/index.html" becomes ".../My%20Album/index.html"; any failure falls
                    // through to the file URI.
                    return new URI(context.getFrame().prepareServerBasedPreview(indexFile).toExternalForm().replace(" ", "%20"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            return indexFile.toURI();
        } else
            try {
                return new URI("about:blank");
            } catch (URISyntaxException ex) {
                // about:blank always parses, so this is only reached if URI parsing itself
                // misbehaves.
                throw new RuntimeException(ex);
            }
    }

    public BrowserPanel(MileNixContext context, JFrame previewWindow) {
        this.context = context;
        this.previewWindow = previewWindow;
        this.context.getFrame().addPropertyChangeListener("settings", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                MileNix.logger.config("Settings changed");

                // Settings changes fired during a project load are skipped; the "projectLoaded"
                // handler reloads the index instead.
                if (!context.getFrame().isLoadingProject())
                    rebuildPreview(false);
            }
        });
        this.context.getFrame().addPropertyChangeListener("skinLoaded", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Dropping the engine makes getEngine build a fresh AlbumBean, so the next rebuild
                // uses the newly loaded skin.
                previewEngine = null;

                if (!projectLoaded) {
                    // Navigates to the root only when the browser is away from the index page.
                    if (browserPane != null)
                        rebuildPreview(!browserPane.getBrowser().getLocation().equals(getIndexURI().toString()));
                }

                projectLoaded = false;
            }
        });
        this.context.getFrame().addPropertyChangeListener("projectLoaded", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                MileNix.logger.config("Project loaded");
                previewEngine = null;

                if (Config.getConfig().getPreviewMode() != Config.PreviewMode.external)
                    updateLastModified(context.getExplorer().getRootFolder(), 1000);

                // The index is loaded only when the pane exists and the panel is on screen; a
                // running rebuild belongs to the previous project, so it is aborted.
                if (browserPane != null && isShowing()) {
                    safelyLoadURL(getIndexURI().toString());

                    if (rebuildThread != null)
                        rebuildThread.abort();
                }

            }
        });
        this.context.getFrame().addPropertyChangeListener("projectLoading", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                MileNix.logger.fine("Project loading");   
                projectLoaded = true;
            }
        });

        // Each new root folder gets a fresh listener; only "title" or "comment" changes while the
        // panel is showing start a rebuild.
        PropertyChangeListener rootListener = new PropertyChangeListener() {


            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                AlbumObject root = BrowserPanel.this.context.getExplorer().getRootFolder();
                rootPropertyListener = new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (isShowing() && (evt.getPropertyName().equals("title") || evt.getPropertyName().equals("comment")))
                            rebuildPreview(!browserPane.getBrowser().getLocation().equals(getIndexURI().toString()));
                    }
                };
                root.addPropertyChangeListener(rootPropertyListener);
            }
        };
        this.context.getFrame().addPropertyChangeListener("rootFolder", rootListener);

        // Hiding the panel stops any rebuild; showing it requests focus for the panel.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                abortRebuilding();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                requestFocusInWindow();
            }
            
        });

        // Closing the preview window also stops any rebuild in progress.
        previewWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                abortRebuilding();
            }
            
        });
        
        // Handles style and skin events that arrive through the listener interface rather than as
        // property changes.
        this.context.getFrame().addMileNixListener(new ChangeAdapter());

        // Under OverlayLayout the component with the lower index is painted on top, so the spinner
        // added first stays above the browser pane added later in initBrowser.
        setLayout(new OverlayLayout(this));
        setName(NAME);
        
        rebuildSpinner.setMaximumSize(new Dimension(150, 150));
        rebuildSpinner.setAlignmentX(0.5f);
        rebuildSpinner.setAlignmentY(0.5f);
        rebuildSpinner.setVisible(false);
        
        add(rebuildSpinner);
        
        // Compares the last-modified value before and after an update and rebuilds only when they
        // differ, going to the root when the page is online.
        refreshAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (e != null && e.getActionCommand() != null && e.getActionCommand().equals(BROWSER_REFRESH))
                    browserPane.reload();
                
                long previousLastModified = getLastModified();
                updateLastModified(context.getExplorer().getRootFolder());
                long newLastModified = getLastModified();
                
                if (newLastModified != previousLastModified)
                    rebuildPreview(isOnlineViewing());
            }
        };

        this.registerKeyboardAction(refreshAction, BROWSER_REFRESH, f5, JComponent.WHEN_IN_FOCUSED_WINDOW);
        ContextHelp.getInstance().add(this, "Preview");
    }

    /**
     * Any location starting with "http" counts as online, which covers https and server-based
     * preview URLs.
     */
    private boolean isOnlineViewing() {
        return browserPane.getBrowser().getLocation().startsWith("http");
    }
    
    /**
     * Shows the preview with the current settings.
     */
    public void showPanel() {
        MileNix.logger.finer("showPanel");
        context.getFrame().ui2Engine();

        String url = getIndexURI().toString();
        
        // The URL is computed before the first browser is created; initBrowser blocks until
        // about:blank has loaded.
        if (!isInitialized())
            getBrowserPane();

        safelyLoadURL(url);
        
        AlbumProject currentProject = context.getExplorer().albumManager.getCurrentProject();
        // On the first call the current project is treated as already seen, so the dirty and
        // modification checks still run.
        if (lastProject == null)
            lastProject = currentProject;
        
        if (!lastProject.equals(currentProject)) {
            lastProject = currentProject;
        } else if (context.getEngine().isDirty()) {
            rebuildPreview(browserPane.getBrowser().getLocation().startsWith("http"));
        } else {
            long previousLastModified = getLastModified();
            updateLastModified(context.getExplorer().getRootFolder());
            long lastModified = getLastModified();
            if (lastModified != previousLastModified && previousLastModified > 0 && lastModified > context.getExplorer().getRootFolder().getProperties().get("lastMadeDate", 0L)) {
                rebuildPreview(false);
            }
        }
    }

    /**
     * The load runs through runOnAWT, so callers on any thread can use it.
     */
    private void safelyLoadURL(final String url) {
        MileNixUtilities.runOnAWT(new Runnable() {

            @Override
            public void run() {
                browserPane.getBrowser().load(url);
            }
        });
    }
    
    /**
     * Creates the browser, adds its pane to the overlay, runs flashCheck on each successful load
     * and copies page titles to the preview window. It then loads about:blank and waits, so the
     * pane is ready when getBrowserPane returns; an interruption simply ends the wait.
     */
    private void initBrowser() {

        WebBrowser browser = Browsers.create();
        browserPane = new BrowserPane(browser);
        add(browserPane);
        browserPane.getBrowser().stateProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                if ((Worker.State)t1 == Worker.State.SUCCEEDED) {
                    flashCheck();
                }
            }
        });
        browserPane.getBrowser().titleProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                previewWindow.setTitle((String)newValue);
            }

        });
        validate();
        browser.load("about:blank");
        try {
            browser.waitUntilLoaded();
        } catch (InterruptedException ex) {}
    }
    
    /**
     * Creates the pane on the calling thread before scheduling, then loads the URL and checks for
     * changes on the AWT thread.
     */
    public void openURL(final URL url) {
        getBrowserPane();
        
        MileNixUtilities.runOnAWT(new Runnable() {

            @Override
            public void run() {
                browserPane.getBrowser().load(url.toString());
                checkModified(url);
            }
        });
    }
    
    /**
     * For the same project and a local URL, rebuilds without going to the root when the
     * last-modified value changed; non-local URLs never trigger a rebuild here.
     */
    private void checkModified(URL url) {
        AlbumProject currentProject = context.getExplorer().albumManager.getCurrentProject();
        if (lastProject == null || !lastProject.equals(currentProject))
            lastProject = currentProject;
        else {
            if (NetUtil.isLocal(url)) {
                long previousLastModified = getLastModified();
                updateLastModified(context.getExplorer().getRootFolder());
                long lastModified = getLastModified();
                if (lastModified != previousLastModified)
                    rebuildPreview(false);
            }
        }
    }
    
    /**
     * Synchronized so two threads calling it first do not both create a browser.
     */
    public synchronized BrowserPane getBrowserPane() {
        if (browserPane == null)
            initBrowser();
        
        return browserPane;
    }
    
    /**
     * Skips disposal when no browser was created, so disposing does not start one.
     */
    public void dispose() {
        if (isInitialized())
            getBrowserPane().dispose();
    }

    public void reload() {
        getBrowserPane().reload();
    }
    
    private boolean isInitialized() {
        return browserPane != null;
    }

    /**
     * Does nothing when the panel is not showing. Aborting only sets a flag, so the old thread
     * keeps running until its next listener callback notices it.
     */
    private void rebuildPreview(boolean goToRoot) {
        MileNix.logger.fine("Rebuilding preview");
        if (isShowing()) {
            if (rebuildThread != null) {
                rebuildThread.abort();
            }
            
            rebuildThread = new RebuildThread();
            rebuildThread.goToRoot(goToRoot);
            rebuildThread.start();
        }
    }

    /**
     * Reports only the most recent thread; an aborted predecessor may still be finishing.
     */
    public boolean isRebuilding() {
        if (rebuildThread == null)
            return false;
        else
            return rebuildThread.isAlive();
    }
    
    /**
     * The Flash warning is hidden only when some rebuild thread has been created.
     */
    private void abortRebuilding() {
        if (rebuildThread != null) {
            rebuildThread.abort();
            if (flashWarning != null)
                flashWarning.setVisible(false);
        }
    }
    
    /**
     * Reads the field once into a local, so a non-null engine is returned even if a "skinLoaded"
     * or "projectLoaded" handler clears the field meanwhile.
     */
    private AlbumBean getEngine() {
        AlbumBean local = previewEngine;
        if (local == null)
            previewEngine = local = new AlbumBean();
        
        return local;
    }
    
    /**
     * Fills the given engine from the UI, then copies image and thumbnail variants from the main
     * engine.
     */
    private void ui2Engine(AlbumBean engine) {
        context.getFrame().ui2Engine(engine);

        // Copy the variants from the main engine
        engine.setImageVariants(context.getEngine().getImageVariants());
        engine.setThumbVariants(context.getEngine().getThumbVariants());
    }

    /**
     * Style changes rebuild unless a skin or project is loading; skin changes only abort, since
     * the later "skinLoaded" event decides whether to rebuild.
     */
    private class ChangeAdapter extends MileNixAdapter implements IsPersistent  {
        @Override
        public void styleChanged(MileNixEvent e) {
            MileNix.logger.config("Style changed");
            if (!context.getFrame().mainSettingsPanel.isLoadingSkin() && !context.getFrame().isLoadingProject())
                rebuildPreview(false);
        }

        @Override
        public void skinChanged(MileNixEvent e) {
            MileNix.logger.config("Skin changed");
            if (rebuildThread != null)
                rebuildThread.abort();
        }

    }

    /**
     * Thread rebuilding the preview album in the background, reporting its progress to the progress manager.
     */
    class RebuildThread extends Thread {
        /**
         * Volatile because abort is called from other threads while the listener callbacks read it
         * on this thread.
         */
        private volatile boolean aborted = false;
        /**
         * The same status object is added, started and removed, so abort can remove it from the
         * progress manager at any time.
         */
        private final JProgressManager.TaskStatus taskStatus = new JProgressManager.TaskStatus();
        private boolean goToRoot = false;

        /**
         * Stops the engine at its next listener callback that checks the flag, and removes the
         * task from the progress display at once.
         */
        public void abort() {
            aborted = true;
            context.getFrame().progressManager.removeTask(taskStatus);
        }
        
        public void goToRoot(boolean toRoot) {
            goToRoot = toRoot;
        }

        @Override
        public void run() {
            // Runs the build on this background thread; the null event is not used by the action.
            instantPreviewAction.actionPerformed(null);
        }
        
        Action instantPreviewAction = new AbstractAction("Instant preview") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancelling the pending last-modified computation makes a later getLastModified
                // throw CancellationException unless it is replaced.
                rebuildSpinner.setVisible(true);
                if (lastModifiedFuture != null)
                    lastModifiedFuture.cancel(true);
                
                // Stays true unless the final build ran, because finalBuild re-enables the actions
                // itself on the event thread.
                boolean shouldEnable = true;
                context.getFrame().actions.makeAction.setEnabled(false);
                context.getFrame().actions.publishAction.setEnabled(false);
                taskStatus.setMessage(removeElipsis(Msg.get("browser.roughPreview")));
                // Cancelling from the progress display routes to abort.
                taskStatus.onAbort(new Runnable() {
                    @Override
                    public void run() {
                        abort();
                    }
                });
                context.getFrame().progressManager.addTask(taskStatus);
                AlbumBean engine = getEngine();
                ui2Engine(engine);
                // Checks the abort flag on image start, image finish and video progress, and
                // reports progress; video progress from 0 to 1 becomes a percentage, e.g. 0.42
                // gives 42 of 100.
                AlbumBeanListener withoutScale = new AlbumBeanListener() {

                    @Override
                    public void imageProcessingStarted(AlbumBeanEvent e) {
                        if (aborted) e.abortProcessing();
                            taskStatus.setSubMessage(e.msg);
                            taskStatus.setProgress(Msg.get("progress.processingInfo2", e.getProcessedFiles(), e.getTotalFiles()), e.getProcessedFiles(), e.getTotalFiles());
                    }

                    @Override
                    public void imageProcessingFinished(AlbumBeanEvent e) {
                        if (aborted) e.abortProcessing();
                    }

                    @Override
                    public void videoProcessingProgress(AlbumBeanEvent e, float progress) {
                        taskStatus.setSubMessage(e.msg);
                        taskStatus.setProgress(Msg.get("progress.processingInfo2", e.getProcessedFiles(), e.getTotalFiles()), (int)(progress * 100), 100);
                        if (aborted) e.abortProcessing();
                    }

                    @Override
                    public FolderVisitResult folderProcessingFinished(AlbumObject folder) {
                        // The root folder is done when it has no parent; the current page then
                        // either moves to the index or is reloaded.
                        if (folder.getParent() == null) {
                            try {
                                URI raw = new URL(browserPane.getBrowser().getLocation()).toURI();
                                // Remove query part
                                URI uri = new URI(raw.getScheme(), null, raw.getHost(), raw.getPort(), raw.getPath(), null, null);
                                // Moves to the index when asked to go to the root or when the page
                                // already is the index, e.g. ".../index.html?x=1" compares as
                                // ".../index.html".
                                if (goToRoot || uri.equals(getIndexURI())) {
                                    rebuildSpinner.setVisible(false);
                                    browserPane.load(getIndexURI().toString());
                                } else {
                                   browserPane.reload();
                                }
                            } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
                                rebuildSpinner.setVisible(false);
                                browserPane.load(getIndexURI().toString());
                            }
                        } else {
                            // For other folders, only a page whose location contains the folder's
                            // name is reloaded.
                            if (browserPane.getBrowser().getLocation().contains(folder.getName())) {
                                browserPane.reload();
                                rebuildSpinner.setVisible(false);
                            }
                        }

                        return FolderVisitResult.proceed;
                    }
                };

                ui2Engine(engine);
                
                try {
                    try {
                        engine.addAlbumBeanListener(withoutScale);
                        // The engine appends images during this build.
                        engine.setAppendImages(true);
                        context.getFrame().progressSpinner.workStarted();
                        context.getFrame().progressManager.startTask(taskStatus);
                        // Waits for the current page load to finish before the make starts.
                        browserPane.waitUntilLoaded();
                        MakeResult result = engine.makeAlbum();
                        // A dirty result is built again with smartMakeAlbum on the same engine.
                        if (result.isDirty()) {
                            finalBuild(engine);
                            shouldEnable = false;
                        }

                        updateLastModified(context.getExplorer().getRootFolder());
                    } finally {
                        engine.removeAlbumBeanListener(withoutScale);
                    }
                } catch (OperationAbortedException ex) {
                } catch (InvalidLicenseException ex) {
                    // The license dialog is parented to the window that contains this panel.
                    ex.showDialog((JFrame)SwingUtilities.getWindowAncestor(BrowserPanel.this));
                } catch (IOException | IllegalArgumentException | ElementException ex) {
                    ex.printStackTrace(System.err);
                } finally {

                    rebuildSpinner.setVisible(false);
                    context.getFrame().progressManager.removeTask(taskStatus);
                    context.getFrame().progressSpinner.workDone();
                    // Re-enabled here only when finalBuild did not run.
                    if (shouldEnable) {
                        context.getFrame().actions.makeAction.setEnabled(true);
                        context.getFrame().actions.publishAction.setEnabled(true);
                    }
                }
            }
            
            // Runs the second pass under the final-preview message, then on the event thread
            // re-enables the make and publish actions, reloads the page and balances its own
            // workStarted call; invokeAndWait keeps the thread alive until that is done.
            private void finalBuild(final AlbumBean engine) {
                taskStatus.setMessage(removeElipsis(Msg.get("browser.finalPreview")));
                context.getFrame().progressSpinner.workStarted();
                try {
                    browserPane.waitUntilLoaded();
                    engine.smartMakeAlbum();
                } catch (OperationAbortedException ex) {
                } catch (IOException | IllegalArgumentException | ElementException ex) {
                    ex.printStackTrace(System.err);
                } finally {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                context.getFrame().actions.makeAction.setEnabled(true);
                                context.getFrame().actions.publishAction.setEnabled(true);
                                browserPane.reload();
                                context.getFrame().progressSpinner.workDone();
                            }
                        });
                    } catch (InterruptedException | InvocationTargetException ex) {
                        Logger.getLogger(BrowserPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }            
        };
    }
    
    /**
     * Removes every "..." from a message, e.g. "Building preview..." becomes "Building preview".
     */
    private static String removeElipsis(String s) {
        return s.replaceAll("\\.\\.\\.", "");
    }
    
}
