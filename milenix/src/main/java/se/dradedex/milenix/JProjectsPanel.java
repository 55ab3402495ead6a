/*
 * Shows a gallery of projects as tiles, each with a preview thumbnail and a name plus date label,
 * laid out in a flowing grid with one selectable tile. Thumbnails load lazily when a tile is first
 * painted: a cached preview image is read at once, and if it is missing or older than the
 * project's last build, a render job goes to a pool of worker threads. Each worker owns a JavaFX
 * WebView in its own stage, loads the project's index page, snapshots it, and saves the image as
 * the new cache. Selection changes fire a "selectedFile" property change, and double clicks fire
 * "fileChosen" action events. A single shared dialog wraps the panel; hiding it shuts the pool
 * down, and reopening builds a new one.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.component.RememberedName;
import net.milenix.projectgroups.JProjectGroupsComboBox;
import net.milenix.projectgroups.ProjectGroup;
import net.milenix.projectgroups.ProjectGroups;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RetinaIcon;
import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.SmartFlowLayout;
import se.dradedex.util.BlockingLifoQueue;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.WindowUtilities;

/**
 * This component can show a pretty list of existing mileNix projects.
 */
public class JProjectsPanel extends JPanel {

	/**
	 * Used as both the horizontal and vertical gap of the flow layout, and as the size of the
	 * rectangle scrolled to when returning to the top.
	 */
	public static final int ITEM_GAP = 10;
	/**
	 * Pages render at 3.2 times the thumbnail size, so the browser is (int)(320 * 3.2) = 1024 by
	 * (int)(240 * 3.2) = 768 pixels before being scaled down.
	 */
	public static final double BROWSER_SCALE = 3.2;
	public static final int BROWSER_WIDTH = (int)(320 * BROWSER_SCALE);
	public static final int BROWSER_HEIGHT = (int)(240 * BROWSER_SCALE);
	public static final int THUMB_WIDTH = 320;
	public static final int THUMB_HEIGHT = 240;
	/**
	 * Cached preview image, kept inside the ".milenix" directory of the project's root folder.
	 */
	public static final String PREVIEW_FILE_NAME = "preview.jpg";

	/**
	 * Six threads at most, created as WebPreviewThread so each task can reach its thread's
	 * browser. Core threads may time out after 5 idle seconds, and a thread that ends closes its
	 * stage, so an idle pool holds no windows.
	 */
	private static ThreadPoolExecutor createPreviewExecutorPool() {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(6, 6, 5, TimeUnit.SECONDS, new BlockingLifoQueue(),
				r -> new WebPreviewThread(r));
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}
	static final Dimension BROWSER_SIZE = new Dimension(BROWSER_WIDTH, BROWSER_HEIGHT);
	/** size of project thumbnails */
	static Dimension THUMB_SIZE = new Dimension(THUMB_WIDTH, THUMB_HEIGHT);

