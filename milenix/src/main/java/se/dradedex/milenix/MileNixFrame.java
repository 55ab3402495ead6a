/*
 * Runs the main window of the album tool. An AlbumBean engine holds the current project's
 * settings, and ui2Engine and engine2UI copy them between the engine and the settings panels
 * through BeanBinder and PropertyBinder. Projects are .jap property files read by doLoadProject
 * and written by saveProject. A snapshot taken after each load or save (cleanProjectSettings) lets
 * askProjectSave tell whether anything has changed. Album builds run on a low-priority background
 * thread started by doMakeAlbum, which reports through the progress dialog, the status bar and the
 * listener lists. Inner classes build the menus, toolbars and Swing actions that call back into
 * these methods.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.ConsoleHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import net.milenix.component.JProgressManager;

import org.jdesktop.swingworker.SwingWorker;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartToggleButton;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.WaitCursor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.io.DualPrintStream;
import se.dradedex.net.Share;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.BinderListener;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.MultilingualAction;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * This is the main GUI for mileNix
 */
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

  /**
   * Shared context obtained with this frame; newProject hands it every new engine and initView
   * hands it every new album object factory, so other windows can reach the current ones through
   * it.
   */
  public final MileNixContext context = MileNixContext.getInstance(this);

  /**
   * Appended by saveProject(File) when a chosen file name lacks it; the chooser filter tests the
   * same ".jap" suffix as a literal.
   */
  public static final String PROJECT_EXTENSION = ".jap";
  /**
   * Name of the project file kept inside an image folder. initProject and scanImageDirectory look
   * for it there, and setTitle leaves it out of the window title.
   */
  public static final String PROJECT_FILE_NAME = "milenix-settings.jap";
  public static final String LAST_SETTINGS_FILE_NAME = "last-settings.jap";
  
  /**
   * Holds the user's default settings together with Config and preference values. It is loaded at
   * startup when no project is given, loading it skips the save prompt, and saving to it drops the
   * folder keys.
   */
  static final File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");
  /**
   * Called when a skin has been completely loaded and calculated.
   */
  public static final String SKIN_LOADED_PROPERTY = "skinLoaded";
  
  /**
   * Property name fired by initView with the old and new root folder whenever the explorer is
   * rebuilt for a different image folder.
   */
  public static final String ROOT_FOLDER_PROPERTY = "rootFolder";

  /** Fonts of headings in panels. */
  public static final Font TITLE_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 15);
  public static final Font H3_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 13);
  
  /**
   * Many decisions in this class read this window's check boxes directly, for example
   * showWarnings, rememberWindowBounds, useLayoutHints and closeProgressDialog.
   */
  public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
  /**
   * initConsole redirects System.out and System.err into this console's print stream.
   */
  JConsoleFrame console = new JConsoleFrame(this);
  
  /**
   * Non-null only while an album build thread exists. The engine listener registered in newProject
   * aborts processing as soon as it sees null. It is volatile because the build thread, the
   * engine's callbacks and the event thread all read or write it.
   */
  private volatile ReportingThread processThread = null;
  /**
   * Kept so newProject does not overwrite the status text while an update check is still showing
   * its message.
   */
  private Thread updateCheckerThread = null;

  Config cfg = Config.getConfig();
  /**
   * Snapshot of getProjectSettings taken after the last load, save or blank setup; askProjectSave
   * compares against it. When it is null, no save prompt is shown.
   */
  private Properties cleanProjectSettings = null;
  
  MileNixFrameIcons icons = MileNixFrameIcons.getInstance();

  public MileNixFrameActions actions = new MileNixFrameActions();
  public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);
  public MileNixExplorer albumExplorer = new MileNixExplorer(this);
  /**
   * Shows notifications on top of the album explorer; showNotification and dismissNotifications go
   * through it.
   */
  NotificationManager notificationManager = new NotificationManager(albumExplorer);
  public MileNixFrameButtons toolBars = new MileNixFrameButtons();

  MileNixFrameMenus frameMenus = new MileNixFrameMenus();

  JShareWindow shareWindow = new JShareWindow(this);
  public JSettingsWindow settingsWindow = new JSettingsWindow(this);
  /**
   * Kept so showPublishWindowAction can bring a showing wizard to the front instead of opening a
   * second one.
   */
  JPublishWizard publishWizard;
  JSkinPreview skinPreview = new JSkinPreview();
  /**
   * Created in init rather than here so that it exists before setTexts sets its title and before
   * newProject registers it as an engine listener.
   */
  public JProgressDialog progressDialog;

  /**
   * A stacking label: the update checker pushes its message and pops it again, while other code
   * replaces the text with setText.
   */
  public JStackLabel statusBar = new JStackLabel();
  JAccountStatusPanel accountStatusPanel = new JAccountStatusPanel(MileNixContext.getInstance());

  public JProgressSpinner progressSpinner = new JProgressSpinner();
  /** Background tasks (such as deleting a published album) show their progress here. */
  public final JProgressManager progressManager = new JProgressManager(this);
  public final WaitCursor waitCursor = new WaitCursor(this);
  /** Serves server based previews and the phone previewer from this machine. */
  public final PreviewServer previewServer = new PreviewServer();
  /** The batch maker window; this version of the main window does not open one. */
  public JMultiMaker multiMaker;
  /** Tells panels when the UI is read from or written to the engine (engine2UI, ui2Engine). */
  public final Binder binder = new Binder();
  /**
   * Lets other parts of the program ask the frame to re-evaluate which album actions are enabled.
   */
  public final ChangeStatus changeStatus = new ChangeStatus();


  /**
   * Replaced by a fresh AlbumBean on every newProject call and null until the first one;
   * askProjectSave and newProject rely on that null to skip the first save prompt.
   */
  public AlbumBean engine;
  /**
   * The image folder initView last built the explorer for; a different folder, or null as set by
   * loadProject, makes initView rebuild the tree.
   */
  private File editDirectory;

  /**
   * Filled by the engine's errorOccured callback during a build, reset when a build starts, and
   * shown in a scrollable dialog when the build ends.
   */
  StringBuffer errorBuffer = new StringBuffer();
  /**
   * Besides choosing files, its selected file is the current project file: null means no project
   * has been loaded or saved, which setTitle, askProjectSave, saveProject and getProjectDir all
   * test.
   */
  public FileChooser projectChooser = ChooserFactory.createFileChooser(this);

  /**
   * Created lazily by addAction on first use and reused afterwards, keeping its last folder.
   */
  private FileChooser addFileChooser;

  private MileNixAdapter _adapter;

  /**
   * Creates a new main GUI for mileNix.
   * The project is loaded from <code>projectFile</code>, or from the
   * default project file if <code>projectFile</code> is <code>null</code>.
   *
   * @param projectFile a project file previously created by mileNix or <code>null</code>
   */
  public MileNixFrame(File projectFile) {
    // Window events must be enabled so that processWindowEvent sees WINDOW_CLOSING and can route
    // it to doExit.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // init must run before newProject, because newProject registers progressDialog, which init
      // creates, as an engine listener.
      init();

      // With no file given, the saved defaults are loaded if they exist; otherwise newProject sets
      // up a blank project.
      if (projectFile == null && defaultProjectFile.exists())
        projectFile = defaultProjectFile;

      // The project chooser opens in the configured albums folder when that folder exists.
      File myAlbums = new File(cfg.getMyAlbumsLocation());
      if (myAlbums.exists())
        projectChooser.setCurrentDirectory(myAlbums);

      // engine is still null here, so newProject loads without asking to save anything.
      newProject(projectFile);
      if (preferencesWindow.checkForUpdates.isSelected())
        checkForUpdates(true);
    }
    catch (Exception e) {
      // Any failure during start-up is only printed, so the frame may be shown partly set up.
      e.printStackTrace(System.err);
    }
  }

  /**
   * Overrides pack so that it packs the settings window rather than this frame, running on the
   * event thread and waiting for it when called from another thread; the frame itself is packed by
   * packThis.
   */
  @Override
  public void pack() {
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            settingsWindow.pack();
          }
        });
      }
      catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }
    else {
      settingsWindow.pack();
    }
  }

  /**
   * Packs the MileNixFrame.
   */
  public void packThis() {
    // Packs the frame, then either restores the remembered bounds or sizes it from the screen.
    super.pack();
    
    // Remembered bounds with positive width and height are restored as they are; the -1 by -1 size
    // that doExit stores for a maximized window maximizes it again; a zero size, never saved,
    // keeps the packed size.
    if (preferencesWindow.rememberWindowBounds.isSelected()) {
      Rectangle r = preferencesWindow.windowBounds;
      if (r.width > 0 && r.height > 0)
        setBounds(r);
      else if (r.width < 0 || r.height < 0)
        setExtendedState(JFrame.MAXIMIZED_BOTH);
    }
    else {
      optimizeFrameSize(this);
    }
  }

  /**
   * Sets the mileNix frame to a fixed scale of the available screen size based
   * on whether the available screen size is higher than it is wide.
   */
  private static void optimizeFrameSize(JFrame frame) {
    // Example on a 1920x1080 screen: height is raised to 1080/1.6 = 675, stays within 540 and
    // 1080/1.15 = 939, width is 30 + 675*1.25 = 873, and the frame is placed at (523, 202).
    Dimension frameSize = frame.getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    // The minimum is a fraction of screen height, but 540 wins on small screens, and the 1/1.15
    // cap is applied last, so a screen shorter than about 621 pixels still gets a frame shorter
    // than 540.
    if (frameSize.height < screenSize.height / 1.6)
      frameSize.height = (int)(screenSize.height / 1.6);
    if (frameSize.height < 540)
      frameSize.height = 540;
    if (frameSize.height > screenSize.height / 1.15)
      frameSize.height = (int)(screenSize.height / 1.15);

    float asp = 1.25f;
    // On a portrait screen the ratio is inverted, making the frame taller than wide; for 1080x1920
    // the height becomes 1200 and the width 30 + 1200*0.8 = 990.
    if (screenSize.width < screenSize.height)
      asp = 1/asp;

    frameSize.width = (int)(30 + frameSize.height * asp);

    // Clamping to the screen keeps the centering below from producing a negative position.
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }

    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }

    frame.setSize(frameSize);
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }

    
  /**
   * Shows a notification through the notification manager.
   * @param notification
   */
  public void showNotification(JNotification notification) {
    notificationManager.showNotification(notification);
  }

  /**
   * Set the window title by convention.
   * @see #setTitle(String)
   */
  public void setTitle() {
    // Builds the title from the window title message, the unlicensed suffix and the project
    // folder, and passes the result to the frame's own setTitle(String).
    String title = Msg.get("ui.windowTitle");
    if (!context.getLicenseManager().isLicenseValid())
      title += " (" + Msg.get("ui.unlicensed") + ")";

    // add project name if a project is loaded
    File f = projectChooser.getSelectedFile();
    if (f != null) {
      // Making the path absolute ensures getParentFile returns the real folder even for a relative
      // selection.
      f = new File(f.getAbsolutePath());
      title += " [";
      File parent = f.getParentFile();
      String projectFileName = "";
      // The default project file name is left out of the title, so
      // /albums/Trip/milenix-settings.jap shows "[albums/Trip]" and /albums/Trip/x.jap shows
      // "[albums/Trip/x.jap]".
      if (!f.getName().equals(PROJECT_FILE_NAME))
        projectFileName = File.separatorChar + f.getName();
      // When the folder has no parent only its own name is shown; otherwise the grandparent and
      // parent names are joined with the platform separator.
      if (parent.getParentFile()==null)
        title += parent.getName() + projectFileName + "]";
      else
        title += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName + "]";
      // add medialist name
      if (albumExplorer.editor.isVisible())
        title += " - " + albumExplorer.editor.getAO().getName();
    }
    // setTexts calls the String overload with the plain title, so this method must be called again
    // to add the license and project parts.
    setTitle(title);
  }

  /**
   * Checks if the project configuration has changed. In that case displays
   * a message box to confirm save.
   *
   * @return <code>false</code> if user pressed the cancel button, otherwise
   * <code>true</code> if the operation is allowed to proceed.
   */
  boolean askProjectSave(String title) {
    try {
      // With warnings turned off in preferences, unsaved changes are discarded without a prompt.
      if (!preferencesWindow.showWarnings.isSelected())
        return true;
      
      // During a skin load the settings are in flux, so the comparison would report spurious
      // changes.
      if (mainSettingsPanel.isLoadingSkin())
        return true;
  
      // Pulls pending field edits into the engine first, otherwise edits typed since the last sync
      // would not count as changes.
      ui2Engine();
      Properties currentProjectSettings = getProjectSettings();
      
      // No prompt without a baseline or without a project file, so a project never saved is left
      // without asking.
      if (cleanProjectSettings == null || projectChooser.getSelectedFile() == null ||
          arePropertiesEqual(currentProjectSettings, cleanProjectSettings))
        return true;
  
      // Yes saves and proceeds only if the save went through; cancelling the Save As dialog then
      // cancels the whole operation. No proceeds without saving, and Cancel or closing the dialog
      // stops the caller.
      int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.saveChangesToProjectQuestion"), title, JOptionPane.YES_NO_CANCEL_OPTION);
      switch (answer) {
      case JOptionPane.YES_OPTION:
        return saveProject(false);
      case JOptionPane.NO_OPTION:
        return true;
      default:
        return false;
      }
    }
    catch (Exception ex) {
      // An error while comparing lets the caller proceed rather than blocking open, new or exit.
      ex.printStackTrace(System.err);
      return true;
    }
  }

  private boolean arePropertiesEqual(Properties a, Properties b) {
    // Clones are taken so removing keys does not alter the caller's maps, one of which is the
    // stored baseline.
    a = (Properties)a.clone();
    b = (Properties)b.clone();
    // cpuCores is written into the engine from preferences on every build, so it is left out to
    // keep a core-count change from marking the project modified.
    a.remove("cpuCores");
    b.remove("cpuCores");
    // In debug mode each differing, missing or extra key is printed to help trace unexpected save
    // prompts.
    if (!a.equals(b) && cfg.isDebugMode()) {
      System.out.println("Project differences:");
      for (Object key : a.keySet()) {
        if (!b.containsKey(key))
          System.out.println("Missing "+key+" in second property set");
        else if (!a.get(key).equals(b.get(key)))
          System.out.println("Key "+key+": "+a.get(key)+" != "+b.get(key));
      }
      for (Object key : b.keySet()) {
        if (!a.containsKey(key))
          System.out.println("Missing "+key+" in first property set");
      }
    }
    // Properties equality compares every key and value, so a key present on one side only makes
    // the sets unequal.
    return a.equals(b);
  }

  /**
   * Checks if sharing is active. In that case displays a message box
   * to confirm shutdown.
   *
   * @return <code>false</code> if user pressed the cancel button, otherwise
   * <code>true</code> if the operation is allowed to proceed.
   */
  boolean askStopSharing() {
    // If sharing is on ask for confirmation
    if (shareWindow.shareBean.isRunning() && shareWindow.shareBean.getShares().size() != 0) {
      int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.activeSharesWarning"), Msg.get("ui.exitMenu"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (answer == JOptionPane.OK_OPTION) {
        return true;
      }
      else {
        return false;
      }
    }
    return true;
  }

  /**
   * Sets all UI texts in components from the resource file taking into
   * account the language setting in the preference dialog.
   */
  void setTexts() {
    // Re-applies every translated text; progressDialog must already exist, which init ensures by
    // creating it just before calling this.
    setTitle(Msg.get("ui.windowTitle"));
    frameMenus.setTexts();
    toolBars.setTexts();
    albumExplorer.setTexts();
    shareWindow.setTexts();
    mainSettingsPanel.setTexts();
    settingsWindow.setTexts();
    preferencesWindow.setTitle(Msg.get("ui.prefsPanel"));
    settingsWindow.setTitle(Msg.get("ui.albumSettingsTitle"));
    console.setTitle(Msg.get("ui.consoleMenu"));
    progressDialog.setTitle(Msg.get("ui.generatingAlbumInfo"));
    // The status bar is cleared after a language change.
    statusBar.setText(""); // empty status bar
  }

  private void renameTab(JTabbedPane tabs, JComponent comp, String newName) {
    int index = tabs.indexOfTab(comp.getName());
    if (index != -1) {
      tabs.setTitleAt(index, newName);
      comp.setName(newName);
    }
  }

  /**
   * Copy-on-write list: add and remove build a modified clone and swap it in, so a fire method
   * iterating the old list is not disturbed by listeners changing registrations.
   */
  private ArrayList milenixListeners = new ArrayList();

  /**
   * Removes a listener for various MileNix events.
   *
   * @param listener the listener to remove
   */
  public synchronized void removeMileNixListener(MileNixListener listener) {
    // Removing an absent listener leaves the list untouched.
    if (milenixListeners.contains(listener)) {
      ArrayList list = milenixListeners == null ? new ArrayList(2) : (ArrayList) milenixListeners.clone();
      list.remove(listener);
      milenixListeners = list;
    }
  }

  /**
   * Adds a listener to listen for various MileNix events.
   *
   * @param listener the listener to add
   */
  public synchronized void addMileNixListener(MileNixListener listener) {
    // A listener is registered at most once; adding it again has no effect.
    if (!milenixListeners.contains(listener)) {
      ArrayList list = milenixListeners == null ? new ArrayList(2) : (ArrayList) milenixListeners.clone();
      list.add(listener);
      milenixListeners = list;
    }
  }

  /**
   * Notifies listeners that the skin UI has been displayed.
   */
  protected void fireSkinUIDisplayed(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext()) {
      ((MileNixListener)it.next()).skinUIDisplayed(e);
    }
  }

  /**
   * Notifies listeners that the skin UI has been hidden.
   */
  protected void fireSkinUIHidden(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext()) {
      ((MileNixListener)it.next()).skinUIHidden(e);
    }
  }

  /**
   * Notifies listeners that the style has changed.
   */
  protected void fireStyleChanged(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext()) {
      ((MileNixListener)it.next()).styleChanged(e);
    }
  }

  /**
   * Notifies listeners that the skin has changed, removing each listener
   * after it has been notified.
   */
  protected void fireSkinChanged(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext()) {
      ((MileNixListener)it.next()).skinChanged(e);
      // Each listener is dropped right after receiving skinChanged, so skin-change listeners are
      // one-shot and must register again to hear the next change.
      it.remove();
    }
  }

  /**
   * Notifies listeners that album creation has started.
   */
  protected void fireAlbumCreationStarted(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext()) {
      ((MileNixListener)it.next()).albumCreationStarted(e);
    }
  }

  /**
   * Notifies listeners that album creation has finished.
   */
  protected void fireAlbumCreationFinished(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext()) {
      ((MileNixListener)it.next()).albumCreationFinished(e);
    }
  }

  /**
   * Notifies property listeners that a skin has been loaded.
   */
  void fireSkinLoaded() {
    // The old and new values differ, so the event is delivered on every call; doMakeAlbum waits on
    // it to resume after a skin reload.
    firePropertyChange(SKIN_LOADED_PROPERTY, false, true);
  }

  private void init() throws Exception {
    // The console is wired up first so that output from the rest of start-up lands in it.
    initConsole();
    
    // Initialize albumManager with recently opened projects
    final AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
    // Every recent project is listed in the album manager; a project that cannot be read is
    // skipped, with a note only in debug mode.
    for (File f : frameMenus.fileMenuRecentFilesMenu.getFiles())
      try {
        albumExplorer.albumManager.addAlbumProject(new AlbumProject(f, factory));
      }
      catch (IOException ex) {
        if (cfg.isDebugMode())
          System.err.println("Can't list album project "+f);
      }

    // The skin preview panel is the glass pane, drawn over the whole window.
    setGlassPane(skinPreview);

    // Window icons are set on platforms other than macOS; setIconImages is newer than
    // setIconImage, hence the fallback when the method is missing at run time.
    if (!Platform.isMac()) {
      try {
	      setIconImages(icons.getWindowIcons());
      }
      catch (NoSuchMethodError ex) {
				// In case app was compiled on 1.6 but running on 1.5
      	setIconImage(icons.windowIcon.getImage());
      }
    }

    String version = System.getProperty("java.version");
    // The version string is compared as text, so for example 1.4.2 sorts before 1.5 and the
    // program shows an error and exits with status 20.
    if (version.compareTo("1.5") < 0) {
      JOptionPane.showMessageDialog(this, Msg.get("ui.javaVersionError", "1.5"), "mileNix", JOptionPane.ERROR_MESSAGE);
      System.exit(20);
    }

    // Created before setTexts, which sets this dialog's title.
    progressDialog = new JProgressDialog(this, "", true);
    
    setTexts();

    setJMenuBar(frameMenus.mainMenuBar);

    projectChooser.setFileFilter(albumProjectFileFilter);

    // add everything to content pane
    JPanel contentPane = (JPanel) getContentPane();
    contentPane.setLayout(new BorderLayout());
    // The toolbars go into the explorer's own left and right panels, so they sit above each pane
    // rather than across the window.
    albumExplorer.leftPanel.add(toolBars.getLeftToolBar(), BorderLayout.NORTH);
    albumExplorer.rightPanel.add(toolBars.getMainToolBar(), BorderLayout.NORTH);
    contentPane.add(albumExplorer, BorderLayout.CENTER);
    // fill the settings window with default tabs
    settingsWindow.populateWithDefaultTabs();
    contentPane.add(createStatusPanel(), BorderLayout.SOUTH);

    // Auto-start sharing runs on a daemon thread so starting the server does not hold up the
    // window, and the daemon flag keeps it from blocking exit; the action is fired with a null
    // event.
    if (shareWindow.shareBean.isAutoStart()) {
      Thread t = new Thread("Web server launcher thread") {
        public void run() {
          shareWindow.startAction.actionPerformed(null);
        }
      };
      t.setDaemon(true);
      t.start();
    }
    
    // Update title bar when the license status changes
    context.getLicenseManager().addPropertyChangeListener("licenseValid", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        setTitle();
        if (evt.getNewValue() == Boolean.TRUE) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.licenseActivatedInfo"), Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
            }
          });
        }
      }
    });
  }

  private JPanel createStatusPanel() {
    // Spinner on the left, status text in the middle, and the background task manager with the
    // hidden account panel on the right.
    JPanel panel = new JPanel(new BorderLayout());
    // Insets of 0, 6, 2 and 18 pixels (top, left, bottom, right) keep the text off the window
    // edges.
    panel.setBorder(BorderFactory.createEmptyBorder(0, 6, 2, 18));

    panel.add(progressSpinner, BorderLayout.WEST);
    // The spinner stays hidden until work starts.
    progressSpinner.setHidden(true);
    progressSpinner.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
    
    statusBar.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
    panel.add(statusBar, BorderLayout.CENTER);
    JButton helpButton = new JButton(actions.helpAction) {
      @Override
      public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        dim.height = 20;
        return dim;
      }
    };
    helpButton.setBorderPainted(false);
    helpButton.setContentAreaFilled(false);
    helpButton.setFocusable(false);
    helpButton.setRolloverEnabled(true);
    helpButton.setRolloverIcon(Icons.getIcon("big.help"));

    JPanel eastPanel = new JPanel(new BorderLayout());
    accountStatusPanel.setVisible(false);
    eastPanel.add(accountStatusPanel, BorderLayout.CENTER);
    progressManager.setReferenceComponent(progressManager);
    eastPanel.add(progressManager, BorderLayout.WEST);
    panel.add(eastPanel, BorderLayout.EAST);

    JPanel p = new JPanel(new BorderLayout());
    // The status panel is wrapped once more to carry the status bar border.
    p.setBorder(MileNixBorders.createStatusbarBorder());
    p.add(panel, BorderLayout.CENTER);

    return p;
  }

  private void initConsole() {
    // In debug mode output goes both to the original streams and to the console; otherwise it goes
    // to the console only.
    if (cfg.isDebugMode()) {
      System.setOut(new DualPrintStream(System.out, console.getPrintStream()));
      System.setErr(new DualPrintStream(System.err, console.getPrintStream()));
    }
    else {
      System.setOut(console.getPrintStream());
      System.setErr(console.getPrintStream());
    }
    // Log records also reach the console, because System.err now points at it.
    MileNix.logger.addHandler(new ConsoleHandler());
    log("mileNix "+ AlbumBean.getInternalVersion()+" system console.");
    log("This section captures debug prints sent to System.out and System.err");
    log("The top section evaluates BeanShell expressions (interpreted Java)");
    // The shortcut text comes from the platform's menu shortcut modifier, so it reads differently
    // on macOS and elsewhere.
    log("Press " + KeyEvent.getKeyModifiersText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) + "+E to evaluate an expression. (Evaluates selected text if selection is active)");
    log("You have access to the basic mileNix implicit objects such as engine and window");
    log("\nSample expressions:");
    log("4*(3+2); // Basic calculations");
    log("engine.getSkin(); // Use of implicit object");
    log("for (int i=1; i<10; i++) System.out.println(i); // Iterations");
    log("window.messageBox(\"You can interact with any Java object\");\n");
  }

  /**
   * Sets up the GUI for a brand new project. Properly reads a previous specified
   * project if one exists.
   *
   * @param inputDirectory the location of the album images
   */
  public void initProject(File inputDirectory) {
    // Sets up a project for a folder: the folder path goes into the settings and the project file
    // inside it is selected even if it does not exist yet, so a later save writes there.
    settingsWindow.directory.setText(inputDirectory.getAbsolutePath());
    File projectFile = new File(inputDirectory, PROJECT_FILE_NAME);
    projectChooser.setSelectedFile(projectFile);
    if (projectFile.exists()) {
      // An existing project file is loaded; otherwise the current UI values are pushed into the
      // engine as the new project's settings.
      loadProject(projectFile);
    }
    else {
      ui2Engine();
    }
    setTitle();
    initView();
    // Title, explorer and action states are refreshed after either path.
    fixUIdisabling();
  }

  /**
   * Prints a message on the console.
   *
   * @param s the message to print
   */
  private static void log(String s) {
    System.out.println(s);
  }

  void showAboutBox() {
    JAboutWindow dlg = new JAboutWindow(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    // Centers the dialog on the frame: with the frame at (100, 50) sized 800x600 and a 400x300
    // dialog, it lands at (300, 200).
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    dlg.setVisible(true);
  }

  /**
   * Handles a request to close the main window, exiting mileNix if allowed.
   */
  public void doExit() {
    // When exitOnClose is false a close request does nothing here.
    if (exitOnClose) {
      // If we have a tray icon, just hide the window
      if (shareWindow.trayIcon != null) {
				setVisible(false);
      }
      else {
        // Exit requires, in order, settling unsaved changes, confirming active shares, and
        // PluginManager.onExit agreeing; any refusal keeps the program running.
        if (!askProjectSave(Msg.get("ui.exitMenu")))
          return;
        if (!askStopSharing())
          return;
        if (PluginManager.onExit()) {
          // save values to prefs
          if (preferencesWindow.rememberWindowBounds.isSelected()) {
            Rectangle bounds = getBounds();
            // A maximized window is stored as a -1 by -1 size, which packThis reads back as a
            // request to maximize.
            if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
              bounds.width = -1;
              bounds.height = -1;
            }
            preferencesWindow.windowBounds = bounds;
            preferencesWindow.savePreferences();
          }
          System.exit(0);
        }
      }
    }
  }

  /**
   * Executed when mileNix closes window.
   */
  protected void processWindowEvent(WindowEvent e) {
    // Closing is routed to doExit instead of the default handling, so the window closes only when
    // doExit exits or hides it; all other events go to the superclass.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      doExit();
    }
    else {
      super.processWindowEvent(e);
    }
  }

  /**
   * Makes the album using the current settings.
   *
   * @see AlbumBean#makeAlbum
   */
  void makeAlbum() {
    makeAlbum(null);
  }

  /**
   * Makes the album using the current settings.
   *
   * @param appendImages if <code>true</code> only new images are processed,
   * if <code>null</code> the engine decides what to process
   * @see AlbumBean#makeAlbum
   */
  void makeAlbum(Boolean appendImages) {
    // appendImages null lets the engine choose through smartMakeAlbum, true processes only new
    // images, and false rebuilds everything; the preference decides whether the progress dialog
    // closes at the end.
    doMakeAlbum(appendImages, preferencesWindow.closeProgressDialog.isSelected());
  }
  
  private void doMakeAlbum(final Boolean appendImages, final boolean closeWhenFinished) {
    // Resolves the selected skin's folder through the chain of skin folders.
    File skinDir = cfg.chainedSkinsDir.getFile(mainSettingsPanel.getSelectedSkin());
    try {
      // If any file in the skin folder is newer than skinLastModified, the skin is reloaded first,
      // and the build resumes once skinLoaded fires. The listener removes itself so it resumes
      // once, and invokeLater re-enters on the event thread after the event has been delivered. An
      // IOException while checking skips the reload.
      if (IO.deepLastModified(skinDir) > skinLastModified) {
        PropertyChangeListener listener = new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            removePropertyChangeListener(SKIN_LOADED_PROPERTY, this);
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                doMakeAlbum(appendImages, closeWhenFinished); // return to calling parent method
              }
            });
          }
        };
        addPropertyChangeListener(SKIN_LOADED_PROPERTY, listener);
        mainSettingsPanel.reloadSkin(); // reload Skin and continue in listener
        return;
      }
    }
    catch (IOException ex) { }
    
    // Album settings are read and the build thread is set up while holding
    // MileNix.initializedOkMonitor.
    synchronized (MileNix.initializedOkMonitor) {
      // The output folder is read before the UI is copied in, so a change made in the settings can
      // be detected and confirmed below.
      File oldOutputDir = engine.getInterpretedOutputDirectory();
  
      ui2Engine();
      File imageDir = new File(engine.getDirectory());
      File outputDir = engine.getInterpretedOutputDirectory();
      // The warning applies when originals are linked but not copied and the image folder neither
      // equals the output folder nor passes IO.isSubdirectoryOf with it.
      if (!imageDir.equals(outputDir) && !IO.isSubdirectoryOf(imageDir, outputDir) &&
          (settingsWindow.isLinkOriginals() || settingsWindow.isLinkOriginalsViaScaled()) && !settingsWindow.isCopyOriginals()) {
        // Defaults to OK so the build proceeds when warnings are turned off.
        int res = OK;
        if (preferencesWindow.showWarnings.isSelected())
          res = messageBox(Msg.get("ui.externalLinksWarning"), 19, Msg.get("ui.makeAlbum"));
        if (res != OK) {
          return;
        }
      }
      // Building into a different output folder than before needs confirmation.
      if (!outputDir.equals(oldOutputDir)) {
        int res = messageBox(Msg.get("ui.makeAlbumInfo", outputDir), 3, Msg.get("ui.makeAlbum"));
        if (res != OK) {
          return;
        }
      }
      try {
        // Trace the creation in the log
        Tracer.getInstance().trace("make album", "skin:" + engine.getSkin(), "style:" + engine.getStyle());
        
        // Pass in signin information to the engine to be included in any upload
        SignInManager manager = SignInManager.getInstance();
        // The signed-in user name goes to the engine for uploads, and is cleared when nobody is
        // signed in.
        if (manager.isSignedIn())
          engine.setUserName(manager.getUserName());
        else engine.setUserName(null);
        
        // The append flag is set only for explicit requests; with null the engine keeps its own
        // setting and smartMakeAlbum decides.
        if (appendImages != null)
          engine.setAppendImages(appendImages);
        
        // The configured core count is passed only on machines with more than one processor.
        if (Runtime.getRuntime().availableProcessors() > 1)
          engine.setCpuCores((Integer)preferencesWindow.cpuCores.getSelectedItem());
        
        // Listeners hear of the start before the build thread is created.
        fireAlbumCreationStarted(new MileNixEvent(this));
        
        // A build thread is started only when none exists; a second request while one runs clears
        // processThread instead, which the engine listener treats as a signal to abort the running
        // build.
        if (processThread == null) {
          processThread = new ReportingThread("Make album thread") {
            public void run() {
              try {
                // The error buffer is reset on the build thread, so errors from the previous build
                // are not shown again.
                errorBuffer = new StringBuffer();
                
                Stopwatch timer = new Stopwatch("Make album");
                progressSpinner.workStarted();
                timer.start();
  
                // An explicit append choice runs makeAlbum; a null choice runs smartMakeAlbum.
                if (appendImages != null)
                  engine.makeAlbum();
                else
                  engine.smartMakeAlbum();
                System.out.println(timer);
                
                // Closing the dialog is done from this thread; the finished state is set on the
                // event thread, and this thread waits for it.
                if (closeWhenFinished)
                  progressDialog.setVisible(false);
                else
                  SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                      progressDialog.setDialogToFinishedState();
                    }
                  });
                // Clearing the field after success lets the next request start a new build.
                processThread = null;
              }
              catch (Throwable t) {
                // Cleared first so a failed build does not block the next one; user aborts are not
                // traced as crashes.
                processThread = null;
                if (!(t instanceof OperationAbortedException))
                  Tracer.getInstance().trace("crash", t, t.toString(), "action:make album", "skin:" + engine.getSkin(), "class:" + t.getClass());
                try {
                  // Rethrowing dispatches on the exception type; UnsupportedEncodingException is
                  // an IOException, so its clause must stay above the IOException clause to be
                  // reached.
                  throw t;
                }
                catch (IllegalArgumentException ex) {
                  messageBox(ex.getMessage(), ERROR);
                  statusBar.setText(ex.getMessage());
                }
                catch (UnsupportedEncodingException ex) {
                  messageBox(Msg.get("ui.unsupportedEncodingError", engine.getTextEncoding()), ERROR);
                  statusBar.setText(ex.toString());
                }
                catch (NotADirectoryException ex) {
                  messageBox(ex.getMessage(), ERROR);
                  // A bad folder hides the progress dialog and opens the settings window so the
                  // folder can be corrected.
                  progressDialog.updateStateAndSetVisible(false);
                  statusBar.setText(ex.getMessage());
                  actions.settingsAction.actionPerformed(null);
                }
                catch (IOException ex) {
                  messageBox(ex.getMessage(), ERROR);
                  statusBar.setText(ex.getMessage());
                }
                catch (OperationAbortedException ex) {
                  progressDialog.updateStateAndSetVisible(false);
                  statusBar.setText(Msg.get("ui.operationAborted"));
                  // An abort carrying a message came from the engine rather than the user, so the
                  // message is also shown.
                  if (ex.getMessage() != null) // non-interactive abort
                    JOptionPane.showMessageDialog(MileNixFrame.this, ex.getMessage(), Msg.get("ui.operationAborted"), JOptionPane.ERROR_MESSAGE);
                }
                catch (ElementException ex) {
                  Debug.showCopyableError(MileNixFrame.this, ex, Msg.get("ui.scriptingError"));
                }
                catch (Throwable t2) {
                  Debug.showStackTraceDialog(MileNixFrame.this, t2);
                }
              }
              finally {
                // Runs after success and failure alike: stops the spinner, tells listeners the
                // build finished, then waits while the event thread re-reads the engine in quick
                // mode and re-enables the album actions.
                progressSpinner.workDone();
                fireAlbumCreationFinished(new MileNixEvent(this));
                try {
                  SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                      engine2UI(true);
                      directorySelected();
                    }
                  });
                }
                catch (InterruptedException ex) {
                  ex.printStackTrace(System.err);
                }
                catch (InvocationTargetException ex) {
                  ex.printStackTrace(System.err);
                }
              }
              // Show errors if any occurred
              if (errorBuffer.length() > 0) {
                JScrollPane sp = new JScrollPane();
                JTextArea ta = new JSmartTextArea(errorBuffer.toString());
                ta.setEditable(false);
                sp.getViewport().add(ta, null);
                JOptionPane.showMessageDialog(MileNixFrame.this, sp, Msg.get("ui.errorsDuringAlbumGeneration"), JOptionPane.WARNING_MESSAGE);
              }
            }
          };
          // Low priority keeps the UI responsive, and the daemon flag keeps an unfinished build
          // from holding up exit.
          processThread.setPriority(Thread.MIN_PRIORITY);
          processThread.setDaemon(true);
          // The dialog's abort flag is reset before the thread starts, so an abort from the
          // previous build is not carried over.
          progressDialog.abort = false;
          processThread.start();
          // The thread already runs when the dialog is shown.
          progressDialog.updateStateAndSetVisible(true);
        }
        else {
          // User canceled this dialog
          processThread = null;
        }

      }
      catch (BeanBinderException ex) {
        // Errors while copying the UI into the engine or setting up the build are shown here;
        // errors during the build are handled on the thread.
        Debug.showErrorDialog(this, ex);
      }
      catch (RuntimeException ex) {
        Debug.showFriendlyErrorDialog(MileNixFrame.this, ex);
      }
    }
  }

  private static void enableComponents(JComponent comp, boolean enable) {
    comp.setEnabled(enable);
    Component[] components = comp.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof JComponent)
        enableComponents((JComponent) components[i], enable);
    }
  }

  void setPreviewImage() {
    String skin = mainSettingsPanel.getSelectedSkin();
    String style = mainSettingsPanel.getSelectedStyle();
    // Needs both a skin and a style; with either unset the preview is left as it is.
    if (skin == null || style == null)
        return;

    setPreviewImage(skin, style);
  }

  void setPreviewImage(String skin, String style) {
    File skinDir = cfg.chainedSkinsDir.getFile(skin);
    // Looks for styles/<style base name>.jpg in the skin folder, then the skin's preview.jpg, and
    // shows a no-preview text when neither exists.
    File f = new File(skinDir, "styles/" + IO.baseName(style) + ".jpg");
    if (!f.exists()) {
      f = new File(skinDir, "preview.jpg");
    }
    if (f.exists())
      skinPreview.setImage(f);
    else
      skinPreview.setText(Msg.get("ui.noPreviewAvailable"));
  }

  void executeScript(File f) {
    // A missing script file is ignored without a message; otherwise the engine is re-initialized
    // before the script runs.
    if (f.exists()) {
      try {
        engine.init();
        engine.processBeanShellFile(f);
      }
      catch (ElementException ex) {
        // Script errors are traced and shown in a dialog whose text can be copied; a user abort
        // only updates the status bar.
        Tracer.getInstance().trace("crash", ex.toString(), "action:load skin", "skin:" + engine.getSkin(), "class:" + ex.getClass());
        Debug.showCopyableError(this, ex, Msg.get("ui.scriptingError"));
        ex.printStackTrace(System.out);
      }
      catch (OperationAbortedException ex) {
        statusBar.setText(Msg.get("ui.operationAborted"));
      }
      catch (Exception ex) {
        Tracer.getInstance().trace("crash", ex.toString(), "action:load skin", "skin:" + engine.getSkin(), "class:" + ex.getClass());
        Debug.showErrorDialog(this, ex);
      }
    }
  }

  /**
   * Indicates whether the skin UI is active (visible).
   *
   * @return <code>true</code> if the skin UI is selected
   */
  public boolean isSkinUISelected() {
    return settingsWindow.isSkinUISelected();
  }

  /**
   * Activates the given skin UI.
   *
   * @param ui the ControlPanel containing the skin UI
   */
  public void setSkinUI(final ControlPanel ui) {
    // Must run on the event thread; from another thread the call waits for it, and interruption or
    // failure becomes a RuntimeException.
    if (SwingUtilities.isEventDispatchThread()) {
      settingsWindow.setSkinUI(ui);
    }
    else {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            settingsWindow.setSkinUI(ui);
          }
        });
      }
      catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
      catch (InvocationTargetException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Call before serializing properties to avoid triggering
   * project save dialog.
   */
  void markAsClean() {
    try {
      // Takes the current settings as the new baseline, so askProjectSave sees no changes until
      // something is edited.
      cleanProjectSettings = getProjectSettings();
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Call upon receiving a skinLoaded event to indicate that current skin
   * should not count as a modification.
   */
  void markSkinAsClean() {
    if (cleanProjectSettings != null) {
      // Drops every skin.* entry from the baseline and re-adds the values now in the skin UI, so
      // values a freshly loaded skin fills in are not counted as edits.
      for (Iterator it = cleanProjectSettings.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        if (((String)e.getKey()).startsWith("skin."))
          it.remove();
      }
    }
    else {
      // Without a baseline the full current settings become one.
      try {
        cleanProjectSettings = getProjectSettings();
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    addSkinVariables(cleanProjectSettings);
  }

  /**
   * Reloads the currently used skin. This is used to recalculate any
   * custom computed values.
   */
  public void reloadSkin() {
    try {
      // UI edits are saved into the engine first so the reload works from them; hints are turned
      // off so they do not override those values, and the finally block turns them back on.
      ui2Engine();
      loadHints = false;
      mainSettingsPanel.skinSelectedActionListener.actionPerformed(null);
    }
    finally {
      loadHints = true;
    }
  }

  /**
   * Starts a new project, loading its settings from the specified file if
   * one is given. Asks to save the current project first.
   *
   * @param projectFile a mileNix project file to load or <code>null</code>
   * @return <code>false</code> if the user canceled
   * @see #loadProject
   */
  public boolean newProject(File projectFile) {
	  // The prompt is skipped on the first call, while engine is null. Its title reads New for the
	  // defaults file and Open otherwise, so closeProject without a defaults file also shows Open.
	  if (engine != null && !askProjectSave(defaultProjectFile.equals(projectFile)? Msg.get("ui.newProjectMenu") : Msg.get("ui.openProjectMenu")))
      return false;
    // Each project gets a fresh engine; listeners are registered again because the old engine and
    // its listeners are dropped.
    engine = new AlbumBean();
    context.setEngine(engine);
    // The progress dialog follows engine events for every project.
    engine.addAlbumBeanListener(progressDialog);
    engine.addAlbumBeanListener(new AlbumBeanListener(){

      public void imageProcessingStarted(AlbumBeanEvent e) {
        statusBar.setText(Msg.get("ui.albumGenerationProgress", new Integer(e.imageNum), new Integer(e.imageSum),e.directory));
        // A null processThread between images means the build was cancelled, so processing is
        // aborted at the next image.
        if (processThread == null) {
          e.abortProcessing();
          statusBar.setText(Msg.get("ui.processingAborted"));
        }
      }

      public void imageProcessingFinished(AlbumBeanEvent e) {
        statusBar.setText(Msg.get("ui.albumGenerationProgress", new Integer(e.imageNum), new Integer(e.imageSum),e.directory)
                          + Msg.get("ui.albumGenerationDone"));
        if (processThread == null) {
          e.abortProcessing();
          statusBar.setText(Msg.get("ui.processingAborted"));
        }
      }

      public void errorOccured(Throwable t, File f) {
        if (cfg.isDebugMode())
          t.printStackTrace(System.err);
        // In debug mode runtime errors are rethrown to stop the build; otherwise every error is
        // only recorded.
        if (t instanceof RuntimeException && cfg.isDebugMode())
          throw (RuntimeException)t;
        // A header line is written once, before the first error of a build.
        if (errorBuffer.length() == 0)
          errorBuffer.append(Msg.get("ui.fileProcessingError") + "\n");
        String msg = t.getMessage();
        // Runtime errors and errors without a message are recorded through toString, giving the
        // class name too; each line reads file name, colon, message.
        if (msg == null || t instanceof RuntimeException)
          msg = t.toString();
        errorBuffer.append(f.getName() + ": " + msg  + "\n");
      }
    });
    // completely reset the view
    File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
    // The style list is refilled from the styles folder of the new engine's skin.
    MileNixUtilities.fillCombo(mainSettingsPanel.style, new File(skinDir, "styles"), new StyleFileFilter());
    // No project loaded at the moment
    projectChooser.setSelectedFile(null);
    setTitle();
    
    if (projectFile != null) {
      doLoadProject(projectFile);
    }
    else {
      try {
        // Hints are switched off while the default skin is selected and shown, then applied
        // exactly once by the explicit loadHints call; the baseline is taken afterwards so hinted
        // values do not count as edits.
        loadHints = false;
        try {
          mainSettingsPanel.skin.setSelectedItem(engine.getSkin());
          engine2UI(); // set initial skin, to add skin user interface
        }
        finally {
          loadHints = true;
        }
        loadHints();
        ui2Engine();
        cleanProjectSettings = getProjectSettings();
      }
      catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }
    // The intro text is shown unless an update check is still running and using the status bar.
    if (updateCheckerThread == null || !updateCheckerThread.isAlive())
      statusBar.setText(Msg.get("ui.introInfo"));

    return true;
  }

  public boolean closeProject() {
    Tracer.getInstance().trace("close project");
    // Returns to the defaults file if it exists, otherwise to a blank project; false means the
    // user cancelled the save prompt.
    return newProject(defaultProjectFile.exists()? defaultProjectFile : null);
  }

  /**
   * Static wrappers over MileNixUtilities.fillCombo, for a plain folder or a ChainedDirectory.
   */
  static void fillCombo(JComboBox combo, File dir, java.io.FileFilter filter) {
    MileNixUtilities.fillCombo(combo, dir, filter);
  }

  static void fillCombo(JComboBox combo, ChainedDirectory dir, java.io.FileFilter filter) {
    MileNixUtilities.fillCombo(combo, dir, filter);
  }

  boolean saveProject(boolean alwaysSaveAs) {
    // Save As is forced when asked for or when no project file is selected yet; cancelling the
    // chooser returns false, which askProjectSave turns into a cancel.
    if (alwaysSaveAs || projectChooser.getSelectedFile() == null) {
      int returnVal = projectChooser.showSaveDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        saveProject(projectChooser.getSelectedFile());
        return true; // succeeded in saving
      }
    }
    else {
      saveProject(projectChooser.getSelectedFile());
      return true; // succeeded in saving
    }

    return false; // didn't save
  }

  /**
   * Scans the image directory currently set in the UI for a mileNix project
   * file. If one is found, it is loaded. Otherwise nothing happens.
   */
  public void scanImageDirectory() {
    File dir = new File(settingsWindow.getDirectory());
    // Nothing happens unless the UI folder is an existing directory holding the standard project
    // file; loadProject still asks to save the current project first.
    if (!dir.isDirectory())
      return;
    File projectFile = new File(dir, PROJECT_FILE_NAME);
    if (projectFile.exists())
      loadProject(projectFile);
  }

  /**
   * Given two sets of properties, returns a set with all the keys of
   * <code>before</code> whose value differs in <code>after</code>. A key
   * of <code>before</code> that is missing in <code>after</code> is
   * considered to have changed.
   *
   * @param before the properties before change
   * @param after the properties after change
   * @return a set containing all differing keys
   */
  private Set getChangedKeys(Properties before, Properties after) {
    Set changedKeys = new HashSet();
    // A null baseline gives an empty set, so nothing counts as changed.
    if (before == null)
      return changedKeys;

    for (Iterator it = before.keySet().iterator(); it.hasNext();) {
      String key = (String)it.next();
      // A key missing from after compares against null and counts as changed; for example before
      // {a=1, b=2} and after {a=1, b=3} give {b}.
      if (!before.getProperty(key).equals(after.getProperty(key))) {
        changedKeys.add(key);
      }
    }
    return changedKeys;
  }

  /**
   * Returns the properties of <code>allSettings</code> whose keys
   * you want to keep
   *
   * @param allSettings all the properties
   * @param keysToKeep the keys you want to keep
   */
  private Properties filterProperties(Properties allSettings, Set keysToKeep) {
    Properties filtered = new Properties();
    for (Iterator it = keysToKeep.iterator(); it.hasNext();) {
      String key = (String)it.next();
      // Keys absent from allSettings are skipped, so the result may be smaller than keysToKeep.
      if (allSettings.containsKey(key))
        filtered.put(key, allSettings.get(key));
    }
    return filtered;
  }

  /**
   * Loads hints from the hints file of the currently used skin and from
   * the hints file of the current style. Filter user variables from a
   * previous project are removed.
   */
  void loadHints() {
    // Thumbnail making is switched on whether or not hints are applied.
    engine.setMakeThumbs(true);
    // Hints apply only when the preference allows them and no caller has turned them off through
    // the loadHints field.
    if (!preferencesWindow.useLayoutHints.isSelected() || !loadHints) {
      return;
    }
    
    try {
      // While a project is loading the engine already holds the file's values, so copying the UI
      // in would overwrite them.
      if (!loadingProject)
        ui2Engine();

      // Restores values the previous hints replaced, except for keys the user changed since: if
      // hints set a key to 800 and it is now 640, that key is dropped from previousSettings and
      // keeps 640.
      if (preferencesWindow.restorePreviousSettings.isSelected() && previousSettings != null) {
        // remove any settings which have been changed manually
        Set changedKeys = getChangedKeys(appliedHints, BeanBinder.getProperties(engine));
        for (Iterator it = changedKeys.iterator(); it.hasNext();) {
          String key = (String)it.next();
          previousSettings.remove(key);
        }
        BeanBinder.setProperties(engine, previousSettings);
      }

      // Skin hints come from hints.jap in the selected skin's folder; a missing file gives no skin
      // hints.
      File skinDir = cfg.chainedSkinsDir.getFile(mainSettingsPanel.getSelectedSkin());
      File hintsFile = new File(skinDir, "hints.jap");
      Properties hints = new Properties();
      if (hintsFile.exists())
        hints = IO.readPropertyFile(hintsFile);

      // A style key in the skin hints selects which style's hint file is read; otherwise the
      // engine's current style is used.
      String style = hints.getProperty("style");
      if (style == null) {
        style = engine.getStyle();
      }
      // Style hints are put over the skin hints, so a key in both takes the style's value.
      File styleHintsFile = new File(skinDir, "styles/" + IO.baseName(style) + ".jap");
      if (styleHintsFile.exists()) {
        Properties styleHints = IO.readPropertyFile(styleHintsFile);
        hints.putAll(styleHints);
      }

      //removing all filter calls in userVariables
      for (Iterator it = engine.getUserVariables().entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry)it.next();
        if (((String)e.getKey()).startsWith("filter")) {
          it.remove();
        }
      }

      // Current values of every key the hints will set are saved so the next call can restore
      // them.
      if (preferencesWindow.restorePreviousSettings.isSelected()) {
        // Save all old settings
        Properties allSettings = BeanBinder.getProperties(engine, false);

        // Keep only the settings that the hints will override
        previousSettings = filterProperties(allSettings, hints.keySet());
      }

      // Skin variables are cleared so values from the previous skin do not carry over.
      engine.setSkinVariables(new HashMap());
      engine.setProperties(hints);
      // The applied hints are remembered so the next call can tell which keys the user has changed
      // since.
      appliedHints = hints;
    }
    catch (Exception ex) {
      statusBar.setText(ex.getMessage());
      Debug.showErrorDialog(this, ex);
    }
    finally {
      // The UI is refreshed from the engine even when applying hints failed, except during a
      // project load, whose caller refreshes it.
      if (!loadingProject)
        engine2UI();
    }
  }

  public boolean renameProjectDirectory(String newName) throws IOException {
    // Needs a selected project file, whose folder is the one renamed.
    File oldImageDir = new File(settingsWindow.directory.getText());
    
    File oldProjectDir = getProjectDir();
    File projectDir = new File(oldProjectDir.getParentFile(), newName);
    // The rename counts only when renameTo succeeds and the new path lists as a directory;
    // otherwise false is returned and nothing else changes.
    if (oldProjectDir.renameTo(projectDir) && projectDir.listFiles() != null) {
      String directory = oldImageDir.getAbsolutePath();
      // Folder settings are rewritten by replacing the old folder path with the new one, so
      // /albums/Trip/pics becomes /albums/Trip2/pics after a rename to Trip2.
      directory = directory.replace(oldProjectDir.getAbsolutePath(), projectDir.getAbsolutePath());
      settingsWindow.directory.setText(directory);
      String outputDirectory = settingsWindow.outputDirectory.getText().replace(oldProjectDir.getAbsolutePath(), projectDir.getAbsolutePath());
      settingsWindow.directory.repaint();
      settingsWindow.outputDirectory.setText(outputDirectory);
      // Update recent projects
      File oldProjectFile = projectChooser.getSelectedFile();
      // The project file moved with its folder, so the selection and the recent list are pointed
      // at its new path.
      File projectFile = new File(projectDir, oldProjectFile.getName());
      projectChooser.setSelectedFile(projectFile);
      frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile, projectFile);
      setTitle();
      
      // The project file on disk is rewritten with the new folders, and the remote folder is
      // cleared both there and in the engine.
      if (projectFile.exists()) {
        Properties props = MileNixUtilities.importProject(projectFile);
        // Update relative fields. Leaves out ignoreDirectory!
        props.setProperty("directory", directory);
        props.setProperty("outputDirectory", outputDirectory);
        // Prevent accidental upload
        props.setProperty("remoteDirectory", "");
        engine.setRemoteDirectory("");
        FileOutputStream fos = new FileOutputStream(projectFile);
        props.store(fos, "mileNix Project");
        fos.close();
      }
      ui2Engine();
      // The image folder path changed, so initView rebuilds the explorer.
      initView();
      return true;
    }
    return false;
  }

  public boolean renameImageDirectory(String newImageDirectoryName) throws IOException {
    // Changes only paths: the settings fields and the project file get the new folder name, while
    // the folder itself is not renamed here.
    boolean sameDir = settingsWindow.directory.getText().equals(settingsWindow.outputDirectory.getText());
    File currentImageDirectory = new File(settingsWindow.directory.getText());
    File newImageDirectory = new File(currentImageDirectory.getParent(), newImageDirectoryName);
    // Update recent projects
    File currentProjectFile = projectChooser.getSelectedFile();
    File projectFile = currentProjectFile;
    settingsWindow.directory.setText(newImageDirectory.getAbsolutePath());
    settingsWindow.directory.repaint();
    // The output folder follows the image folder only when both were the same path.
    if (sameDir)
        settingsWindow.outputDirectory.setText(newImageDirectory.getAbsolutePath());
    // The project file is re-pointed only when it sat inside the image folder; elsewhere it keeps
    // its path.
    if (currentProjectFile.getParentFile().equals(currentImageDirectory)) {
      projectFile = new File(newImageDirectory, currentProjectFile.getName());
      projectChooser.setSelectedFile(projectFile);
      frameMenus.fileMenuRecentFilesMenu.replaceFile(currentProjectFile, projectFile);
      setTitle();
    }
	        
    // The project file is rewritten with the new folder, and the remote folder is cleared in the
    // file and the engine; the call returns true either way.
    if (projectFile.exists()) {
	    Properties props = MileNixUtilities.importProject(projectFile);
	    // Update relative fields. Leaves out ignoreDirectory!
	    props.setProperty("directory", newImageDirectory.getAbsolutePath());
	    if (sameDir)
	        props.setProperty("outputDirectory", newImageDirectory.getAbsolutePath());
	    // Prevent accidental upload
	    props.setProperty("remoteDirectory", "");
	    engine.setRemoteDirectory("");
	    FileOutputStream fos = new FileOutputStream(projectFile);
	    props.store(fos, "mileNix Project");
	    fos.close();
    }
    ui2Engine();
    return true;
  }

  public boolean loadProject(File projectFile) {
    // Clearing editDirectory forces initView to rebuild the explorer even if the new project uses
    // the same folder.
    editDirectory = null;
    // The defaults file loads without a save prompt; any other file loads only if askProjectSave
    // allows it. The wait cursor is restored even when loading fails.
    if (projectFile.equals(defaultProjectFile) || askProjectSave(Msg.get("ui.openProjectMenu"))) {
      try {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        return doLoadProject(projectFile);
      }
      finally {
        setCursor(Cursor.getDefaultCursor());
      }
    }
    return false;
  }
  
  /** Loads the project file without asking to save the current project */
  private boolean doLoadProject(File projectFile) {
    try {
      try {
        // Opening the defaults file is not traced as opening a project.
        if (!projectFile.equals(defaultProjectFile))
          Tracer.getInstance().trace("open project");
        
        // While this flag is set, loadHints neither copies the UI into the engine nor refreshes
        // it, so the file's values are kept.
        loadingProject = true;
        Properties props = MileNixUtilities.importProject(projectFile);
        BeanBinder.setProperties(engine, props);
        engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
        engine.setUserVariables(MileNixUtilities.getUserVariables(props));
  
        File imageDirectory = new File(engine.getDirectory());
        // A non-empty image folder that no longer exists is replaced by the project file's own
        // folder, so a project moved together with its images still opens.
        if (engine.getDirectory().length() > 0 && !projectFile.equals(defaultProjectFile) && !imageDirectory.exists()) {
          // Reseting project path!
          engine.setDirectory(projectFile.getParentFile().getAbsolutePath());
        }
  
        // The defaults file also carries Config and preference values, which are applied to Config
        // and to the preferences window and then copied back to Config.
        if (projectFile.equals(defaultProjectFile)) {
          BeanBinder.setProperties(Config.getConfig(), props);
          PropertyBinder.syncUI(props, preferencesWindow);
          BeanBinder.getProperties(Config.getConfig(), preferencesWindow);
        }
        else {
          // A real project is added to the recent list and becomes the selected project file,
          // which later saves use.
          frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
          projectChooser.setSelectedFile(projectFile);
          setTitle();
          statusBar.setText(Msg.get("ui.projectLoaded") + " " + projectFile.getAbsolutePath());
        }

        // A file containing a skin key is a full project, so hints stay off and do not override
        // its values; a preferences-only file lets the skin's hints apply.
        if (!isJustPreferences(props))
            loadHints = false;
        
        // Handle missing skin
        if (!engine.getSkinDir().exists()) {
          // A missing skin can be downloaded; the install runs this load again when done, while
          // this call continues with the skin still missing.
          int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.missingSkin", engine.getSkin()), Msg.get("ui.missingSkinTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
          if (answer == JOptionPane.YES_OPTION) {
            SkinManager sm = new SkinManager();
            sm.installSkin(engine.getSkin(), new URL(MileNixSite.getInstance().getSkinDownloadUrl(engine.getSkin())), new Runnable() {
              public void run() {
                doLoadProject(projectFile);
              }
            });
          }
        }
        // Selecting the skin runs the skin combo's listeners; the engine is then shown in the UI
        // and the explorer rebuilt on the project's folder.
        mainSettingsPanel.skin.setSelectedItem(engine.getSkin());
        engine2UI();
        initView();
        albumExplorer.selectRootFolderInTreeView();

        try {
        	// The baseline is taken last, so the load itself does not make the project look
        	// modified; a failure here is only printed.
        	markAsClean();
        }
        catch (Exception ex) {
          System.out.println(ex);
        }
        return true;
      }
      catch (IOException ex) {
        engine2UI();
        Debug.showErrorDialog(this, ex);
        return false;
      }
      catch (Exception ex) {
        statusBar.setText(ex.getMessage());
        Debug.showErrorDialog(this, ex);
        return false;
      }
    }
    finally {
      // Both flags are reset however the load ends, so a failed load does not leave hints
      // disabled.
      loadHints = true;
      loadingProject = false;
    }
  }

  public boolean saveProject(File projectFile) {
    // A name without the extension gets it, so trip is saved as trip.jap in the same folder.
    String fileName = projectFile.getName();
    // Add .jap if it's not in file name
    if (!fileName.endsWith(PROJECT_EXTENSION))
      fileName += PROJECT_EXTENSION;

    projectFile = new File(projectFile.getParentFile(), fileName);

    FileOutputStream fos = null;
    try {
      // The baseline is taken only after a successful write, so a failed save leaves the
      // project counted as modified.
      ui2Engine();
      Properties props = getProjectSettings();
      // The defaults file receives Config and preference values and loses the image and remote
      // folders, so defaults do not tie new projects to one album.
      if (projectFile.equals(defaultProjectFile)) {
        BeanBinder.getProperties(Config.getConfig(), props);
        PropertyBinder.getProperties(preferencesWindow, props);
        props.remove("directory");
        props.remove("remoteDirectory");
      }
      else {
        // A project file stored in its own image folder is marked with ignoreDirectory.
        if (projectFile.getParentFile().equals(new File(engine.getDirectory()))) {
          props.put("ignoreDirectory", "true");
        }
        frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
        frameMenus.fileMenuSaveItem.setEnabled(true);
        projectChooser.setSelectedFile(projectFile);
        setTitle();
        // With backups on, the existing file is copied to a .bak next to it before being
        // overwritten.
        if (preferencesWindow.backupProjects.isSelected() && projectFile.exists()) {
          File backupFile = new File(projectFile.getParentFile(), projectFile.getName()+".bak");
          IO.copyFile(projectFile, backupFile);
        }
      }
      // The stream is closed here after storing and again by IO.close in finally, which also
      // covers failures.
      fos = new FileOutputStream(projectFile);
      props.store(fos, "mileNix Project");
      fos.close();
      markAsClean();
      statusBar.setText(Msg.get("ui.projectSaved") + " " + projectFile.getAbsolutePath());
      return true;
    }
    catch (Exception ex) {
      Debug.showErrorDialog(this, ex);
      statusBar.setText(ex.getMessage());
      return false;
    }
    finally {
      IO.close(fos);
    }
  }
  
  private void importSettingsFromFile(File f) {
    // Read errors are shown in a friendly dialog and nothing is imported.
    try {
      importSettings(IO.readPropertyFile(f), f.getAbsolutePath());
    }
    catch (IOException ex) {
      Debug.showFriendlyErrorDialog(MileNixFrame.this, ex);
    }
  }
  
  private void importSettings(Properties props, String fromPath) {
    // Filtering settings other than skin related
    props.remove("directory");
    props.remove("outputDirectory");
    props.remove("accountProfileName");
    props.remove("remoteDirectory");
    String newSkin = props.getProperty("skin");
    // The imported skin is set first so that getSkinProperties reads that skin's preventCopy list.
    if (newSkin != null) {
      engine.setSkin(newSkin); // To find out which preventCopy to use
    }

    SkinProperties sp = engine.getSkinProperties();
    // preventCopy is a comma-separated list of skin variables that are not copied, with the
    // default list used when the skin defines none; the split allows spaces around commas, so
    // logoName, watermark removes skin.logoName and skin.watermark.
    String preventCopy = sp.getProperty("preventCopy", "backgroundImageName,logoName,customLink,customLinkText,watermark,googleSiteID,facebookAppId,fotomotoID,shopId,uploadPath,header,footer,headHook,bodyHook,playlist,debugMode,debugVars");
    for (String v : preventCopy.split(" *,\\ *")) {
      props.remove("skin."+v);
    }
    // The settings are applied, the skin combo is set, and the settings are applied again so they
    // are in place after whatever the combo's listeners change.
    BeanBinder.setProperties(engine, props);
    engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
    engine.setUserVariables(MileNixUtilities.getUserVariables(props));
    mainSettingsPanel.skin.setSelectedItem(engine.getSkin());
    BeanBinder.setProperties(engine, props);
    engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
    engine.setUserVariables(MileNixUtilities.getUserVariables(props));

    // Handle missing skin
    if (!engine.getSkinDir().exists()) {
      int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.missingSkin", engine.getSkin()), Msg.get("ui.missingSkinTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
      if (answer == JOptionPane.YES_OPTION) {
        SkinManager sm = new SkinManager();
        try {
          String skin = engine.getSkin();
          sm.installSkin(skin, new URL(MileNixSite.getInstance().getSkinDownloadUrl(skin)), new Runnable() {
            public void run() {
              engine2UI();
              statusBar.setText(Msg.get("ui.importSettingsDone", fromPath));
            }
          });
        }
        catch (MalformedURLException ex) {
          Debug.showErrorDialog(this, ex);
        }
        return;
      }
    }
    engine2UI();
    statusBar.setText(Msg.get("ui.importSettingsDone", fromPath));
  }
  
  /**
   * Returns the project name, or empty string if no project has been loaded or saved before.
   * @return project name
   */
  public String getProjectName() {
    File projectFile = projectChooser.getSelectedFile();
    // The project name is the folder holding the project file, so
    // /albums/Trip/milenix-settings.jap gives Trip.
    return projectFile != null? projectFile.getParentFile().getName() : "";
  }
  
  /**
   * Returns the project directory or <code>null</code> if no project has been loaded or saved before.
   * @return project directory
   */
  public File getProjectDir() {
    File projectFile = projectChooser.getSelectedFile();
    return projectFile != null? projectFile.getParentFile() : null;
  }

  private Properties getProjectSettings() throws Exception {
    // Engine properties are taken without the map-valued variable entries, which are flattened
    // instead as user.<name> and skin.<name> keys, for example user.title=Hello.
    Properties props = BeanBinder.getProperties(engine);
    props.remove("userVariables");
    props.remove("skinVariables");
    addUserVariables(props);
    addSkinVariables(props);
    return props;
  }

  private void addUserVariables(Properties props) {
    for (Iterator it = settingsWindow.userVariablesTable.getMap().entrySet().iterator(); it.hasNext();) {
      Map.Entry item = (Map.Entry) it.next();
      // Values are stored through toString, so every user variable is saved as text.
      props.setProperty("user." + item.getKey(), item.getValue().toString());
    }
  }

  private void addSkinVariables(Properties props) {
    // Skin variables are added only while a skin UI exists; they are read from the UI, not from
    // the engine.
    if (settingsWindow.skinUI != null) {
      for (Iterator it = PropertyBinder.getProperties(settingsWindow.skinUI).entrySet().iterator(); it.hasNext();) {
        Map.Entry item = (Map.Entry) it.next();
        props.setProperty("skin." + item.getKey(), item.getValue().toString());
      }
    }
  }

  /**
   * Populates the UI with all values of a mileNix project stored in the
   * AlbumBean object <code>engine</code>. This replaces all modified
   * values in the UI, and re-reads the values from the mileNix object.
   *
   */
  public void engine2UI() {
    engine2UI(false);
  }

  /**
   * In quick mode the skin combo's listener is detached while values are copied in, so setting the
   * combo does not reload the skin; it is attached again right after.
   */
  void engine2UI(boolean quick) {
    try {
      if (quick) {
        mainSettingsPanel.skin.removeActionListener(mainSettingsPanel.skinSelectedActionListener);
      }
      Object uis[] = {this, settingsWindow, mainSettingsPanel};
      // Copies engine values into the frame, the settings window and the main settings panel.
      BeanBinder.getProperties(engine, uis);
      if (quick) {
        mainSettingsPanel.skin.addActionListener(mainSettingsPanel.skinSelectedActionListener);
      }
      settingsWindow.userVariablesTable.clear();
      // Sorting through a TreeMap lists user variables by name in the table.
      Map vars = new TreeMap(engine.getUserVariables());
      settingsWindow.userVariablesTable.putAll(vars);
      settingsWindow.userVariablesTable.updateUI();

      if (settingsWindow.skinUI != null) {
        // The skin UI is synced from user variables and then from skin variables, so a skin
        // variable wins when both share a name.
        PropertyBinder.syncUI(vars, settingsWindow.skinUI);
        PropertyBinder.syncUI(engine.getSkinVariables(), settingsWindow.skinUI);
      }
      // Panels with their own models read the engine after the binder has finished.
      binder.fireModelRead();

      // Errors are shown in a dialog and on the status bar instead of being thrown to the caller.
      initView();
      fixUIdisabling();
      repaint();
    }
    catch (Exception ex) {
      Debug.showErrorDialog(this, ex);
      statusBar.setText(ex.getMessage());
    }
  }

  /**
   * Updates the current mileNix AlBum object instance variable <code>engine</code> with current values
   * from all values in the UI.
   *
   * @see AlbumBean
   */
  public void ui2Engine() throws BeanBinderException {
    ui2Engine(engine);
  }

  public void ui2Engine(AlbumBean engine) throws BeanBinderException {
    // Panels push their own models into their components first, otherwise the binder would copy
    // stale values.
    binder.fireWriteModel();
    Object uis[] = {this, settingsWindow, mainSettingsPanel};
    // Writes the frame's, the settings window's and the main panel's values into the given engine.
    BeanBinder.setProperties(engine, uis);

    skinUI2Engine(engine);
    engine.setUserVariables(settingsWindow.userVariablesTable.getMap());
    // Preference values such as the layout hint switch are written last.
    BeanBinder.setProperties(engine, preferencesWindow); // message & layout hints status
  }

  /**
   * Updates the skin variables of the engine with the values of the skin UI, if any.
   */
  public void skinUI2Engine(AlbumBean engine) {
    if (settingsWindow.skinUI != null)
      engine.setSkinVariables(PropertyBinder.getProperties(settingsWindow.skinUI));
  }

  /**
   * Disables and enables UI components as relevant.
   */
  public void fixUIdisabling() {
    // Save is enabled only when a project file is selected.
    frameMenus.fileMenuSaveItem.setEnabled(projectChooser.getSelectedFile() != null);
    directorySelected();
  }

  void directorySelected() {
    // Both folders must be set for the album actions; making, sharing and related actions also
    // need the spinner idle, which means no build is running.
    boolean selected = settingsWindow.getDirectory().length() > 0 &&
                       settingsWindow.getOutputDirectory().length() > 0;
    boolean ready = selected && !progressSpinner.isSpinning();
    shareWindow.setShareCurrentEnabled(ready);
    albumExplorer.albumManager.infoAction.setEnabled(ready);
    actions.makeAction.setEnabled(ready);
    actions.makeAllAction.setEnabled(ready);
    actions.makeChangesAction.setEnabled(ready);
    actions.embedAlbumAction.setEnabled(ready);
    actions.slideShowAction.setEnabled(ready);
    // Previewing needs an album already present in the output folder; publishing needs that as
    // well as no build running.
    boolean hasFiles = albumDirHasFiles();
    actions.viewAlbumAction.setEnabled(selected && hasFiles );
    actions.publishAction.setEnabled(ready && hasFiles);
  }

  private boolean albumDirHasFiles() {
    // A relative output folder is resolved against the image folder, so album with image folder
    // /pics checks /pics/album.
    File dir = new File(settingsWindow.getOutputDirectory());
    if (!dir.isAbsolute())
      dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
    if (dir.exists()) {
			// Only files accepted by the upload filter count as album files.
			File[] files = dir.listFiles(new UploadBean.UploadFileFilter());
			return files.length > 0;
		}
		else {
			return false;
		}
  }

  /**
   * Sets up the initial explorer view.
   */
  public void initView() {
    File f = new File(settingsWindow.directory.getText());
    // The explorer is rebuilt only when the image folder differs from the last one built.
    if (editDirectory == null || !editDirectory.equals(f)) {
      editDirectory = f;
      AlbumObjectFactory factory = new AlbumObjectFactory(engine) {
        // The filter is created on first use and stops ignoring the engine's resource folder, so
        // that folder appears in the explorer.
        public AlbumFileFilter getFileFilter() {
          if (filter == null) {
            filter = new AlbumFileFilter(engine);
            String resName = engine.getResourceDirectory();
            filter.getIgnoreDirs().remove(resName);           
          }
          return filter;
        }

        // Thumbnail caching follows the Config setting each time it is asked.
        public boolean isCacheThumbnails() {
          return Config.getConfig().isCacheThumbnails();
        }
      };
      // The context gets the new factory before the explorer is pointed at the new root.
      context.setAlbumObjectfactory(factory);
      AlbumObject root = factory.createInstance(f);
      AlbumObject oldRoot = albumExplorer.getRootFolder();
      // The old root is read first so the property change can report both roots.
      albumExplorer.setRootFolder(root);
      albumExplorer.viewFolder(root);
      // Publish to interested parties
      firePropertyChange(ROOT_FOLDER_PROPERTY, oldRoot, root);
    }
  }

  /**
   * Checks for updates on the mileNix web site.
   *
   * @param onStartup indicates if we are running this because user asked
   * us to or if we are just running from the start-up
   */
  void checkForUpdates(final boolean onStartup) {
    // Runs on a daemon thread so the network call does not hold up the window or exit; the status
    // text is pushed for the check and popped in finally.
    updateCheckerThread = new Thread("UpdateChecker") {
      public void run() {
        try {
          statusBar.pushText(Msg.get("ui.updateCheckInfo"));

          String padVersion = MileNixSite.getTrueInstance().getClientVersion();
          // Version strings are compared through VersionNumber rather than as text.
          if (new VersionNumber(padVersion).compareTo(new VersionNumber(AlbumBean.getInternalVersion())) > 0) {
            // Version on server is of higher revision than this one
            String msg = Msg.get("ui.newUpdateAvailable", padVersion);
            int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdatesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            // Accepting the update opens the upgrade page and then goes through the normal exit
            // path, prompts included.
            if (answer == JOptionPane.YES_OPTION) {
              BrowserLauncher.openURL(MileNixSite.getTrueInstance().getUpgradeUrl());
              doExit();
            }
          }
          else {
            // At startup a current version and a failed check are both silent; a check started
            // from the menu reports either result.
            if (!onStartup) {
              String msg = Msg.get("ui.versionIsCurrentInfo");
              JOptionPane.showMessageDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdates"), JOptionPane.INFORMATION_MESSAGE);
            }
          }
        }
        catch (Exception ex) {
          if (!onStartup) {
            JOptionPane.showMessageDialog(MileNixFrame.this, ex.toString(), Msg.get("ui.checkForUpdatesTitle"), JOptionPane.ERROR_MESSAGE);
          }
        }
        finally {
          statusBar.popText(Msg.get("ui.updateCheckInfo"));
        }
      }
    };
    updateCheckerThread.setDaemon(true);
    updateCheckerThread.start();
  }

  /**
   * Prepares the window for showing.
   *
   * @param win the window to show
   */
  void prepareWindow(Window win) {
    // A window already on screen is only brought to the front and keeps its size and place.
    if (win.isShowing()) {
      win.toFront();
      return;
    }

    // Packing first gives a preferred size, which is then capped by the screen size in each
    // dimension.
    win.pack();
    // determine best size and location
    Dimension windowPreferedSize = win.getPreferredSize();

    // choose screen or window - which is smaller
    Dimension assignedSize = min(windowPreferedSize, Toolkit.getDefaultToolkit().getScreenSize());

    // get main window size
    Rectangle appBounds = getBounds();
    win.setSize(assignedSize);

    // center on the main window
    int xpos = (appBounds.width - assignedSize.width) / 2 + appBounds.x;
    // Centered on the main window: with the frame at (100, 50) sized 1000x700 and a 600x400
    // window, the window goes to (300, 200).
    int ypos = (appBounds.height - assignedSize.height) / 2 + appBounds.y;

    win.setLocation(xpos, ypos);
  }

  /**
   * Sizes and shows the supplied window relative to the main mileNix window.
   *
   * @param win window to be prepared for showing
   */
  public void show(Window win) {
    prepareWindow(win);
    win.setVisible(true);
  }

  /**
   * Centers the component relative to the component indicated.
   *
   * @param comp component to be positioned
   * @param ref component to center on
   */
  public static void centerRelativeTo(Component comp, Component ref) {
    // The reference must be showing on screen for its screen location to be read.
    Point refLoc = ref.getLocationOnScreen();
    Dimension refSize = ref.getSize();
    Dimension compSize = comp.getSize();

    int xpos = (refSize.width - compSize.width) / 2 + refLoc.x;
    int ypos = (refSize.height - compSize.height) / 2 + refLoc.y;

    comp.setLocation(xpos, ypos);
  }

  private Dimension min(Dimension d1, Dimension d2) {
    int minWidth = d1.width < d2.width ? d1.width : d2.width;
    int minHeight = d1.height < d2.height ? d1.height : d2.height;
    return new Dimension(minWidth, minHeight);
  }
  
  /**
   * Returns the AlbumBean object associated with this frame.
   * 
   * <P>This is a convenience method that allows you to easily access all basic mileNix properties.
   * @return the AlbumBean object
   */
  public AlbumBean getEngine() {
  	return engine;
  }

  /**
   * Returns the current album project, or <code>null</code> before the first one is set up.
   */
  public AlbumProject getCurrentProject() {
    return albumExplorer.albumManager.getCurrentProject();
  }

  /**
   * Indicates if a project file is being loaded.
   */
  public boolean isLoadingProject() {
    return loadingProject;
  }

  /**
   * Returns the index page of the current album (which may not exist yet).
   */
  public File getIndexFile() {
    // The index page is built from the interpreted output folder, the index page name and the page
    // extension.
    return new File(engine.getInterpretedOutputDirectory(), engine.getIndexPageName() + engine.getPageExtension());
  }

  /**
   * Returns the file holding the user's default settings for the current skin.
   */
  public File getSkinDefaultsFile() {
    // Stored as <skin name>.jap in the skin-defaults folder of the configuration directory.
    return new File(MiniConfig.getMiniConfig().configDir, "skin-defaults/" + engine.getSkin() + PROJECT_EXTENSION);
  }

  /**
   * Serves the album folder of the given index page from the preview server on this machine and
   * returns the address of the page there.
   */
  public URL prepareServerBasedPreview(File indexFile) throws Exception {
    // The share list is replaced each time, so only the folder of the latest index page is served,
    // under /preview.
    List<Share> shares = new ArrayList<Share>();
    shares.add(new Share(indexFile.getParentFile().getAbsolutePath(), "/preview", true));
    previewServer.setShares(shares);
    // The server starts on first use and keeps running afterwards.
    if (!previewServer.isRunning())
      previewServer.start();
    // The address uses the local loopback host and the server's port, for example
    // /preview/index.html on that port.
    return new URL("http", "127.0.0.1", previewServer.getPort(), "/preview/" + indexFile.getName());
  }

  /**
   * Opens the address (a local album or a published one) in the web browser.
   *
   * @param project the album project the address belongs to, or <code>null</code>
   * @param whenOpened run after the browser has been asked to open the address, or <code>null</code>
   */
  public void openInBrowser(AlbumProject project, URL url, Runnable whenOpened) {
    // The project argument is not used here; whenOpened runs even if opening failed, since that
    // failure is reported inside openInBrowser(String).
    openInBrowser(url.toExternalForm());
    if (whenOpened != null)
      whenOpened.run();
  }

  public void openInBrowser(URL url, Runnable whenOpened) {
    openInBrowser(null, url, whenOpened);
  }

  public void openInBrowser(String url) {
    try {
      BrowserLauncher.openURL(url);
    }
    catch (IOException ex) {
      messageBox(ex.getMessage(), ERROR);
    }
  }

  /**
   * Takes down the notification being shown, if any.
   */
  public void dismissNotifications() {
    // Rolls down and hides the active notification; with none showing nothing happens.
    JNotification n = notificationManager.getActiveNotification();
    if (n != null) {
      n.rollDown();
      n.setVisible(false);
    }
  }
  
  /**
   * Returns the current skin UI.
   * @return the skin UI or <code>null</code> if no UI is currently active
   */
  public ControlPanel getSkinUI() {
  	return settingsWindow != null? settingsWindow.skinUI : null;
  }
  
  /**
   * Indicates if mileNix should exit when closing the window.
   * @return <code>true</code> if mileNix should exit when closing the main window
   */
  public boolean isExitOnClose() {
  	return exitOnClose;
  }
  
  /**
   * Indicates if mileNix should exit when closing the main window. <code>true</code> by
   * default.
   * @param exitOnClose <code>true</code> if mileNix should exit when closing the main window
   */
  public void setExitOnClose(boolean exitOnClose) {
  	this.exitOnClose = exitOnClose;
  }
  
  /**
   * true by default; setExitOnClose(false) makes closing the window do nothing in doExit.
   */
  boolean exitOnClose = true;
  /**
   * Switched off temporarily by reloadSkin, newProject and doLoadProject so skin selection does
   * not apply layout hints.
   */
  private boolean loadHints = true;
  /**
   * true while doLoadProject runs; loadHints reads it to leave the engine and UI alone.
   */
  private boolean loadingProject = false;
  /**
   * Built during field initialization, after preferencesWindow, so the wrapped check box already
   * exists.
   */
  public DummyCheckBox useLayoutHints = new DummyCheckBox(preferencesWindow.useLayoutHints);
  /**
   * Values the last applied hints replaced, restored by the next loadHints when the preference
   * asks for it.
   */
  private Properties previousSettings = null;
  /**
   * The hints applied last, used to spot keys the user has changed since.
   */
  private Properties appliedHints = null;

  /**
   * Folders are accepted so the chooser can navigate into them.
   */
  private FileFilter albumProjectFileFilter = new FileFilter() {
    @Override
    public boolean accept(File file) {
      return file.isDirectory() || file.getName().endsWith(".jap");
    }

    @Override
    public String getDescription() {
      return "mileNix Project files (*.jap)";
    }
  };

  /**
   * Compared with the skin folder's newest file time before each build; a newer file triggers a
   * skin reload.
   */
  long skinLastModified = 0L;
  /**
   * The last address entered for importing published settings, offered again next time.
   */
  private String importPublishedSettingsAddress = "http://";
  
  public void addFiles(List<File> files) {
    albumExplorer.explorer.handleFileAdd(files);
  }
  
  /**
   * Returns true if properties don't contain info on an album.
   * @param props
   * @return <code>true</code> if there is no skin setting
   */
  private static boolean isJustPreferences(Properties props) {
    // Files without a skin key, such as a preferences-only defaults file, count as just
    // preferences.
    return !props.containsKey("skin");
  }

  /**
   * This is a little Proxy class to encapsulate access to the
   * package protected JCheckBox. Having it this way does not
   * expose the class in any way.
   */
  public class DummyCheckBox {
    JCheckBox cb;
    public DummyCheckBox(JCheckBox cb) {
      this.cb = cb;
    }

    public boolean isSelected() {
      return cb.isSelected();
    }
    public void setSelected(boolean selected) {
      cb.setSelected(selected);
    }
  }

  /**
   * Notifies listeners after the UI has been read from the engine and before the UI is written to
   * the engine, so panels with their own models can sync.
   */
  public class Binder {
    /**
     * A CopyOnWriteArrayList lets listeners register while a notification is being delivered.
     */
    private final List<BinderListener> listeners = new CopyOnWriteArrayList<BinderListener>();

    public void addBinderListener(BinderListener listener) {
      listeners.add(listener);
    }

    void fireModelRead() {
      for (BinderListener l : listeners)
        l.modelRead();
    }

    void fireWriteModel() {
      for (BinderListener l : listeners)
        l.writeModel();
    }
  }

  /**
   * Whether the current album needs making; refresh after an album has been made elsewhere.
   */
  public class ChangeStatus {
    /**
     * Re-evaluates which save and album actions are enabled.
     */
    public void refresh() {
      fixUIdisabling();
    }
  }

  /**
   * This is a little Proxy class to encapsulate access to the
   * package protected JCheckBox. Having it this way does not
   * expose the class in any way.
   */
  public class CheckBoxProxy {
    private JCheckBox cb;

    public CheckBoxProxy(JCheckBox cb) {
      this.cb = cb;
    }

    public boolean isSelected() {
      return cb.isSelected();
    }

    public void setSelected(boolean selected) {
      cb.setSelected(selected);
    }
  }

  // MileNixFrame components
  class MileNixFrameMenus {
    /**
     * The menu items below wrap actions of the frame and the explorer, so this object must be
     * created after actions and albumExplorer, as the frame's field order does.
     */
    final JMenuBar mainMenuBar = new JMenuBar();

    final JMenu fileMenu = new JMenu();
    final JMenuItem fileMenuNewItem = new JMenuItem();
    final JMenuItem fileMenuOpenItem = new JMenuItem();
    /**
     * Backed by the recent project list; choosing an entry loads it through loadProject.
     */
    final JFileListMenu fileMenuRecentFilesMenu = new JFileListMenu(RecentProjectFiles.getInstance());
    final JMenu importMenu = new JMenu();
    final JMenuItem importMenuImportPublishedAlbumItem = new JMenuItem(actions.importPublishedAlbum);
    final JMenuItem importMenuImportSettingsItem = new JMenuItem();
    final JMenuItem importMenuImportPublishedSettingsItem = new JMenuItem();
    final JMenuItem importMenuImportDefaultSettingsItem = new JMenuItem();
    final JMenuItem fileMenuCloseItem = new JMenuItem(actions.closeProjectAction);
    final JMenuItem fileMenuSaveItem = new JMenuItem();
    final JMenuItem fileMenuSaveAsItem = new JMenuItem();
    final JMenuItem fileMenuSaveAsDefaultItem = new JMenuItem();
    final JMenuItem fileMenuExitItem = new JMenuItem();

    final JMenu editMenu = new JMenu();
    final JMenu viewMenu = new JMenu();
    final JMenuItem viewMenuAddressBarItem = new JCheckBoxMenuItem(albumExplorer.addressBarAction);
    final JMenuItem viewMenuFilterBarItem = new JCheckBoxMenuItem(albumExplorer.filterBarAction);
    final JMenuItem viewMenuLargeThumbnailsItem = new JCheckBoxMenuItem(albumExplorer.largeThumbnailsAction);
    final JMenuItem viewMenuHideExcludedItem = new JCheckBoxMenuItem(albumExplorer.hideExcludedAction);
    final JMenu viewMenuLabelTypeSubMenu = new JMenu();
    final JMenu viewMenuOrderBySubMenu = new JMenu();
    final JMenu viewMenuOrderFoldersBySubMenu = new JMenu();
    final JMenuItem viewMenuRefreshItem = new JMenuItem(actions.refreshAction);

    final JMenu albumMenu = new JMenu();
    final JMenuItem albumMenuMakeAlbumItem = new JMenuItem(actions.makeAction);
    final JMenuItem albumMenuMakeAllItem = new JMenuItem(actions.makeAllAction);
    final JMenuItem albumMenuMakeChangesItem = new JMenuItem(actions.makeChangesAction);
    final JMenuItem albumMenuViewAlbumItem = new JMenuItem(actions.viewAlbumAction);
    final JMenuItem albumMenuEmbedAlbumItem = new JMenuItem(actions.embedAlbumAction);
    final JMenuItem albumMenuSettingsItem = new JMenuItem(actions.settingsAction);
    final JMenu toolsMenu = new JMenu();
    final JMenuItem toolsMenuRunSlideshowItem = new JMenuItem(actions.slideShowAction);
    final JMenuItem toolsMenuShareMenuItem = new JMenuItem(actions.showShareWindowAction);
    final JMenuItem toolsMenuPublishMenuItem = new JMenuItem(actions.showPublishWindowAction);
    final JMenuItem toolsMenuPhotobookhMenuItem = new JMenuItem(albumExplorer.photobookAction);
    final JMenu openDirectoriesMenu = new JMenu();
    final JMenuItem openSkinDirectoryMenuItem = new JMenuItem();
    final JMenuItem openProgramDirectoryMenuItem = new JMenuItem();
    final JMenuItem openConfigDirectoryMenuItem = new JMenuItem();
    final JMenuItem openImageDirectoryMenuItem = new JMenuItem();
    final JMenuItem openOutputDirectoryMenuItem = new JMenuItem();
    final JMenu toolsMenuExternalToolsSubMenu = new JExternalToolsMenu(MileNixFrame.this);
    final JMenuItem toolsMenuPreferencesMenuItem = new JMenuItem(actions.showPreferencesWindowAction);
    final JMenu helpMenu = new JMenu();
    final JMenuItem helpMenuCheckForUpdates = new JMenuItem();
    final JMenuItem helpMenuTopicsItem = new JMenuItem();
    final JMenuItem helpMenuWebItem = new JMenuItem();
    final JMenuItem helpMenuLicenseInformation = new JMenuItem();
    final JMenuItem helpMenuActivateLicenseMenuItem = new JMenuItem();
    final JMenuItem helpMenuSupportingItem = new JMenuItem();
    final JMenuItem helpMenuAboutItem = new JMenuItem();

    /**
     * When signed in, adds a cid parameter built by AccountManager from the user name and
     * password; otherwise adds nothing.
     */
    private String attemptSignIn() {
      SignInManager mgr = SignInManager.getInstance();
      if (mgr.isSignedIn())
        return "&cid="+AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
      return "";
    }
    
    MileNixFrameMenus() {
      fileMenuExitItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          MileNixFrame.this.doExit();
        }
      });
      // The preview item has its icon removed.
      albumMenuViewAlbumItem.setIcon(null);
      helpMenuTopicsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
      helpMenuTopicsItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            // Local help is preferred when it is installed; otherwise the online help page opens.
            File localHelp = new File(cfg.progDir, "help/index.html");
            if (localHelp.exists())
              BrowserLauncher.openLocal(localHelp);
            else
              BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl()+"?referrer=milenixHelpMenu");
          }
          catch (IOException ex) {
            MileNixFrame.this.messageBox(ex.getMessage(), ERROR);
          }
        }
      });

      helpMenuWebItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            BrowserLauncher.openURL("http://www.photo-software.example");
          }
          catch (IOException ex) {
            MileNixFrame.this.messageBox(ex.getMessage(), ERROR);
          }
        }
      });

      helpMenuLicenseInformation.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            BrowserLauncher.openURL(MileNixSite.getInstance().getMileNixLicenseUrl() + "/?referrer=milenixHelpMenu" + attemptSignIn());
          }
          catch (IOException ex) {
            Debug.showErrorDialog(MileNixFrame.this, ex);
          }
        }
      });

      helpMenuSupportingItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            BrowserLauncher.openURL(MileNixSite.getInstance().getSupportingUrl()+"/?referrer=milenixHelpMenu" + attemptSignIn());
          }
          catch (IOException ex) {
            Debug.showErrorDialog(MileNixFrame.this, ex);
          }
        }
      });

      helpMenuAboutItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showAboutBox();
        }
      });

      // The new-project dialog opens only after newProject has loaded the defaults, and is skipped
      // when the user cancels the save prompt.
      fileMenuNewItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
      fileMenuNewItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // make save prompt work properly
          if (!MileNixFrame.this.newProject(defaultProjectFile.exists()? defaultProjectFile : null))
            return;

          // The dialog opens only when the user did not cancel the save prompt in newProject.
          JNewProjectDialog newProjectDialog = new JNewProjectDialog(MileNixFrame.this);
          MileNixFrame.this.show(newProjectDialog);
        }
      });

      importMenuImportSettingsItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // A separate chooser is used so the current project file selection stays as it is.
          JFileChooser projectChooser = new JFileChooser();
          File myAlbums = new File(cfg.getMyAlbumsLocation());
          if (myAlbums.exists())
            projectChooser.setCurrentDirectory(myAlbums);
          projectChooser.setDialogTitle(Msg.get("ui.importSettingsTitle"));
          projectChooser.setFileFilter(albumProjectFileFilter);

          int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);

          if (returnVal == JFileChooser.APPROVE_OPTION) {
            importSettingsFromFile(projectChooser.getSelectedFile());
          }
        }
      });

      importMenuImportPublishedSettingsItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The input is prefilled with the last address used; cancelling returns null and nothing
          // happens.
          String answer = (String)JOptionPane.showInputDialog(MileNixFrame.this, Msg.get("ui.importPublishedSettingsInfo"), Msg.get("ui.importPublishedSettingsTitle"), JOptionPane.INFORMATION_MESSAGE, null, null, importPublishedSettingsAddress);
          if (answer != null) {
            importPublishedSettingsAddress = answer;
            new SwingWorker<Properties,Object>() {
              // Copies everything from the URL to the output stream
              void grabFile(URL url, OutputStream out) throws IOException {
                // Copies the stream in chunks of up to 65535 bytes until read returns -1, then
                // closes the buffer to flush it into out; the input is closed even on failure.
                BufferedInputStream in = new BufferedInputStream(url.openStream());
                try {
                  BufferedOutputStream bout = new BufferedOutputStream(out, 65535);
                  byte data[] = new byte[65535];
                  int x = 0;
                  while ((x = in.read(data, 0, 65535)) >= 0) {
                    bout.write(data, 0, x);
                  }
                  bout.close();
                }
                finally {
                  in.close();
                }
              }

              @Override
              protected Properties doInBackground() throws Exception {
                // Runs off the event thread. The spinner starts here and is stopped in done.
                progressSpinner.workStarted();
                statusBar.setText("");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                String address = answer.trim();
                if (address.indexOf(' ') != -1)
                  address = IO.urlEncode(address); // Escape address
                String lowerAddress = address.toLowerCase();
                if (!lowerAddress.startsWith("http://") && !lowerAddress.startsWith("https://"))
                  address = "http://"+address;
                // The whole archive is downloaded into memory before it is read.
                grabFile(new URL(address+"/lifeboat.zip"), baos);
                byte[] bytes = baos.toByteArray();
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ZipInputStream zis = new ZipInputStream(bais);

                ZipEntry entry;
                Properties props = new Properties();
                // The first .jap entry is loaded and returned; an archive without one gives a
                // not-found error.
                while ((entry = zis.getNextEntry()) != null) {
                  if (entry.getName().endsWith(".jap")) {
                    props.load(zis);
                    zis.close();
                    return props;
                  }
                }
                  throw new FileNotFoundException(Msg.get("ui.projectFileNotFoundError", address));
              }
              
              @Override
              protected void done() {
                // Runs on the event thread. get rethrows background failures wrapped in
                // ExecutionException, and a missing settings file gets its own message.
                progressSpinner.workDone();
                try {
                  importSettings(get(), answer);
                }
                catch (InterruptedException ex) {
                }
                catch (ExecutionException ex) {
                  Throwable cause = ex.getCause();
                  if (cause instanceof FileNotFoundException)
                    JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.albumSettingsNotFoundError"), Msg.get("ui.importPublishedSettingsTitle"), JOptionPane.ERROR_MESSAGE);
                  else
                    Debug.showErrorDialog(MileNixFrame.this, cause);
                }
              }
            }.execute();
          }
        }
      });

      // Import settings uses the open shortcut with Shift added.
      importMenuImportSettingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));

      importMenuImportDefaultSettingsItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          importSettingsFromFile(defaultProjectFile);
        }
      });

      fileMenuOpenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
      fileMenuOpenItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The save prompt comes before the chooser, so doLoadProject is called directly to avoid
          // asking twice.
          if (!askProjectSave(Msg.get("ui.openProjectMenu"))) {
            return; // cancel
          }

          int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);

          if (returnVal == JFileChooser.APPROVE_OPTION) {
            doLoadProject(projectChooser.getSelectedFile());
          }
        }
      });
      fileMenuSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
      // Save does nothing until a project file is selected; Save As always shows the chooser.
      fileMenuSaveItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (projectChooser.getSelectedFile() != null)
            saveProject(projectChooser.getSelectedFile());
        }
      });
      fileMenuSaveAsItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int returnVal = projectChooser.showSaveDialog(MileNixFrame.this);

          if (returnVal == JFileChooser.APPROVE_OPTION) {
            saveProject(projectChooser.getSelectedFile());
          }
        }
      });
      
      fileMenuSaveAsDefaultItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Saves the current settings as the defaults file, which also takes in Config and
          // preference values.
          saveProject(defaultProjectFile);
        }
      });

      openConfigDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.ALT_MASK, false));
      // Opening a folder that fails is ignored without a message.
      openConfigDirectoryMenuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            BrowserLauncher.openLocal(MiniConfig.getMiniConfig().configDir);
          }
          catch (IOException ex) {
          }
        }
      });

      openSkinDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.ALT_MASK, false));
      openSkinDirectoryMenuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
            BrowserLauncher.openLocal(skinDir);
          }
          catch (IOException ex) {
          }
        }
      });

      openProgramDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.ALT_MASK, false));
      openProgramDirectoryMenuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            BrowserLauncher.openLocal(cfg.progDir);
          }
          catch (IOException ex) {
          }
        }
      });

      openImageDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.ALT_MASK, false));
      openImageDirectoryMenuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            // The UI is copied into the engine first so the folder currently typed in the settings
            // is opened.
            ui2Engine();
            BrowserLauncher.openLocal(new File(engine.getDirectory()));
          }
          catch (IOException ex) {
          }
        }
      });
      openOutputDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.ALT_MASK, false));
      openOutputDirectoryMenuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            ui2Engine();
            BrowserLauncher.openLocal(engine.getInterpretedOutputDirectory());
          }
          catch (IOException ex) {
          }
        }
      });
      fileMenuRecentFilesMenu.addFileListMenuListener(new FileListMenuListener() {
        public void fileSelected(ActionEvent e) {
          JFileMenuItem item = (JFileMenuItem)e.getSource();
          // Recent projects go through loadProject, so the save prompt still applies.
          loadProject(item.getFullPath());
        }
      });
      helpMenuCheckForUpdates.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          checkForUpdates(false);
        }
      });
      
      final LicenseManager mgr = context.getLicenseManager();
      // A user id other than -1 offers detaching the license; otherwise activating it. The item is
      // updated whenever identification changes and once here at start.
      mgr.addPropertyChangeListener("identified", new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          helpMenuActivateLicenseMenuItem.setAction(mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction);
        }
      });
      
      helpMenuActivateLicenseMenuItem.setAction(mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction);
      
      buildMenu();
    }

    private void buildMenu() {
      // build file menu
      fileMenu.add(fileMenuNewItem);
      fileMenu.addSeparator();
      fileMenu.add(fileMenuOpenItem);
      // add recent project files submenu
      fileMenu.add(fileMenuRecentFilesMenu);
      fileMenu.add(importMenu);
      importMenu.add(importMenuImportSettingsItem);
      importMenu.add(importMenuImportPublishedSettingsItem);
      importMenu.add(importMenuImportDefaultSettingsItem);
      importMenu.addSeparator();
      importMenu.add(importMenuImportPublishedAlbumItem);
      fileMenu.add(fileMenuCloseItem);
      fileMenu.addSeparator();
      fileMenu.add(fileMenuSaveItem);
      fileMenu.add(fileMenuSaveAsItem);
      fileMenu.addSeparator();
      fileMenu.add(fileMenuSaveAsDefaultItem);

      if (!Platform.isMac()) {
        fileMenu.addSeparator();
        fileMenu.add(fileMenuExitItem);
      }

      // edit menu
      editMenu.add(albumExplorer.pasteAction);
      editMenu.addSeparator();
      editMenu.add(albumExplorer.selectAllAction);
      editMenu.add(albumExplorer.invertSelectionAction);
      
      // view menu
      viewMenuAddressBarItem.setModel(albumExplorer.addressBarMenuItem.getModel());
      viewMenu.add(viewMenuAddressBarItem);
      viewMenu.add(viewMenuFilterBarItem);
      viewMenuLargeThumbnailsItem.setModel(albumExplorer.largeThumbnailsMenuItem.getModel());
      viewMenu.add(viewMenuLargeThumbnailsItem);
      viewMenu.add(viewMenuLabelTypeSubMenu);
      viewMenuHideExcludedItem.setModel(albumExplorer.hideExcludedMenuItem.getModel());
      viewMenu.add(viewMenuHideExcludedItem);
      albumExplorer.populateLabelTypeSubMenu(viewMenuLabelTypeSubMenu);
      viewMenu.addSeparator();
      viewMenu.add(viewMenuOrderBySubMenu);
      albumExplorer.populateOrderingSubMenu(viewMenuOrderBySubMenu);
      viewMenu.add(viewMenuOrderFoldersBySubMenu);
      albumExplorer.populateFolderOrderingSubMenu(viewMenuOrderFoldersBySubMenu);
      viewMenu.addSeparator();
      viewMenu.add(viewMenuRefreshItem);

      // album menu
      albumMenu.add(albumMenuMakeAlbumItem);
      albumMenu.add(albumMenuMakeAllItem);
      albumMenu.add(albumMenuMakeChangesItem);
      albumMenu.add(albumMenuViewAlbumItem);
      albumMenu.add(albumMenuEmbedAlbumItem);
      albumMenu.addSeparator();
      albumMenu.add(albumExplorer.albumManager.infoAction);
      albumMenu.add(albumMenuSettingsItem);

      // tools menu
      toolsMenu.add(toolsMenuRunSlideshowItem);
      toolsMenu.add(toolsMenuShareMenuItem);
      toolsMenu.add(toolsMenuPublishMenuItem);
      // The photobook item appears only when the site provides an uploader code address.
      if (MileNixSite.getInstance().getUploaderCodeUrl() != null) {
        toolsMenu.add(toolsMenuPhotobookhMenuItem);
      }
      toolsMenu.addSeparator();
      toolsMenu.add(openDirectoriesMenu);
      openDirectoriesMenu.add(openImageDirectoryMenuItem);
      openDirectoriesMenu.add(openOutputDirectoryMenuItem);
      openDirectoriesMenu.add(openSkinDirectoryMenuItem);
      openDirectoriesMenu.add(openProgramDirectoryMenuItem);
      openDirectoriesMenu.add(openConfigDirectoryMenuItem);
      toolsMenu.add(toolsMenuExternalToolsSubMenu);
      toolsMenu.addSeparator();
      toolsMenu.add(actions.showConsoleWindowAction);
      if (!Platform.isMac()) {
        toolsMenu.addSeparator();
        toolsMenu.add(toolsMenuPreferencesMenuItem);
      }

      // help menu
      helpMenu.add(helpMenuTopicsItem);
      helpMenu.addSeparator();
      helpMenu.add(helpMenuCheckForUpdates);
      helpMenu.addSeparator();
      helpMenu.add(helpMenuWebItem);
      helpMenu.add(helpMenuSupportingItem);
      helpMenu.add(helpMenuLicenseInformation);
      helpMenu.add(helpMenuActivateLicenseMenuItem);
      if (!Platform.isMac()) {
        helpMenu.addSeparator();
        helpMenu.add(helpMenuAboutItem);
      }

      // Menus are added to the bar in this order, left to right.
      mainMenuBar.add(fileMenu);
      mainMenuBar.add(editMenu);
      mainMenuBar.add(viewMenu);
      mainMenuBar.add(albumMenu);
      mainMenuBar.add(toolsMenu);
      mainMenuBar.add(helpMenu);
    }

    /**
     * Sets all UI texts in components from the resource file taking into
     * account the language setting in the preference dialog.
     */
    void setTexts() {
      // Re-applies translated texts to every item not driven by an action, plus the names of
      // several actions.
      fileMenu.setText(Msg.get("ui.fileMenu"));
      fileMenuOpenItem.setText(Msg.get("ui.openProjectMenu"));
      fileMenuNewItem.setText(Msg.get("ui.newProjectMenu")+"...");
      importMenu.setText(Msg.get("ui.import"));
      importMenuImportSettingsItem.setText(Msg.get("ui.importSettingsMenu"));
      importMenuImportPublishedSettingsItem.setText(Msg.get("ui.importPublishedSettingsMenu"));
      importMenuImportDefaultSettingsItem.setText(Msg.get("ui.importDefaultSettingsMenu"));
      fileMenuSaveItem.setText(Msg.get("ui.saveProjectMenu"));
      fileMenuSaveAsItem.setText(Msg.get("ui.saveProjectAsMenu"));
      fileMenuSaveAsDefaultItem.setText(Msg.get("ui.saveAsDefaultMenu"));
      fileMenuRecentFilesMenu.setText(Msg.get("ui.recentProjectsMenu"));
      fileMenuExitItem.setText(Msg.get("ui.exitMenu"));

      helpMenu.setText(Msg.get("ui.helpMenu"));
      helpMenuTopicsItem.setText(Msg.get("ui.helpTopicsMenu"));
      helpMenuWebItem.setText(Msg.get("ui.milenixOnTheWebMenu"));
      helpMenuLicenseInformation.setText(Msg.get("ui.licenseInfo"));
      helpMenuSupportingItem.setText(Msg.get("ui.supportingMileNixMenu"));
      helpMenuAboutItem.setText(Msg.get("ui.aboutMenu"));
      helpMenuCheckForUpdates.setText(Msg.get("ui.checkForUpdatesMenu"));

      toolsMenu.setText(Msg.get("ui.toolsMenu"));
      toolsMenuShareMenuItem.setText(Msg.get("ui.sharePanel")+"...");
      toolsMenuPublishMenuItem.setText(Msg.get("ui.publishPanel")+"...");
      
      openDirectoriesMenu.setText(Msg.get("ui.openDirectoriesMenu"));
      openSkinDirectoryMenuItem.setText(Msg.get("ui.skinDirectoryMenu"));
      openProgramDirectoryMenuItem.setText(Msg.get("ui.programDirectoryMenu"));
      openConfigDirectoryMenuItem.setText(Msg.get("ui.configDirectoryMenu"));
      openImageDirectoryMenuItem.setText(Msg.get("ui.imageDirectoryLabel"));
      openOutputDirectoryMenuItem.setText(Msg.get("ui.outputDirectory"));

      toolsMenuExternalToolsSubMenu.setText(Msg.get("ui.externalToolsMenu"));
      actions.showConsoleWindowAction.putValue(Action.NAME, Msg.get("ui.consoleMenu"));
      toolsMenuPreferencesMenuItem.setText(Msg.get("ui.prefsPanel")+"...");

      albumMenu.setText(Msg.get("ui.albumMenu"));
      actions.signInAction.putValue(Action.NAME, Msg.get("ui.signIn"));
      // The sign-out name includes the user name current when texts are set.
      actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.getInstance().getUserName()));
      actions.helpAction.putValue(Action.NAME, Msg.get("ui.helpMenu"));
      actions.makeAction.putValue(Action.NAME, Msg.get("ui.makeAlbum"));
      actions.makeChangesAction.putValue(Action.NAME, Msg.get("ui.makeChanges"));
      actions.makeChangesAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.makeAlbumToolTip"));

      actions.makeAllAction.putValue(Action.NAME, Msg.get("ui.makeAll"));
      actions.makeAllAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.rebuildAllToolTip"));

      albumMenuViewAlbumItem.setText(Msg.get("ui.preview"));

      editMenu.setText(Msg.get("ui.edit"));
      viewMenu.setText(Msg.get("ui.view"));
      viewMenuLabelTypeSubMenu.setText(Msg.get("ui.labelType"));
      viewMenuOrderBySubMenu.setText(Msg.get("edit.orderBy"));
      viewMenuOrderFoldersBySubMenu.setText(Msg.get("edit.orderFoldersBy"));
    }

  } // end MileNixFrameMenus

  public class MileNixFrameButtons {
    /**
     * Toolbar height is 32 pixels on macOS and 28 elsewhere; the vertical struts below enforce it.
     */
    public final int HEIGHT = Platform.isMac()? 32 : 28;
    public static final int MARGIN = 4;
    
    private final JToolBar mainToolBar = new JToolBar();
    /**
     * The left toolbar reports the main toolbar's preferred height so both bars line up.
     */
    private JToolBar leftToolBar = new JToolBar() {
      public Dimension getPreferredSize() {
        Dimension ps = super.getPreferredSize();
        return new Dimension(ps.width, mainToolBar.getPreferredSize().height);
      }
    };
    private JButton addButton =  new JToolBarButton(actions.addAction);
    private JButton parentFolderButton = new JToolBarButton(albumExplorer.parentFolderAction, false);
    private JButton newFolderButton = new JToolBarButton(albumExplorer.newFolderAction, false);
    private JButton rotateLeftButton = new JToolBarButton(albumExplorer.rotateLeftAction, false);
    private JButton rotateRightButton = new JToolBarButton(albumExplorer.rotateRightAction, false);
    public JButton excludeButton = new JToolBarButton(albumExplorer.excludeSelectedAction, false);
    public JButton filterBarButton = new JToolBarButton(albumExplorer.toggleFilterBarAction, false);
    private JButton photobookButton = new JToolBarButton(albumExplorer.photobookAliasAction, true);
    private JButton editButton = new JToolBarButton(albumExplorer.propertiesAction);
    private JToggleButton editModeButton = new JSmartToggleButton(albumExplorer.editModeAction, false);
    private JToggleButton explorerButton = new JSmartToggleButton(albumExplorer.explorerAction, false);
    private JButton slideShowButton = new JToolBarButton(actions.slideShowAction, false);
    public JButton signInOutButton = new JToolBarButton(actions.signInAction);

    MileNixFrameButtons() {
      init();
      // Sized after init so the main toolbar's height is known.
      leftToolBar.setSize(leftToolBar.getWidth(), mainToolBar.getHeight());
    }

    public JComponent getLeftToolBar() {
      return leftToolBar;
    }

    public JComponent getMainToolBar() {
      return mainToolBar;
    }

    private void init() {
      leftToolBar.setFloatable(false);
      mainToolBar.setFloatable(false);
      Color c = new Color(165, 165, 165);
      leftToolBar.setBorder(BorderFactory.createMatteBorder(0,0,1,0,c));
      mainToolBar.setBorder(BorderFactory.createMatteBorder(0,0,1,0,c));

      // Group them into radio buttons
      ButtonGroup viewModeGroup = new ButtonGroup();
      viewModeGroup.add(editModeButton);
      viewModeGroup.add(explorerButton);
      slideShowButton.setBorderPainted(false);

      // Make the view mode buttons look like one segmented control
      explorerButton.putClientProperty("JButton.segmentPosition", "first");
      editModeButton.putClientProperty("JButton.segmentPosition", "middle");
      slideShowButton.putClientProperty("JButton.segmentPosition", "last");

      // select explorer view by default
      explorerButton.setSelected(true);
      // Each view action gets its toggle button under the key toggleButton.
      albumExplorer.explorerAction.putValue("toggleButton", explorerButton);
      albumExplorer.editModeAction.putValue("toggleButton", editModeButton);

      addButton.setIcon(Icons.getIcon("toolbar.addImages"));

      newFolderButton.setIcon(Icons.getIcon("toolbar.folder-new"));

      rotateLeftButton.setIcon(Icons.getIcon("toolbar.rotate-left"));
      rotateLeftButton.putClientProperty("JButton.segmentPosition", "first");
      rotateRightButton.setIcon(Icons.getIcon("toolbar.rotate-right"));
      rotateRightButton.putClientProperty("JButton.segmentPosition", "last");

      excludeButton.setIcon(Icons.getIcon("toolbar.exclude"));
      
      editButton.setIcon(Icons.getIcon("small.edit"));
      explorerButton.setIcon(Icons.getIcon("toolbar.explorermode"));
      editModeButton.setIcon(Icons.getIcon("toolbar.editmode"));
      slideShowButton.setIcon(Icons.getIcon("toolbar.slideshow"));

      mainToolBar.add(addButton);
      mainToolBar.add(newFolderButton);
      mainToolBar.add(parentFolderButton);
      mainToolBar.add(rotateLeftButton);
      mainToolBar.add(rotateRightButton);
      mainToolBar.add(excludeButton);
      mainToolBar.add(filterBarButton);
      // The photobook button appears only when the site provides an uploader code address, like
      // the menu item.
      if (MileNixSite.getInstance().getUploaderCodeUrl() != null) {
        mainToolBar.add(photobookButton);
      }
      // Glue pushes the view buttons to the right edge, and the strut fixes the bar's height.
      mainToolBar.add(Box.createHorizontalGlue());
      mainToolBar.add(Box.createVerticalStrut(HEIGHT));
      mainToolBar.add(explorerButton);
      mainToolBar.add(editModeButton);
      mainToolBar.add(slideShowButton);
      mainToolBar.add(Box.createHorizontalStrut(MARGIN));

      leftToolBar.add(Box.createHorizontalStrut(MARGIN));
      leftToolBar.add(signInOutButton);
      leftToolBar.add(Box.createVerticalStrut(HEIGHT));
    }

    void setTexts() {
      actions.addAction.putValue(Action.NAME, Msg.get("add"));
      actions.addAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.addImagesTooltip"));
      actions.refreshAction.putValue(Action.NAME, Msg.get("edit.update"));
      actions.slideShowAction.putValue(Action.NAME, Msg.get("edit.runSlideshow"));
      // The slideshow button shows only its icon, with the name moved into the tooltip.
      slideShowButton.setText("");
      slideShowButton.setToolTipText(Msg.get("edit.runSlideshowToolTip"));
    }

  }

  /**
   * MileNixFrame actions.
   */
  public class MileNixFrameActions {

    public MileNixFrameActions() {
      // Registers this object with Msg.maintainTranslated, together with the @Text and
      // @ToolTipText annotations on its fields.
      Msg.maintainTranslated(this);
    }

    /**
     * The tool (action) the user applied last.
     */
    Action lastTool;

    public void setLastTool(Action tool) {
      lastTool = tool;
    }
    
    public Action addAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        Tracer.getInstance().trace("add button clicked");
        // The chooser is created on first use, starting in the folder named by the
        // my.pictures.path system property when set.
        if (addFileChooser == null) {
          addFileChooser = ChooserFactory.createFilesChooser(MileNixFrame.this);
  				// Start in the user's pictures folder if known
  				String myPicturesPath = System.getProperty("my.pictures.path");
  				if (myPicturesPath != null) {
  					File myPicturesDir = new File(myPicturesPath);
            addFileChooser.setCurrentDirectory(myPicturesDir);
  				}
  				addFileChooser.setDialogTitle(Msg.get("ui.addImagesTooltip"));
          addFileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
          addFileChooser.setMultiSelectionEnabled(true);
          addFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
          addFileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // Only an approve with at least one selection adds files; cancelling adds nothing.
              if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
                File[] selectedFiles = addFileChooser.getSelectedFiles();
                if (selectedFiles != null && selectedFiles.length > 0) {
                	List<File> files = Arrays.asList(selectedFiles);
                	MileNixFrame.this.addFiles(files);
                }
      				}
            }
          });
        }
        // The thumbnail file view follows the preference each time the chooser opens.
        addFileChooser.setFileView(preferencesWindow.thumbnailsInFileChooser.isSelected()? new ThumbnailFileView() : null);
        // Show the file chooser from its own thread
        new Thread("File chooser thread") {
          public void run() {
            addFileChooser.showDialog(MileNixFrame.this, Msg.get("add"));
          }
        }.start();
      }
    };

    Action refreshAction = new AbstractAction() {
      {
        // F5 refreshes the explorer through its own refresh action.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
      }
      
      public void actionPerformed(ActionEvent e) {
        albumExplorer.refreshAction.actionPerformed(e);
        }
    };

    Action slideShowAction = new AbstractAction() {
      {
      	// Menu shortcut plus Shift plus F starts the explorer's slideshow.
      	putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
      }
      
      public void actionPerformed(ActionEvent e) {
        albumExplorer.slideShowAction.actionPerformed(e);
      }
    };

    Action signInAction = new AbstractAction() {
      {
        putValue(Action.SMALL_ICON, Icons.getIcon("small.signIn"));
      }
      public void actionPerformed(ActionEvent e) {
        SignInManager.getInstance().showDialog();
      }
    };
    
    Action signOutAction = new AbstractAction() {
      {
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
      }
      
      // The toolbar button switches back to sign-in before the sign-out runs.
      public void actionPerformed(ActionEvent e) {
        // Update toolbar button
        toolBars.signInOutButton.setAction(signInAction);
        SignInManager.getInstance().doSignOut();
      }
    };
    
    Action helpAction = new AbstractAction() {
      {
        putValue(Action.SMALL_ICON, Icons.getIcon("big.help-gray"));
      }
      public void actionPerformed(ActionEvent e) {
        try {
          // Same help lookup as the help menu item, with a different referrer parameter.
          File localHelp = new File(cfg.progDir, "help/index.html");
          if (localHelp.exists())
            BrowserLauncher.openLocal(localHelp);
          else
            BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl()+"?referrer=milenixHelpButton");
        }
        catch (IOException ex) {
          MileNixFrame.this.messageBox(ex.getMessage(), ERROR);
        }
      }
    };
    
    @Text(value="ui.importPublishedAlbum", postfix="...")
    public Action importPublishedAlbum = new AbstractAction() {
    	public void actionPerformed(ActionEvent e) {
        Tracer.getInstance().trace("import published album");
        // Opens the download wizard and connects to the account before showing it.
        JPublishWizard pw = new JDownloadWizard(context);
        prepareWindow(pw);
        // connect
        pw.accountsStep.connectAction.actionPerformed(null);
        pw.setVisible(true);
    	}
    };
    
    @Text("ui.closeProjectMenu")
    public Action closeProjectAction = new AbstractAction() {
      {
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
      }
      // Closing goes through closeProject, so the save prompt applies.
      public void actionPerformed(ActionEvent e) {
        MileNixFrame.this.closeProject();
      }
    };

    public Action makeAction = new AbstractAction() {
      {
        // Starts disabled; directorySelected enables it once both folders are set and no build is
        // running.
        setEnabled(false);
        putValue(Action.SMALL_ICON, Icons.getIcon("small.dor"));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
      }
      public void actionPerformed(ActionEvent e) {
        // F9 makes with the engine choosing, Alt+F9 processes new images only, and Shift+F9
        // rebuilds everything.
        MileNixFrame.this.makeAlbum(null);
      }
    };

    Action makeChangesAction = new AbstractAction() {
      {
        setEnabled(false);
      	putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.ALT_MASK));
      }
      public void actionPerformed(ActionEvent e) {
        MileNixFrame.this.makeAlbum(new Boolean(true));
      }
    };

    Action makeAllAction = new AbstractAction() {
      {
        setEnabled(false);
      	putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.SHIFT_MASK));
      }
      public void actionPerformed(ActionEvent e) {
        MileNixFrame.this.makeAlbum(new Boolean(false));
      }
    };

    @Text("ui.sneakPeek")
    Action sneakPeekAction = new AbstractAction() {
      {
        putValue(Action.SMALL_ICON, Icons.getIcon("big.sneakpeek"));
      }
      public void actionPerformed(ActionEvent e) {
        // Delegates to the preview action with the same event.
        viewAlbumAction.actionPerformed(e);
      }
    };

    @Text(value="ui.settings", postfix="...")
    public Action settingsAction = new AbstractAction() {
      {
        putValue(Action.SMALL_ICON, Icons.getIcon("small.settings"));
        // F4 shows the settings window, sized and centered on the main window.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
      }
      public void actionPerformed(ActionEvent e) {
        Tracer.getInstance().trace("show settings");
        MileNixFrame.this.show(settingsWindow);
      }
    };

    public Action skinSettingsAction = new MultilingualAction() {
      {
        putValue(Action.SMALL_ICON, Icons.getIcon("small.skinSettings"));
        setEnabled(false);
      }

      // Does nothing without a skin UI; otherwise shows the settings window if hidden and switches
      // to the skin settings panel.
      public void actionPerformed(ActionEvent e) {
        if (getSkinUI() != null) {
          if (!settingsWindow.isShowing()) {
            settingsWindow.pack();
            settingsWindow.setVisible(true);
          }
          Tracer.getInstance().trace("show skin settings");
          settingsWindow.buttonBarPane.show(settingsWindow.skinSettingsPanel);
        }
      }

      @Override
      public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        languageUpdated();
      }
      
      public void languageUpdated() {
        // With a skin UI the name includes the skin name; without one it reads as no skin
        // settings.
        putValue(Action.NAME, getSkinUI() != null? Msg.get("ui.skinSettings", engine.getSkin())+"..." : Msg.get("ui.noSkinSettings"));
      }
    };

    @Text("ui.preview")
    @ToolTipText("ui.viewAlbumToolTip")
    public Action viewAlbumAction = new AbstractAction() {
      {
        putValue(Action.SMALL_ICON, Icons.getIcon("big.preview"));
        setEnabled(false);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
      }

      public void actionPerformed(ActionEvent e) {
        try {
          // Opening remote URL?
          boolean altDown = e != null && (e.getModifiers() & InputEvent.ALT_MASK) != 0;
          if (altDown) {
            viewRemoteAlbumAction.actionPerformed(e);
            return;
          }
          // Opening local album
          Tracer.getInstance().trace("preview album");
          // The output folder is resolved against the image folder when relative, then the index
          // page name and extension are appended.
          File dir = new File(settingsWindow.getOutputDirectory());
          if (!dir.isAbsolute())
            dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
          File indexFile = new File(dir, settingsWindow.indexPageName.getText()+settingsWindow.pageExtension.getText());
          // A missing index page offers to make the changes first and then goes on to open the
          // page; declining stops the preview.
          if (!indexFile.exists()) {
            int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, Msg.get("ui.albumNotFoundInfo"), Msg.get("ui.preview"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if (answer == JOptionPane.YES_OPTION)
              makeChangesAction.actionPerformed(e);
            else
              return;
          }
  
          // With the info bar enabled an iframe wrapper page is opened; if building it fails the
          // plain index page opens instead.
          if (cfg.isShowInfoBarInPreview()) {
            try {
              BrowserLauncher.openLocal(createIframeFor(indexFile));
              return;
            }
            catch (Exception ex) {
              ex.printStackTrace(System.err);
            }
          }
          BrowserLauncher.openLocal(indexFile);
        }
        catch (IOException ex) {
          System.err.println(e);
          statusBar.setText(ex.getMessage());
        }
      }
      
      private File createIframeFor(File indexFile) throws IOException, ElementException {
        // Wrapper pages go into a preview folder under the system temp folder, named from the
        // project folder, for example Trip.html, Trip-top.html and Trip-bottom.html.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File previewDir = new File(tmpDir, Msg.get("preview.previewFolder")); // so user knows where they come from
        previewDir.mkdir();
        File projectDir = new File(settingsWindow.directory.getText());
        File iframeTemplate = new File(cfg.progDir, "system/preview.htt");
        File iframeTopTemplate = new File(cfg.progDir, "system/preview-top.htt");
        File iframeBottomTemplate = new File(cfg.progDir, "system/preview-bottom.htt");
        File iframeFile = new File(previewDir, projectDir.getName()+".html");
        File iframeTopFile = new File(previewDir, projectDir.getName()+"-top"+".html");
        File iframeBottomFile = new File(previewDir, projectDir.getName()+"-bottom"+".html");
        Map vars = new HashMap();
        String path = indexFile.toURL().toExternalForm();
        String content = IO.readTextFile(indexFile);
        // Whether the index page contains _jaUserName selects which bottom message is shown.
        boolean widgetsOk = content.contains("_jaUserName");
        vars.put("textEncoding", engine.isWriteUTF8()? "UTF-8" : engine.getTextEncoding());
        vars.put("indexPagePath", path);
        vars.put("title", Msg.get("preview.title", projectDir.getName()));
        vars.put("projectName", projectDir.getName());
        vars.put("closeInfoBar", Msg.get("preview.closeInfoBar"));
        vars.put("topMessage", Msg.get("preview.topMessage"));
        vars.put("noIframeSupport", Msg.get("preview.noIframeSupport", path));
        String widgetsUrl = MileNixSite.getInstance().getWidgetsUrl();
        vars.put("bottomMessage", widgetsOk ? Msg.get("preview.bottomMessage", widgetsUrl) : Msg.get("preview.bottomMessageNoWidgets", widgetsUrl));
        
        // A separate engine renders the templates, so the project's engine is left untouched.
        AlbumBean tmpEngine = new AlbumBean();
        try {
          tmpEngine.init();
        }
        catch (Exception ex) {
          throw new RuntimeException(ex);
        }
        tmpEngine.processTemplateFile(iframeTemplate, iframeFile, vars);
        tmpEngine.processTemplateFile(iframeTopTemplate, iframeTopFile, vars);
        tmpEngine.processTemplateFile(iframeBottomTemplate, iframeBottomFile, vars);
        // The close and information images are copied next to the pages that use them.
        IO.copyFile(new File(cfg.progDir, "res/close.png"), previewDir);
        IO.copyFile(new File(cfg.progDir, "res/information.gif"), previewDir);
        return iframeFile;
      }
    };

    /**
     * Opens the published album (property albumURL of the root folder) in the browser.
     */
    @Text("ui.publishedView")
    public Action viewRemoteAlbumAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        AlbumObjectProperties props = albumExplorer.getRootFolder().getProperties();
        // Nothing happens when the root folder has no albumURL property.
        if (props.containsKey("albumURL"))
          openInBrowser((String)props.get("albumURL"));
      }
    };

    Action showShareWindowAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        show(shareWindow);
      }
    };

    @Text(value="ui.publishPanel", postfix="...")
    Action showPublishWindowAction = new AbstractAction() {
      {
      	putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			}
      
      public void actionPerformed(ActionEvent e) {
        // A showing wizard is brought to the front unless Shift is held, which opens a fresh one.
        if (publishWizard != null && publishWizard.isShowing() && (e.getModifiers() & InputEvent.SHIFT_MASK) == 0) {
          publishWizard.toFront();
          return;
        }
        publishWizard = new JPublishWizard(context);
        show(publishWizard);
      }
    };

    /**
     * Publishes directly if an account has been defined, otherwise
     * asks the user where to publish. 
     */
    @Text("ui.upload")
    @ToolTipText
    public Action publishAction = new AbstractAction() {
      {
        putValue(Action.SMALL_ICON, Icons.getIcon("small.upload"));
      }
      
      public void actionPerformed(ActionEvent e) {
        AccountManager manager = AccountManager.getInstance();
        AccountProfile currentAccount = manager.findCurrentAccount(engine);

        boolean externalAccount = currentAccount != null && !currentAccount.isMyjalbum();
        boolean altDown = (e.getModifiers() & InputEvent.ALT_MASK) != 0;
        boolean shiftDown = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
        
        // If accounts are defined and shift is down, display publish wizard right away
        if (manager.hasAccounts() && shiftDown) {
          showPublishWindowAction.actionPerformed(e);
          return;
        }

        // If accounts are defined...
        if (manager.hasAccounts()) {
          ui2Engine();
          File dir = engine.getInterpretedOutputDirectory();
          // The output folder must exist as a directory before publishing; otherwise an
          // information message is shown and nothing is uploaded.
          if (!dir.isDirectory()) {
            JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("publish.invalidOutputDirectoryError"), Msg.get("publish.publishAlbumTitle"), JOptionPane.INFORMATION_MESSAGE);
            return;
          }
          
          // Open the "quick publish" wizard
          Tracer.getInstance().trace("open quick publish window");
          JPublishWizard pw = new JPublishWizard(context);
          // The wizard is sized and connected before deciding whether to upload directly or show
          // it.
          prepareWindow(pw);
          // Connect automatically
          pw.accountsStep.connectAction.actionPerformed(null);

          // The upload starts directly when Alt and an external account are both present or both
          // absent. For example, a mileNix account without Alt uploads at once, and an external
          // account without Alt shows the wizard.
          if (!(altDown ^ externalAccount)) {
            // Upload directly
            pw.publishStep.smartUploadAction.actionPerformed(null);
          }
          else {
            // Otherwise show the wizard
            show(pw);
          }
        }
        // If we don't have any accounts, show this
        else {
          JButton toMilenix = new JButton(Msg.get("upload.toMilenixNet"), Icons.getIcon("big.frog"));
          toMilenix.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e2) {
              // Each button closes its own option dialog, found by walking up its parents, before
              // going on.
              getDialogAncestor((JButton)e2.getSource()).setVisible(false);
              getDialogAncestor((JButton)e2.getSource()).dispose();

              // Closing this question stops; No first opens the sign-up page; either answer then
              // shows sign-in, which re-runs this action with the original event once sign-in is
              // confirmed.
              int secondAnswer = JOptionPane.showConfirmDialog(MileNixFrame.this, Msg.get("upload.haveAccountQuestion"), Msg.get("ui.upload"), JOptionPane.YES_NO_OPTION);
              if (secondAnswer == JOptionPane.CLOSED_OPTION)
                return;
              if (secondAnswer == JOptionPane.NO_OPTION) {
                try {
                  BrowserLauncher.openURL(MileNixSite.getInstance().getSignupUrl());
                }
                catch (IOException ex) { }
              }
              
              SignInManager sm = SignInManager.getInstance();
              sm.setOnConfirmedSignIn(new Runnable() {
                public void run() {
                  actions.publishAction.actionPerformed(e);
                }
              });
              SignInManager.getInstance().showDialog();
            }
          });
          JButton toOwnSite = new JButton(Msg.get("upload.toOwnWebSite"), Icons.getIcon("big.earth"));
          toOwnSite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e2) {
              getDialogAncestor((JButton)e2.getSource()).setVisible(false);
              getDialogAncestor((JButton)e2.getSource()).dispose();
              // Opens the publish wizard and adds a new empty account profile to it.
              actions.showPublishWindowAction.actionPerformed(e);
              publishWizard.accountsStep.addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
            }
          });
          // The two buttons replace the usual option buttons.
          JOptionPane.showOptionDialog(MileNixFrame.this, Msg.get("upload.destinationQuestion"), Msg.get("ui.upload"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] {toMilenix, toOwnSite}, toMilenix);
        }
      }
    };
    
    @Text("ui.embedAlbum")
    @ToolTipText
    public Action embedAlbumAction = new AbstractAction() {
      {
        putValue(Action.SMALL_ICON, Icons.getIcon("small.embed"));
      }
      
      public void actionPerformed(ActionEvent e) {
        JEmbedDialog ed = new JEmbedDialog(MileNixFrame.this);
        ed.setVisible(true);
      }
    };    

    Action showPreferencesWindowAction = new AbstractAction() {
      {
      	// Menu shortcut plus comma opens the preferences window.
      	putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			}
      
      public void actionPerformed(ActionEvent e) {
        Tracer.getInstance().trace("show preferences");
        MileNixFrame.this.show(preferencesWindow);
      }
    };

    Action showConsoleWindowAction = new AbstractAction() {
      {
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
      }
      public void actionPerformed(ActionEvent e) {
        // F7 shows the console that captures System.out and System.err.
        console.setVisible(true);
      }
    };
    
    @Text(value="ui.activateLicense", postfix="...")
    Action activateLicenseAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Relies on the license manager being a LicenseManagerImpl.
				LicenseManagerImpl mgr = (LicenseManagerImpl)context.getLicenseManager();
				mgr.activateLicense();
			}
    };
    
    @Text(value="ui.detachLicense", postfix="...")
    Action detachLicenseAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				LicenseManagerImpl mgr = (LicenseManagerImpl)context.getLicenseManager();
        // Detaching happens only after the user confirms.
        int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, Msg.get("ui.detachLicenseConfirmation", mgr.getUserName()), Msg.get("ui.detachLicense"), JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION)
         mgr.detachLicense();
			}
    };
  }

  static private Window getDialogAncestor(Component c) {
    // Walks up the parent chain and returns the first Dialog, or null when the component is not
    // inside one.
    for (Container p=c.getParent(); p!=null; p=p.getParent()) {
        if (p instanceof Dialog)
            return (Dialog)p;
    }
    return null;
  }
}