	/**
	 * A pool thread that owns one hidden preview window. The init step runs once, before the first
	 * task, and the callbacks are replaced by each task and invoked on the JavaFX application
	 * thread.
	 */
	private static class WebPreviewThread extends Thread {
		// The browser component
		WebView browser;
		Runnable onPageLoaded;
		Runnable onPageFailed;
	Stage stage;
		/**
		 * Builds the stage on the JavaFX thread and blocks this pool thread until the blank page
		 * loads or fails, so browser and stage exist before any task uses them.
		 */
		Runnable init = () -> {
			CountDownLatch latch = new CountDownLatch(1);
			Platform.runLater(() -> {
				stage = new Stage();
				stage.setTitle("Preview");
				browser = new WebView();
				Scene scene = new Scene(browser, BROWSER_WIDTH, BROWSER_HEIGHT);
				stage.setScene(scene);
				stage.show();
				stage.toBack();
				// Both init and every render task use the one listener; they are told apart by the
				// page location, and the callbacks decide what a real page's result does.
				browser.getEngine().getLoadWorker().stateProperty()
						.addListener((ChangeListener) (observable, oldValue, newValue) -> {
							// The blank page signals that the browser is ready; real pages trigger onPageLoaded
							if (newValue == Worker.State.FAILED) {
								// A failed load releases init and any render waiting for the page.
								latch.countDown();
								if (onPageFailed != null) {
									onPageFailed.run();
								}
							} else if (browser.getEngine().getLocation().equals("about:blank")) {
								if (newValue == Worker.State.SUCCEEDED) {
									latch.countDown();
								}
							} else if (newValue == Worker.State.SUCCEEDED && onPageLoaded != null) {
								onPageLoaded.run();
							}
						});
				// The outcome of this load is what releases the latch above.
				browser.getEngine().load("about:blank");
			});
			try {
				// An interruption here is only logged, and the thread goes on to run its tasks.
				latch.await();
			} catch (InterruptedException ex) {
				Logger.getLogger(JProjectsPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		};

	public Runnable getOnPageLoaded() {
		return onPageLoaded;
	}

	public void setOnPageLoaded(Runnable onPageLoaded) {
		this.onPageLoaded = onPageLoaded;
	}

	/**
	 * The target is the pool's own worker loop, which super.run() executes until the pool lets the
	 * thread end.
	 */
	public WebPreviewThread(Runnable target) {
		super(target, "Web Preview Renderer");
	}

	@Override
	public void run() {
		// Cleared after use, so the stage is built only once per thread.
		if (init != null) {
			init.run();
			init = null;
		}
		// The finally block closes the window however the worker loop ends, including idle timeout
		// and shutdown.
		try {
			super.run();
		} finally {
			cleanup();
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		cleanup();
	}

	/**
	 * Posted to the JavaFX thread because the stage and WebView may only be touched there; loading
	 * null stops the current page.
	 */
	private void cleanup() {
		Platform.runLater(() -> {
			stage.close();
			browser.getEngine().load(null);
		});
	}
	}

	/*
	 * The currently shown project group.
	 */
	ProjectGroup projectGroup = ProjectGroup.RECENT_PROJECTS_GROUP;
	/**
	 * A pool of threads for rendering project previews
	 */
	ThreadPoolExecutor previewPool = createPreviewExecutorPool();
	/**
	 * The one tile drawn with the selected border, or null. After a group change it is matched to
	 * the new tiles by project file.
	 */
	private JProjectObject selectedObject;
	/**
	 * Iteration works over a snapshot, so listeners may add or remove themselves while an event is
	 * being fired.
	 */
	private final CopyOnWriteArrayList<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
	private KeyNavigator<JProjectObject> keyNavigator = new KeyNavigator<JProjectObject>(this);
	/**
	 * Type-ahead search: the typed prefix picks the next tile whose name matches, or the toolkit
	 * beeps when none does.
	 */
	private TypeNavigator typeNavigator = new TypeNavigator(this) {
		@Override
		public String getFocusedName() {
			return selectedObject != null ? selectedObject.getName() : "";
		}

		@Override
		public void focusNextMatching(String prefix) {
			JProjectObject next = keyNavigator.nextMatching(selectedObject, prefix);
			if (next != null) {
				selectObject(next);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	};
	/**
	 * Orders tiles by project name, ignoring case.
	 */
	Comparator<JProjectObject> byName
			= (JProjectObject c1, JProjectObject c2) -> c1.project.getName().compareToIgnoreCase(c2.project.getName());


	public JProjectsPanel() {
		setFocusable(true);
		setLayout(new SmartFlowLayout(FlowLayout.LEADING, ITEM_GAP, ITEM_GAP));
		// On becoming visible, the panel takes focus and reselects the current tile to scroll it
		// into view. On being hidden, the pool is shut down: running renders are interrupted, and
		// tasks still queued are cancelled so their tiles queue them again when next painted.
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				if (isShowing()) {
					requestFocusInWindow();
					if (selectedObject != null) {
						selectObject(selectedObject);
					}
				} else {
					// submit() wraps each job in a Future, so the unstarted tasks returned here
					// can be marked cancelled.
					for (Runnable r : previewPool.shutdownNow()) {
						if (r instanceof Future) {
							((Future) r).cancel(false);
						}
					}
				}
			}
		});
	}

	/**
	 * Open a project selection for a particular group of projects
	 *
	 * @param group the group to open.
	 */
	public void setProjectGroup(ProjectGroup group) {
		// The old tiles are dropped first. If a folder chooser is cancelled, the panel stays empty
		// and nothing else changes.
		projectGroup = group;
		removeAll();
		if (group instanceof JProjectGroupsComboBox.SelectFolderProjectGroup) {
			if (!((JProjectGroupsComboBox.SelectFolderProjectGroup) group).chooseLocation()) {
				return;
			}
		}
		// A project that fails to load is logged and left out, and the rest are still shown.
		for (AlbumProject ap : group.getProjects()) {
			try {
				add(new JProjectObject(ap));
			} catch (IOException ex) {
				Logger.getLogger(JProjectsPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		orderBy((Config.ProjectOrdering) projectOrdering.getSelectedItem());
		validate();
		repaint();
		if (selectedObject == null) {
			// A rectangle of ITEM_GAP by ITEM_GAP at the origin, so this scrolls to the top-left
			// corner.
			scrollRectToVisible(new Rectangle(ITEM_GAP, ITEM_GAP));
		} else {
			// selectedObject still points to a removed tile, so its file is used to find the
			// matching new tile.
			JProjectObject sel = getProject(selectedObject.project.getProjectFile());
			if (sel != null) {
				selectObject(sel);
			} else {
				scrollRectToVisible(new Rectangle(ITEM_GAP, ITEM_GAP));
			}
		}
	}

	/**
	 * This component represents a project with a preview image and its name.
	 */
	class JProjectObject extends JComponent {

		/**
		 * Alternates between the first and second successful load of the same page: the first
		 * triggers a reload, and the second schedules the snapshot.
		 */
		private boolean reloading;
		/**
		 * A representing image shown while no preview exists. A label showing it still counts as
		 * empty, so painting it starts a render.
		 */
		private ImageIcon tmpIcon;

		/**
		 * Future of the submitted render job. Null or cancelled means nothing is pending and the
		 * next paint may submit again.
		 */
		private Future thumbLoader;
		
		JLabel thumb = new JLabel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Loading is triggered lazily by the first paint, so only thumbnails that actually
				// become visible are rendered. A thumbLoader that is set and not cancelled keeps
				// later repaints from queueing the same job again. A temporary representing icon still counts as
				// having no preview.
				if ((thumbLoader == null || thumbLoader.isCancelled()) && (thumb.getIcon() == null || thumb.getIcon() == tmpIcon)) {
					loadProjectPreview();
				}
			}

			@Override
			public Dimension getPreferredSize() {
				// Fixed at 320 by 240 whatever icon is set, so every tile has the same size in the
				// grid.
				return THUMB_SIZE;
			}

			// Draws the image at twice the label's size into a device-compatible image; a 320 by
			// 240 label gives 640 by 480 pixels for the retina icon. Nothing happens while the
			// label has no graphics configuration, and then tmpIcon is kept.
			private void setThumbImage(BufferedImage read) {
				GraphicsConfiguration gc = getGraphicsConfiguration();
				if (gc != null) {
					BufferedImage bi = gc.createCompatibleImage(2 * THUMB_WIDTH, 2 * THUMB_HEIGHT);
					Graphics2D g = bi.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.drawImage(read, 0, 0, thumb.getWidth() * 2, thumb.getHeight() * 2, null);
					g.dispose();
					thumb.setIcon(new RetinaIcon(bi));
					tmpIcon = null;
				}
			}

			// if the file is missing or needs updating, render it
			private void loadProjectPreview() {
				// Runs on the event thread from paint. An existing cache is read synchronously, so
				// only rendering goes to the pool.
				try {
					AlbumObject root = project.getRootFolder();
					File indexFile = project.getIndexFile();
					File mileNixDir = new File(root.getFile(), ".milenix");
					File previewFile = new File(mileNixDir, PREVIEW_FILE_NAME);

					AlbumObjectProperties props = root.getProperties();
					// With no recorded build time the default is 0, so any existing preview file
					// counts as current.
					long lastMadeDate = props.get("lastMadeDate", 0L);

					if (previewFile.exists()) {
						setThumbImage(ImageIO.read(previewFile));
						// Strictly newer: a file modified at 900 with lastMadeDate 1000 is shown,
						// but a new render is still queued.
						if (previewFile.lastModified() > lastMadeDate) {
							// Conditions are sane and we don't need to render the preview.
							return;
						}
					} else if (thumb.getIcon() == null) {
						/* simply use a representing image if this exists
							 when there is no preview file and no icon yet */
						AlbumObject rep = root.getRepresentingAlbumObject(true);
						if (rep != null) {
							tmpIcon = rep.getRepresentingIcon(THUMB_SIZE, true);
							thumb.setIcon(tmpIcon);
						}
					}
					// If the index file is missing, the job finishes at once without cancellation,
					// so repaints do not queue it again.
					thumbLoader = previewPool.submit(() -> {
						if (indexFile != null && indexFile.exists()) {
							// The cast holds because the pool's thread factory creates only
							// WebPreviewThread.
							WebPreviewThread previewThread = (WebPreviewThread) Thread.currentThread();
							// Holds this pool thread until the snapshot is taken or the load
							// fails, since all of this thread's tasks share its one browser.
							CountDownLatch latch = new CountDownLatch(1);
							previewThread.onPageFailed = () -> {
								reloading = false;
								latch.countDown();
							};
							// Runs on the JavaFX thread. A reload's success arrives back here with
							// reloading set, which leads to the snapshot branch.
							previewThread.setOnPageLoaded(() -> {
								if (!reloading) {
									reloading = true;
									previewThread.browser.getEngine().reload();
								} else {
									reloading = false;
									// Waits 800 ms on the JavaFX thread before taking the snapshot
									// at full browser size.
									Timeline timeline = new Timeline(
											new KeyFrame(Duration.millis(800), event -> {
												try {
													WritableImage wi = previewThread.browser.snapshot(null, null);
													BufferedImage read = SwingFXUtils.fromFXImage(wi, null);
													try {
														// The result is ignored; an existing directory is
														// fine, and a failed write below is only logged.
														mileNixDir.mkdir();
														// The JPEG is written from a BGR copy, since the
														// snapshot carries an alpha channel that JPEG does
														// not store.
														ImageIO.write(toBGR(read), "jpeg", previewFile);
													} catch (IOException ex) {
														Logger.getLogger(JProjectObject.class.getName()).log(Level.SEVERE, null, ex);
													}
													// The label may only be changed on the Swing event
													// thread.
													SwingUtilities.invokeLater(() -> setThumbImage(read));
												} finally {
													// Released in every case, even if the snapshot
													// throws, so the pool thread never stays blocked
													// after the timer fires.
													latch.countDown();
												}
											})
									);
									timeline.play();
								}
							});
							// Loading must happen on the JavaFX thread. The stage is shown again
							// if cleanup or anything else closed it.
							Platform.runLater(() -> {
								try {
									if (!previewThread.stage.isShowing()) {
										previewThread.stage.show();
										previewThread.stage.toBack();
									}
									previewThread.browser.getEngine().load(indexFile.toURI().toURL().toExternalForm());
								} catch (MalformedURLException ex) {
									Logger.getLogger(JProjectsPanel.class.getName()).log(Level.SEVERE, null, ex);
								}
							});

							try {
								latch.await();
							} catch (InterruptedException e) {
								// Hiding the gallery interrupts a running render; marked cancelled,
								// it is queued again when the thumbnail is next painted.
								thumbLoader.cancel(false);
							}
						}
					});
				} catch (IOException ex) {
					ex.printStackTrace(System.err);
				}
			}

			// Copies onto an opaque three-byte BGR image, dropping alpha and keeping the size.
			private RenderedImage toBGR(BufferedImage read) {
				BufferedImage bgr = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = bgr.createGraphics();
				g.drawImage(read, 0, 0, null);
				g.dispose();
				return bgr;
			}
		};
		JLabel nameLabel = new JLabel();
		private boolean selected = false;
		/**
		 * The file we represent.
		 */
		private AlbumProject project;

		public File getProjectFile() {
			return project.getProjectFile();
		}

		public JProjectObject(File projectFile) throws IOException {
			this(new AlbumProject(projectFile));
		}

		public JProjectObject(AlbumProject ap) throws IOException {
			this.project = ap;
			setLayout(new BorderLayout());
			setSelected(false);
			setFocusable(false);
			// Shows "name - date", with the last-modified time in the default locale's date
			// format.
			nameLabel.setText(project.getName() + " - " + dateFormat.format(new Date(project.getLastModified())));
			setToolTipText(project.getLongName());
			add(thumb, BorderLayout.CENTER);
			JPanel labelPanel = new JPanel(new FlowLayout());
			labelPanel.add(nameLabel);
			add(labelPanel, BorderLayout.SOUTH);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					handlePopup(e);
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// Pressing selects the tile, a left double click opens it, and focus goes back
					// to the panel so key navigation keeps working.
					JProjectsPanel.this.selectObject(JProjectObject.this);
					if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
						fireActionPerformed(e.getModifiersEx());
					}
					getParent().requestFocusInWindow();
					// Popup triggers are platform dependent, arriving on press on some systems and
					// on release on others, so both events check for them.
					handlePopup(e);
				}

				/**
				 * Returns true if the popup menu was activated
				 *
				 * @param e the event that might trigger the menu
				 * @return true if the menu was just activated
				 */
				private boolean handlePopup(MouseEvent e) {
					boolean isTrigger = e.isPopupTrigger();
					if (isTrigger) {
						JPopupMenu popup = new JPopupMenu();
						popup.add(new LambdaAction(Msg.get("edit.open"), (ae) -> fireActionPerformed(e.getModifiersEx())));
						try {
							// The press has already selected this tile, so the preview is enabled
							// only when its index file exists.
							File indexFile = selectedObject != null ? selectedObject.project.getIndexFile() : null;
							previewAction.setEnabled(indexFile != null && indexFile.exists());
						} catch (IOException ex) {
							previewAction.setEnabled(false);
						}
						popup.add(previewAction);
						popup.add(reloadAction);
						popup.setLocation(e.getPoint());
						popup.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
					}
					return isTrigger;
				}
			});
		}

		@Override
		public String getName() {
			// Make sure we return the name in NFC normalization.
			// If names are in different normalizations, even though they look identical, a compare will fail.
			return Normalizer.normalize(project.getName(), Normalizer.Form.NFC);
		}

		/**
		 * Set this object as selected.
		 *
		 * @param b true, if this object should be selected.
		 */
		private void setSelected(boolean b) {
			// The border shows the selection state; the constructor calls this to give new tiles
			// the plain border.
			selected = b;

			setBorder(selected
					? MileNixBorders.createSelectedImageBorder()
					: MileNixBorders.createImageBorder());
		}

		/**
		 * Returns true, if this object represent a selected object.
		 *
		 * @return true, if this object represent a selected object.
		 */
		public boolean isSelected() {
			return selected;
		}
	}

	/**
	 * Casts every child, so the panel must contain only project tiles.
	 */
	private List<JProjectObject> getObjects() {
		ArrayList<JProjectObject> list = new ArrayList<>();
		for (Component c : getComponents()) {
			list.add((JProjectObject)c);
		}
		return list;
	}

	private void setObjects(List<JProjectObject> list) {
		removeAll();
		for (JProjectObject p : list) {
			add(p);
		}
		validate();
	}

	/**
	 * Sorts a copy under the tree lock and re-adds the tiles in the new order, so the layout
	 * follows the comparator.
	 */
	private void reorder(Comparator<JProjectObject> comparator) {
		synchronized (getTreeLock()) {
			List<JProjectObject> objects = getObjects();
			Collections.sort(objects, comparator);
			setObjects(objects);
		}
	}

	private void orderBy(Config.ProjectOrdering ordering) {
		// The group supplies the comparator for the chosen ordering, and it is applied to the
		// tiles' projects.
		reorder((a, b) -> projectGroup.getComparator(ordering).compare(a.project, b.project));
	}

	private void go(KeyNavigator.Direction direction) {
		// Nothing happens when there is no neighbour in that direction, such as at the edge of the
		// grid.
		JProjectObject dest = keyNavigator.getNeigbour(selectedObject, direction);
		if (dest != null) {
			selectObject(dest);
		}
	}

	/**
	 * Return the file of the selected object.
	 *
	 * @return the file of the selected object or null, if no object is
	 * selected.
	 */
	public File getSelectedFile() {
		return selectedObject != null ? selectedObject.project.getProjectFile() : null;
	}

	public void setSelectedFile(File selectedFile) {
		// A null or unknown file matches no tile, so the selection is cleared.
		selectObject(getProject(selectedFile));
	}

	private JProjectObject getProject(File f) {
		for (Component comp : getComponents()) {
			JProjectObject po = (JProjectObject) comp;
			if (po.project.getProjectFile().equals(f)) {
				return po;
			}
		}
		return null;
	}

	/**
	 * Fires "selectedFile" with the old and new files. Reselecting the same tile fires nothing,
	 * since equal non-null values are skipped, but it still scrolls and takes focus.
	 */
	private void selectObject(JProjectObject object) {
		File oldSelectedFile = null;
		File newSelectedFile = null;
		if (selectedObject != null) {
			oldSelectedFile = selectedObject.project.getProjectFile();
			selectedObject.setSelected(false);
		}
		this.selectedObject = object;
		if (selectedObject != null) {
			newSelectedFile = selectedObject.project.getProjectFile();
			selectedObject.setSelected(true);
			scrollRectToVisible(selectedObject.getBounds());
			selectedObject.requestFocusInWindow();
		}
		firePropertyChange("selectedFile", oldSelectedFile, newSelectedFile);
	}

	/**
	 * Returns true, if the specified file represents a mileNix project.
	 *
	 * @param f the file to test.
	 * @return true, if the specified file represents a mileNix project.
	 */
	private boolean isProjectDir(File f) {
		File projectFile = new File(f, "milenix-settings.jap");
		return f.isDirectory() && projectFile.exists();
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fire the fileChosen event to notify our listeners, that a file has been
	 * selected (i.e. doubleclicked). The event is fired with the following
	 * initial parameters:
	 * <ul>
	 * <li>source: this
	 * <li>id: 0
	 * <li>command string: "fileChosen"
	 * </ul>
	 */
	protected void fireActionPerformed(int modifiers) {
		// Each listener gets its own event object carrying the mouse modifiers.
		for (ActionListener listener : listeners) {
			listener.actionPerformed(new ActionEvent(this, 0, "fileChosen", modifiers));
		}
	}

	@RememberedName("Project gallery")
	static class JProjectsDialog extends JSmartDialog {

		public JProjectsDialog(Frame parent, String title) throws HeadlessException {
			super(parent, title);
		}

	}

	/**
	 * Opens the selected project's index page in the main frame's browser. An IOException is
	 * rethrown unchecked.
	 */
	LambdaAction previewAction = new LambdaAction<>(Msg.get("ui.preview"), () -> {
		File indexFile;
		try {
			indexFile = selectedObject != null ? selectedObject.project.getIndexFile() : null;
			if (indexFile != null && indexFile.exists()) {
				MileNixContext.getInstance().getFrame().openInBrowser(indexFile.toURI().toURL(), null);
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	});

	// use this to force the preview to be regenerated 
	LambdaAction reloadAction = new LambdaAction<>(Msg.get("ui.reload"), () -> {
		// Assumes a selected tile, which holds whenever the popup was opened by pressing one.
		AlbumObject root = selectedObject.project.getRootFolder();
		File mileNixDir = new File(root.getFile(), ".milenix");
		File previewFile = new File(mileNixDir, PREVIEW_FILE_NAME);
		// With the file gone and the icon and loader cleared, the repaint finds no preview, shows
		// the representing image, and queues a fresh render.
		previewFile.delete();
		selectedObject.thumb.setIcon(null);
		selectedObject.thumbLoader = null;
		selectedObject.repaint();
	});

	/**
	 * Static and shared by all instances; its listener is added once, when the dialog is first
	 * built.
	 */
	private static JComboBox<Config.ProjectOrdering> projectOrdering = new JComboBox<>(Config.ProjectOrdering.values());

	/**
	 * Both are created on the first call to showDialog and reused after that.
	 */
	private static JProjectsDialog theDialog;
	private static JProjectsPanel projectsPanel;

	// Recursively invalidates the container and all of its descendants.
	private static void invalidateTree(Container container) {
		synchronized (container.getTreeLock()) {
			Component[] children = container.getComponents();
			for (Component child : children) {
				if (child instanceof Container) {
					invalidateTree((Container) child);
				} else if (child.isValid()) {
					child.invalidate();
				}
			}
			if (container.isValid()) {
				container.invalidate();
			}
		}
	}

	/**
	 * Open a dialog to chose or select an existing project.
	 *
	 * @param window the main window that loads the chosen project
	 */
	public static void showDialog(MileNixFrame window) {
		// The dialog is built once; later calls only replace a shut-down pool, sync the selection
		// from the window's chooser, and show it.
		Tracer.getInstance().trace("open project gallery");
		if (theDialog == null) {
			projectsPanel = new JProjectsPanel();

			theDialog = new JProjectsDialog(window, Msg.get("ui.projectGallery"));
			// The first action hides the dialog and loads the selected project if there is one;
			// the second only hides it.
			theDialog.registerActions(new LambdaAction((event) -> {
				theDialog.setVisible(false);
				File f = projectsPanel.getSelectedFile();
				if (f != null) {
					window.loadProject(projectsPanel.getSelectedFile());
				}
			}), new LambdaAction((event) -> theDialog.setVisible(false)));
			projectsPanel.addActionListener((e) -> {
				// Holding Alt or Shift keeps the gallery open while the project loads.
				if ((e.getModifiers() & (InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0) {
					theDialog.setVisible(false);
				}
				window.loadProject(projectsPanel.getSelectedFile());
			});

			JScrollPane scroller = new JScrollPane(projectsPanel,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroller.getVerticalScrollBar().setUnitIncrement(Config.getConfig().getExplorerScrollSpeed());
			// Shift with an arrow key is mapped to the scroll pane's unit-scroll action names,
			// which are then rebound to move the selection instead.
			InputMap im = scroller.getInputMap(JScrollPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "unitScrollUp");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "unitScrollDown");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "unitScrollLeft");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "unitScrollRight");
			ActionMap am = scroller.getActionMap();
			am.put("unitScrollUp", new LambdaAction<>((e) -> projectsPanel.go(KeyNavigator.Direction.NORTH)));
			am.put("unitScrollDown", new LambdaAction<>((e) -> projectsPanel.go(KeyNavigator.Direction.SOUTH)));
			am.put("unitScrollLeft", new LambdaAction<>((e) -> projectsPanel.go(KeyNavigator.Direction.WEST)));
			am.put("unitScrollRight", new LambdaAction<>((e) -> projectsPanel.go(KeyNavigator.Direction.EAST)));
			
			JPanel content = new JPanel(new BorderLayout());
			JPanel top = new JPanel(new RiverLayout());
			top.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
			top.add(new JLabel(Msg.get("ui.location")));
			JProjectGroupsComboBox projectGroupsSelector = new JProjectGroupsComboBox();
			// Deferred with invokeLater because setProjectGroup may open a folder chooser and
			// rebuilds every tile.
			projectGroupsSelector.addActionListener((e) -> SwingUtilities.invokeLater(() -> projectsPanel.setProjectGroup(projectGroupsSelector.getSelectedGroup())));
			// The listener is added first, so selecting the current group here can trigger the
			// first load of tiles.
			projectGroupsSelector.setSelectedItem(ProjectGroups.getInstance().getCurrentGroup());
			top.add(projectGroupsSelector);
			top.add(new JLabel(Msg.get("edit.orderBy")));
			projectOrdering.addActionListener((e) -> projectsPanel.orderBy((Config.ProjectOrdering) projectOrdering.getSelectedItem()));
			top.add(projectOrdering);

			content.add(top, BorderLayout.NORTH);
			content.add(scroller, BorderLayout.CENTER);

			theDialog.getContentPane().add(content);
			// A default size of 1040 by 740 is used only when no bounds were saved.
			if (WindowUtilities.getSavedBounds(theDialog) == null) {
				// If there are no saved bounds, use a default size.
				theDialog.setPreferredSize(new Dimension(1040, 740));
				theDialog.pack();
			}
		}
		// Hiding the panel shut the pool down, and an executor cannot be restarted, so a new one
		// is made.
		if (projectsPanel.previewPool.isShutdown()) {
			projectsPanel.previewPool = createPreviewExecutorPool();
		}
		projectsPanel.setSelectedFile(window.projectChooser.getSelectedFile());
		theDialog.setVisible(true);
	}

	/**
	 * Date format of the default locale, used in every tile's name label.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance();

}
