/*
 * Lists album projects from a chosen project group, a dropped folder or a text file of project
 * paths, and lets the user make, upload, or make and upload the selected ones as background tasks.
 * AlbumProjectModel holds the list, and its Column descriptors supply each cell's value, class and
 * renderer. A TableRowSorter reorders the view, so view rows are converted to model indices before
 * projects are looked up. Make tasks go to the maker queue. A chained upload goes to the uploader
 * only after its make finishes normally, and finished tasks refresh their row through updateTable.
 * A scheduled checker rebuilds projects flagged makeOnChange once their files stop changing, and
 * the row selection is stored on close and restored when the window is shown.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;

import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.component.JRememberedFrame;
import net.milenix.component.RememberedName;
import net.milenix.projectgroups.JProjectGroupsComboBox;
import net.milenix.projectgroups.ProjectGroup;
import net.milenix.projectgroups.ProjectGroups;
import net.milenix.util.AbortableBackgroundTask;
import net.milenix.util.Func;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.RiverLayout2;
import se.dradedex.dnd.FileDropListener;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.io.ConsoleStream;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.TableColumnAdjuster2;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

@RememberedName("Multimaker window")
public class JMultiMaker extends JRememberedFrame {

	/**
	 * Platform text for the menu shortcut modifier, inserted into the prompt label's message.
	 */
	private final String CTRL_KEY = InputEvent.getModifiersExText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
	/**
	 * Holds the file chooser's last directory and, in the "selectedProjects" child node, one key
	 * per selected project name.
	 */
	Preferences prefs = Preferences.userNodeForPackage(JMultiMaker.class);
	private static final String INITIAL_DIRECTORY_KEY = "multiMakerInitialDirectory";
	MileNixFrame window;
	PrintStream log;
	MileNixContext context = MileNixContext.getInstance();
	/**
	 * The make and upload queues; makeInBackground and uploadInBackground consult them to refuse
	 * queuing a project twice, and the change checker skips projects that have a task here.
	 */
	TaskManager<MakeAlbumTask> maker = new TaskManager<MakeAlbumTask>("Background maker");
	TaskManager<UploadAlbumTask> uploader = new TaskManager<UploadAlbumTask>("Background uploader");
	/**
	 * One thread runs the change-detection poll, so two polls never overlap.
	 */
	private ScheduledExecutorService changeChecker = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Background change checker"));
	/**
	 * Parallelism 4, handed to deepLastModified; replaced by a new pool when change monitoring is
	 * aborted, because a pool that has been shut down accepts no further work.
	 */
	ForkJoinPool changeCheckingPool = new ForkJoinPool(4);
	/**
	 * Reset to null whenever the main frame fires "skinLoaded" or "projectLoaded".
	 */
	ScriptEnvironment sharedScriptEnvironment;

	/**
	 * Returns Boolean.TRUE when Shift was held and null otherwise, never false; callers pass the
	 * result as forceRebuild, so a plain click sets null on the task.
	 */
	private static Boolean shiftDown(ActionEvent ae) {
		return (ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0 ? true : null;
	}

	/**
	 * Callers pass this as forceVideoProcessing.
	 */
	private static boolean altDown(ActionEvent ae) {
		return (ae.getModifiers() & ActionEvent.ALT_MASK) != 0;
	}

	/**
	 * model.getProjectIndex returns a model index, which is what fireTableRowsUpdated expects, so
	 * no view conversion is needed; a project no longer in the list (-1) is ignored.
	 */
	private void updateTable(AlbumProject ap) {
		int row = model.getProjectIndex(ap);
		if (row != -1)
			model.fireTableRowsUpdated(row, row);
	}

	/**
	 * Reads one path per line, trimming each and skipping blank lines; paths that do not exist are
	 * reported on standard output and left out. The result replaces the whole list, then every row
	 * is selected. Example: lines "  /a/one.prj ", "" and "/gone" with only the first existing
	 * give a one-row table.
	 */
	private void openProjectListFile(File projectsFile) throws IOException {
		ArrayList<AlbumProject> listData = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new StringReader(IO.readTextFile(projectsFile)))) {
			String path;
			while ((path = in.readLine()) != null) {
				path = path.trim();
				if (path.length() > 0) {
					File f = new File(path);
					if (f.exists())
						listData.add(new AlbumProject(f, window.context.getAlbumObjectfactory()));
					else
						System.out.println("File not found: " + f.getAbsolutePath());
				}
			}
		}
		// setData also tells the sorter that all rows changed.
		model.setData(listData);
		table.selectAll();
	}

	private void setProjectGroup(ProjectGroup group) {
		// The list is emptied before the location prompt, so cancelling a folder choice leaves an
		// empty table.
		model.clear();
		if (group instanceof JProjectGroupsComboBox.SelectFolderProjectGroup && !((JProjectGroupsComboBox.SelectFolderProjectGroup) group).chooseLocation()) {
				return;
		}

		// A group without a location adds no projects.
		File location = group.getLocation();
		
		if (location != null) {
			for (AlbumProject ap : group.getProjects())
				model.addProject(ap);
		}
	}
	
	/**
	 * Describes one table column: header text, value class reported to JTable, getter from project
	 * to cell value, optional setter, optional renderer and minimum width. The builder methods
	 * return this so definitions can be chained.
	 */
	private static class Column<T> {
		String name;
		String toolTip;
		Class<T> type;
		Func<AlbumProject, T> getter;
		/**
		 * A non-null setter is what makes the column editable.
		 */
		BiConsumer<AlbumProject, T> setter;
		TableCellRenderer renderer;
		/**
		 * Zero means keep the default; init applies it only when it is above zero and the column
		 * also has a renderer.
		 */
		int minWidth = 0;
		
		public Column(String name, Class<T> type, Func<AlbumProject, T> getter) {
			this.name = name;
			this.type = type;
			this.getter = getter;
		}
		
		public Column renderer(TableCellRenderer renderer) {
			this.renderer = renderer;
			return this;
		}

		public boolean isEditable() {
			return setter != null;
		}
		
		public Column setter(BiConsumer<AlbumProject, T> setter) {
			this.setter = setter;
			return this;
		}
		
		public Column toolTip(String toolTip) {
			this.toolTip = toolTip;
			return this;
		}
		
		public Column minWidth(int minWidth) {
			this.minWidth = minWidth;
			return this;
		}
	}
	
	/**
	 * Table model over a list of projects; every row index it takes or returns is a model index,
	 * not a view index.
	 */
	public class AlbumProjectModel extends AbstractTableModel {
		
		private List<AlbumProject> projects;
		
		/**
		 * Columns in display order. The name column returns the project itself so
		 * albumProjectRenderer can draw name, icon and tooltip, and the sorter's comparator for
		 * column 0 receives AlbumProject values. The date columns default a missing date to 0L,
		 * which dateCellRenderer shows as blank. No column has a setter, so no cell is editable.
		 */
		private final Column[] cols = {
				new Column<>(Msg.get("edit.name"), AlbumProject.class , (ap) -> ap).renderer(albumProjectRenderer),
				new Column<String>(Msg.get("ui.skin"), String.class, (ap) -> ap.getProperties(false).getProperty("skin")), 
				new Column<String>(Msg.get("ui.style"), String.class, (ap) -> IO.baseName(ap.getProperties(false).getProperty("style", ""))) ,
				new Column<String>(Msg.get("ui.imageFormat"), String.class, (ap) -> getFormats(ap)) ,

				new Column<Date>(Msg.get("ui.lastMade"), Date.class, (ap) -> new Date(ap.getRootFolder().getProperties().get("lastMadeDate", 0L))).renderer(dateCellRenderer),
				new Column<Date>(Msg.get("ui.lastPublished"), Date.class, (ap) -> new Date(ap.getRootFolder().getProperties().get("lastPublishedDate", 0L))).renderer(dateCellRenderer),
		};
		
		/**
		 * Gathers the output format and the format name of every image and thumbnail variant into
		 * an insertion-ordered set, so duplicates collapse and first-seen order is kept. If
		 * deserializing throws IOException, the formats gathered so far are still returned.
		 */
		private String getFormats(AlbumProject ap) {
			Set<String> formats = new LinkedHashSet<String>(); 
			try {
				formats.add(ap.getProperties().getProperty("outputFormat"));
				List<Variant> imageVariants = Variant.deserialize(ap.getProperties().getProperty("imageVariants"));
				List<Variant> thumbVariants = Variant.deserialize(ap.getProperties().getProperty("thumbVariants"));
				imageVariants.stream().forEach(v -> formats.add(v.getFormat().name()));
				thumbVariants.stream().forEach(v -> formats.add(v.getFormat().name()));
			}
			catch (IOException e) {
				
			}
			// outputFormat may be unset, which adds a null entry; it is removed here.
			formats.remove(null);
			String s = formats.toString();
			// Strips the brackets from Set.toString. Example: {"AVIF"} prints as "[AVIF]" and
			// becomes "AVIF"; an empty set "[]" becomes "".
			return s.substring(1, s.length() - 1);
		}
		
		public AlbumProjectModel(List<AlbumProject> projects) {
			// The given list itself is stored, so addProject, removeProject and clear change that
			// list.
			this.projects = projects;
		}

		/**
		 * Linear search by equals in model order; -1 when the project is absent.
		 */
		int getProjectIndex(AlbumProject project) {
			int i = 0;
			for (AlbumProject ap : projects) {
				if (ap.equals(project))
					return i;
				i++;
			}
			return -1;
		}
		
		@Override
		public int getRowCount() {
			return projects.size();
		}

		@Override
		public int getColumnCount() {
			return cols.length;
		}

		@Override
		public String getColumnName(int column) {
			return cols[column].name;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return cols[columnIndex].type; 
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// A null value becomes an empty string. Any exception from a getter shows "-" in that
			// cell instead of failing the whole paint.
			try {
				AlbumProject ap = projects.get(rowIndex);
				Object val = cols[columnIndex].getter.apply(ap);
				if (val == null)
					val = "";
				return val;
			}
			catch (Exception ex) {
				return "-";
			}
		}

		public AlbumProject getProject(int rowIndex) {
			return projects.get(rowIndex);
		}

		public void addProject(AlbumProject row) {
			// The new row's index is the old size, taken before the add.
			int index = projects.size();
			projects.add(row);
			fireTableRowsInserted(index, index);
		}

		private void removeProject(AlbumProject row) {
			// Null or unlisted projects are ignored.
			if (row != null) {
				int rowIndex = this.getProjectIndex(row);
				if (rowIndex >= 0) {
					projects.remove(rowIndex);
					fireTableRowsDeleted(rowIndex, rowIndex);
				}
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// JTable only calls this for cells isCellEditable accepts, meaning columns that have a
			// setter.
			AlbumProject ap = projects.get(rowIndex);
			cols[columnIndex].setter.accept(ap, aValue);
			fireTableCellUpdated(rowIndex, columnIndex);
		}

		public void setData(List<AlbumProject> data) {
			// Replaces the list reference rather than copying into it; allRowsChanged makes the
			// sorter re-sort and refilter after the wholesale change.
			projects = data;
			fireTableDataChanged();
			sorter.allRowsChanged();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return cols[columnIndex].isEditable(); 
		}
		
		private void clear() {
			int rows = projects.size();
			// Empties the current list in place.
			projects.clear();
			fireTableDataChanged();
		}
	}

	@Text("ui.fileMenu")
	JMenu fileMenu = new JMenu();
	@Text("ui.view")
	JMenu viewMenu = new JMenu();

	MenuItem multiMakerItem;

	@Text("ui.location")
	JLabel locationLabel = new JLabel();
	JProjectGroupsComboBox projectGroupSelector = new JProjectGroupsComboBox();
	/**
	 * Reloads the table each time the group selector fires an action.
	 */
	ActionListener locationListener = (ae) -> setProjectGroup(projectGroupSelector.getSelectedGroup());
	@Icon("16x16/lightbulb.svg")
	JLabel prompt;
	@Icon("16x16/lightbulb.svg")
	JLabel prompt2;

	@Text("close")
	Action closeAction;
	JButton closeButton;

	@Text("ui.makeSelected")
	@ToolTipText("ui.makeSelectedToolTip")
	Action makeSelectedAction;
	@Text("ui.uploadSelected")
	Action uploadSelectedAction;
	@Text("ui.makeAndUploadSelected")
	Action makeAndUploadAction;
	@Text("ui.openProject")
	Action openProjectAction;
	@Text("ui.viewAlbumToolTip")
	Action viewLocalAlbumAction;
	@Text("ui.viewPublishedAlbum")
	Action viewPublishedAlbumAction;
	@Text("ui.makeInBackground")
	public Action makeInBackgroundAction;
	@Text("ui.makeAndUploadInBackground")
	public Action makeAndUploadInBackgroundAction;
	@Text("ui.uploadInBackground")
	public Action uploadInBackgroundAction;
	@Text("ui.clearList")
	public Action clearListAction;
	@Text("ui.restoreList")
	public Action restoreListAction;
	@Text("ui.openProjectListFile")
	public Action openProjectListFileAction;

	@Text(value = "ui.applyCurrentSettings", postfix = "...")
	public Action applyCurrentSettingsAction;
	@Text(value = "ui.changeToAVIF", postfix = "...")
	public Action changeToAVIFAction;

	JButton makeButton;
	JButton makeAndUploadButton;
	JButton uploadButton;

	JTextArea logArea = new JTextArea(8, 50);

	private AlbumProjectModel model;

	/**
	 * Format a date to the user's preferred format.
	 */
	private static String formatDate(Date date) {
		// A null date gives an empty string.
		return date != null ? Config.getConfig().getDateFormatter().format(date) : "";
	}
	
	/**
	 * Draws the name column: text is the project name, icon is the project's own icon or a
	 * placeholder, tooltip the long name. While the table is showing, forIcon supplies the icon;
	 * when it was not served from cache, the cell is marked updated so it repaints with the newly
	 * loaded icon.
	 */
	protected final DefaultTableCellRenderer albumProjectRenderer = new DefaultTableCellRenderer() {
		private final ImageIcon newAlbumProjectIcon = Icons.getIcon("big.newAlbumProject");

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			AlbumProject ap = (AlbumProject) value;
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, ap.getName(), isSelected, hasFocus, row, column);
			label.setIcon(ap.icon != null ? ap.icon : newAlbumProjectIcon);
			if (table.isShowing()) {
				ap.forIcon((icon, cached) -> {
					label.setIcon(icon);
					if (!cached)
						model.fireTableCellUpdated(row, column);
				});
			}
			label.setToolTipText(ap.getLongName());
			return label;
		}
	};

	/**
	 * One JLabel is reused for every date cell. It copies opacity and colours from the default
	 * renderer's result so selected rows keep their shading. A time of zero shows blank. Dates
	 * after dialogOpenDate, meaning made or published since the window was last shown, get a green
	 * border and green text.
	 */
	private final DefaultTableCellRenderer dateCellRenderer = new DefaultTableCellRenderer() {

		private final JLabel label = new JLabel();

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel template = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			try {
				Date date = (Date) value;
				label.setText(date.getTime() != 0 ? formatDate(date) : "");
				label.setOpaque(template.isOpaque());
				label.setForeground(template.getForeground());
				label.setBackground(template.getBackground());
				// The border must be reset each call because the shared label may carry the green
				// border from the previous cell.
				label.setBorder(null);
				if (date.after(dialogOpenDate)) {
					label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLineBorder(Color.green.darker())));
					label.setForeground(Color.green.darker());
				}
			}
			catch (ClassCastException e) {
			}
			return label;
		}

	};

	private JTable table;
	private JPopupMenu popup = new JPopupMenu();
	/**
	 * Set on every show; dates after it are highlighted in green.
	 */
	private Date dialogOpenDate;
	/**
	 * Project under the last double-click or popup; the open, view and single-project background
	 * actions act on it.
	 */
	private AlbumProject projectAtPoint;
	private TypeNavigator typeNavigator;
	/**
	 * Column 0 holds AlbumProject objects, so it needs the explicit comparator set in init.
	 */
	private TableRowSorter<AlbumProjectModel> sorter;
	boolean firstOpen = true;

	/**
	 * All actions are created before init, because init puts them into menus, the popup and the
	 * button listeners; window is assigned before init too, since init reads
	 * window.progressManager.
	 */
	public JMultiMaker(MileNixContext context) {
		super(Msg.get("ui.multiMaker"));
		projectGroupSelector.addActionListener(locationListener);
		prompt = new JLabel(Msg.get("ui.multiMakerPrompt", CTRL_KEY));
		prompt2 = new JLabel("(" + Msg.get("ui.multiMakerProjectListToolTip") + ")");
		// The Close button behaves like the window's close box: hide first, then store the
		// selection and bounds.
		closeAction = new LambdaAction<Object>((ae) -> {
			setVisible(false);
			handleClose();
		});
		closeButton = new JButton(closeAction);

		// Clears the log and repaints before queuing every selected project. Shift forces a
		// rebuild and Alt forces video processing.
		makeSelectedAction = new LambdaAction<Object>((ae) -> {
			logArea.setText("");
			table.repaint();
			makeProjects(Msg.get("ui.makeSelected"), getSelectedProjects(), shiftDown(ae), altDown(ae), false);
		});

		uploadSelectedAction = new LambdaAction<Object>(() -> {
			logArea.setText("");
			table.repaint();
			window.dismissNotifications();
			for (AlbumProject ap : getSelectedProjects()) {
				uploadProjectInBackground(ap);
			}
			// Close becomes the default button, so pressing Enter afterwards does not queue the
			// same batch again.
			getRootPane().setDefaultButton(closeButton);
			window.progressManager.showTasksPanel();
		});

		makeAndUploadAction = new LambdaAction<Object>((ae) -> {
			logArea.setText("");
			table.repaint();
			makeProjects(Msg.get("ui.makeAndUploadSelected"), getSelectedProjects(), shiftDown(ae), altDown(ae), true);
		});

		openProjectAction = new LambdaAction<Object>((ae) -> {
			final AlbumProject ap = projectAtPoint;
			// projectAtPoint is set by the double-click handler or the popup listener before this
			// runs.
			window.loadProject(ap.getProjectFile());
			window.toFront();
		});

		viewLocalAlbumAction = new LambdaAction<Object>((ae) -> {
			try {
				final AlbumProject ap = projectAtPoint;
				// A throwaway AlbumBean is loaded with the project's properties only to work out
				// its output directory, whose URL is then opened.
				AlbumBean tempEngine = new AlbumBean();
				tempEngine.setProperties(ap.getProperties());
				File outputDir = tempEngine.getOutputDir();
				window.openInBrowser(ap, outputDir.toURI().toURL(), null);
			}
			catch (IOException ex) {
				Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
			}
		});

		viewPublishedAlbumAction = new LambdaAction<Object>((ae) -> {
			final AlbumProject ap = projectAtPoint;
			// A project that was never published has no albumURL and nothing is opened; the popup
			// listener also disables this action in that case.
			String url = getAlbumURL(ap);
			if (url != null)
				window.openInBrowser(url);
		});

		makeInBackgroundAction = new LambdaAction<Object>((ae) -> {
			try {
				// Shift and Alt on the popup item have the same meaning as on the buttons.
				makeProjectInBackground(projectAtPoint, shiftDown(ae), altDown(ae), false);
				window.progressManager.showTasksPanel();
			}
			catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		});

		makeAndUploadInBackgroundAction = new LambdaAction<Object>((ae) -> {
			try {
				makeProjectInBackground(projectAtPoint, shiftDown(ae), altDown(ae), true);
				window.progressManager.showTasksPanel();
			}
			catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		});

		uploadInBackgroundAction = new LambdaAction<Object>(() -> {
			uploadProjectInBackground(projectAtPoint);
			window.progressManager.showTasksPanel();
		});

		clearListAction = new LambdaAction<Object>(() -> {
			// Swaps in a new empty list rather than clearing the current one.
			model.setData(new ArrayList<AlbumProject>());
		});

		restoreListAction = new LambdaAction<Object>(() -> {
			// Shows the album manager's project list.
			model.setData(window.albumExplorer.albumManager.getProjects());
		});

		openProjectListFileAction = new LambdaAction<Object>(() -> {
			FileChooser chooser = ChooserFactory.createFileChooser(this);
			// Starts in the last used directory, otherwise in the My Albums location; the
			// directory is remembered only once a file has been chosen.
			String initialDir = prefs.get(INITIAL_DIRECTORY_KEY, null);
			if (initialDir != null)
				chooser.setCurrentDirectory(new File(initialDir));
			else
				chooser.setCurrentDirectory(new File(Config.getConfig().getMyAlbumsLocation()));
			int returnVal = chooser.showOpenDialog(JMultiMaker.this);
			if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
				File projectsFile = chooser.getSelectedFile();
				if (projectsFile != null) {
					prefs.put(INITIAL_DIRECTORY_KEY, chooser.getCurrentDirectory().getAbsolutePath());
					try {
						openProjectListFile(projectsFile);
					}
					catch (IOException ex) {
						Debug.showErrorDialog(JMultiMaker.this, ex);
					}
				}
			}
		});

		// After confirmation, rewrites each selected project from the main window engine's current
		// settings while keeping the project's own values for SPECIFIC_KEYS. A key unset in the
		// project is removed from the copied settings instead of inheriting the current value. An
		// IOException is reported for that project and the loop goes on with the rest.
		applyCurrentSettingsAction = new LambdaAction<Object>(() -> {
			int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.applyCurrentSettingsWarning"), Msg.get("ui.applyCurrentSettings"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.YES_OPTION)
				return;
			for (AlbumProject ap : getSelectedProjects()) {
				try {
					Properties props = ap.getProperties();
					ProjectSettings currentSettings = new ProjectSettings(window.engine);
					for (String key : ProjectSettings.SPECIFIC_KEYS) {
						String val = props.getProperty(key);
						if (val != null)
							currentSettings.main.put(key, val);
						else
							currentSettings.main.remove(key);
					}
					currentSettings.save(ap.getProjectFile());
					// Refreshes the row so the skin, style and format columns show the new values.
					updateTable(ap);
				}
				catch (IOException ex) {
					Debug.showErrorDialog(this, ex);
				}
			}
		});

		// After confirmation, sets outputFormat and every image and thumbnail variant to AVIF,
		// drops variants whose scale is exactly 1.0, and stores the properties back into the
		// project file. Example: image variants at scales 1.0 and 0.5 become a single AVIF variant
		// at 0.5.
		changeToAVIFAction = new LambdaAction<Object>(() -> {
			int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.changeToAVIFWarning"), Msg.get("ui.changeToAVIF"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.YES_OPTION)
				return;
			for (AlbumProject ap : getSelectedProjects()) {
				try {
					Properties props = ap.getProperties();
					props.put("outputFormat", OutputFormat.AVIF.name());
					List<Variant> imageVariants = Variant.deserialize(ap.getProperties().getProperty("imageVariants"));
					List<Variant> thumbVariants = Variant.deserialize(ap.getProperties().getProperty("thumbVariants"));
					imageVariants.stream().forEach(v -> v.setFormat(OutputFormat.AVIF));
					thumbVariants.stream().forEach(v -> v.setFormat(OutputFormat.AVIF));
					// The filter builds a new list, so it must be the list that is serialized
					// below.
					imageVariants = imageVariants.stream().filter(v -> v.getScale() != 1.0).collect(Collectors.toList());
					thumbVariants = thumbVariants.stream().filter(v -> v.getScale() != 1.0).collect(Collectors.toList());
					props.put("imageVariants", Variant.serialize(imageVariants));
					props.put("thumbVariants", Variant.serialize(thumbVariants));
					try (FileOutputStream fos = new FileOutputStream(ap.getProjectFile())) {
						props.store(fos, "mileNix Project");
					}
					updateTable(ap);
				}
				catch (IOException ex) {
					Debug.showErrorDialog(this, ex);
				}
			}
		});

		makeButton = new JButton(makeSelectedAction);
		makeAndUploadButton = new JButton(makeAndUploadAction);
		uploadButton = new JButton(uploadSelectedAction);
		
		window = context.getFrame();
		init(context);
	}


	/**
	 * Queues each project in turn; an IOException while creating one task is logged and the
	 * remaining projects are still queued.
	 */
	private void makeProjects(String title, List<AlbumProject> projects, Boolean forceRebuild, boolean forceVideoProcessing, boolean uploadToo) {
		window.dismissNotifications();

		for (AlbumProject ap : projects) {
			try {
				makeProjectInBackground(ap, forceRebuild, forceVideoProcessing, uploadToo);
			}
			catch (IOException ex) {
				Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		getRootPane().setDefaultButton(closeButton);
		window.progressManager.showTasksPanel();
	}

	String getAlbumURL(AlbumProject ap) {
		AlbumObjectProperties props = ap.getRootFolder().getProperties();
		// Null when the root folder has no albumURL property.
		return (String) props.get("albumURL");
	}
	
	void showNotification(JNotification n) {
		// The background-notification setting decides: NORMAL shows the notification, DISCRETE
		// only adds it to the notification history, and any other value drops it.
		switch (Config.getConfig().getBgNotifications()) {
		case NORMAL:
			window.showNotification(n);
			break;
		case DISCRETE:
			window.notificationManager.addOldNotification(n);
			break;
		default:
			break;
		}
	}	
	
	public void makeCurrentProjectInBackground(boolean uploadToo) {
		// Passes null as forceRebuild and false for video processing.
		makeCurrentProjectInBackground(null, false, uploadToo);
	}

	public void makeCurrentProjectInBackground(Boolean forceRebuild, boolean forceVideoProcessing, boolean uploadToo) {
		window.dismissNotifications();
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component fo = kfm.getFocusOwner();
		if (fo instanceof JTextComponent) {
			// Move focus away from the text component and retry once the focus change has been processed
			fo.transferFocus();
			fo.requestFocusInWindow();
			// The retry passes on forceRebuild and forceVideoProcessing as given here.
			SwingUtilities.invokeLater(() -> makeCurrentProjectInBackground(forceRebuild, forceVideoProcessing, uploadToo));
		}
		else {
			try {
				// Built without a project argument, so the task works on the main window's current
				// project.
				MakeAlbumTask makeTask = new MakeAlbumTask(context, window);
				makeTask.setForceRebuild(forceRebuild);
				makeTask.setForceVideoProcessing(forceVideoProcessing);
				makeInBackground(makeTask, uploadToo);
			}
			catch (IOException ex) {
				Debug.showErrorDialog(this, ex);
			}
		}

	}

	public void makeProjectInBackground(AlbumProject ap, Boolean forceRebuild, boolean forceVideoProcessing, boolean uploadToo) throws IOException {
		// An IOException from creating the task propagates to the caller.
		MakeAlbumTask makeTask = new MakeAlbumTask(ap, context, window);
		makeTask.setForceRebuild(forceRebuild);
		makeTask.setForceVideoProcessing(forceVideoProcessing);
		makeInBackground(makeTask, uploadToo);
	}

	public void makeInBackground(MakeAlbumTask makeTask, boolean uploadToo) {
		// A project already waiting in the make queue is refused with a status message and a beep
		// instead of being queued again.
		if (maker.getQueuedTasks(makeTask.ap).count() > 0) {
			window.statusBar.setText(Msg.get("ui.projectAlreadyQueued", makeTask.ap.getName()));
			java.awt.Toolkit.getDefaultToolkit().beep();
			return;
		}

		window.progressManager.addTask(makeTask.ts);

		// The upload task is built from the make task's engine so it publishes what that make
		// produces; it is only used when uploadToo is set.
		UploadAlbumTask uploadTask = new UploadAlbumTask(makeTask.getEngine(), window, log);

		// The upload appears in the progress panel at once as waiting, but is submitted to the
		// uploader only from the make task's onDone handler.
		if (uploadToo) {
			uploadTask.ts.setSubMessage(Msg.get("ui.waitingForMake") + "...");
			window.progressManager.addTask(uploadTask.ts);
			makeTask.setChainedTask(uploadTask);
			uploadTask.onDone(() -> {
				if (uploadTask.completedNormally()) {
					updateTable(uploadTask.ap);
				}
			});
			makeTask.onDone(() -> {
				if (makeTask.completedNormally()) {
					updateTable(makeTask.ap);
					uploadTask.ts.setSubMessage(" ");
					String msg = Msg.get("ui.makingAlbumDone", makeTask.ap.getName(), makeTask.getEngine().getStopwatch());
					window.statusBar.setText(msg);
					if (makeTask.ap == window.getCurrentProject())
						window.changeStatus.refresh();
					// The user may cancel the waiting upload while the make runs; it is then not
					// submitted.
					if (!uploadTask.isCancelled())
						uploader.submit(uploadTask);
				}
				else {
					// A failed or cancelled make aborts the waiting upload and removes it from the
					// progress panel.
					uploadTask.abort();
					window.progressManager.removeTask(uploadTask.ts);
				}
			});
		}
		else {
			// Without an upload, the row is refreshed whatever the outcome; only a normal
			// completion shows the status text and a notification whose link opens the made index
			// page.
			makeTask.onDone(() -> {
				updateTable(makeTask.ap);
				if (makeTask.completedNormally()) {
					window.fixUIdisabling();
					String msg = Msg.get("ui.makingAlbumDone", makeTask.ap.getName(), makeTask.getEngine().getStopwatch());
					window.statusBar.setText(msg);
					if (makeTask.ap == window.getCurrentProject())
						window.changeStatus.refresh();
					JNotification n = new JNotification(msg + ". <a href=\"about:blank\">" + Msg.get("ui.preview") + "</a>", JNotification.Type.INFO);

					n.onLinkClicked((he) -> {
						try {
							n.setDismissed(true);
							File outputDir = makeTask.getEngine().getOutputDir();
							// The index file name is the engine's index page name plus its page
							// extension, inside the output directory.
							File indexFile = new File(outputDir, makeTask.engine.getIndexPageName() + makeTask.getEngine().getPageExtension());
							window.openInBrowser(makeTask.ap, indexFile.toURI().toURL(), null);
						}
						catch (MalformedURLException ex) {
							Debug.showErrorDialog(window, ex);
						}
					});
					n.setExpiration(8);
					n.setDismissed(true);
					showNotification(n);
				}
			});
		}

		// Submitted only after the onDone handlers are attached, so a task that finishes quickly
		// still runs them.
		maker.submit(makeTask);
	}

	/**
	 * Uploads a stored project without making it first. Unlike uploadInBackground it does not
	 * check the upload queue for duplicates. An IOException creating the task is shown in a
	 * dialog.
	 */
	public void uploadProjectInBackground(AlbumProject ap) {
		try {
			UploadAlbumTask uploadTask = new UploadAlbumTask(ap, context, window, log);

			uploadTask.onDone(() -> {
				if (uploadTask.completedNormally()) {
					updateTable(uploadTask.ap);
				}
			});

			window.progressManager.addTask(uploadTask.ts);
			uploader.submit(uploadTask);
		}
		catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	public void uploadInBackground(AlbumBean engine) {
		// Refuses, with a status message and a beep, when the engine's current project already has
		// a queued upload.
		if (uploader.getQueuedTasks(engine.getCurrentProject()).count() > 0) {
			window.statusBar.setText(Msg.get("ui.projectAlreadyQueued", engine.getCurrentProject().getName()));
			java.awt.Toolkit.getDefaultToolkit().beep();
			return;
		}

		UploadAlbumTask uploadTask = new UploadAlbumTask(engine, window, log);

		uploadTask.onDone(() -> {
			if (uploadTask.completedNormally()) {
				updateTable(uploadTask.ap);
			}
		});

		window.progressManager.addTask(uploadTask.ts);
		uploader.submit(uploadTask);
	}

	List<AlbumProject> getSelectedProjects() {
		ArrayList<AlbumProject> selectedProjects = new ArrayList<>();
		// Selected rows are view indices and must be converted because the sorter may reorder
		// rows.
		for (int i : table.getSelectedRows())
			selectedProjects.add(model.getProject(table.convertRowIndexToModel(i)));
		return selectedProjects;
	}

	/**
	 * Reselects rows whose project names are stored as keys under "selectedProjects". Matching is
	 * by name, so all projects sharing a stored name are selected. Each match's model index is
	 * converted to a view index before selecting.
	 */
	private void loadSelection() {
		try {
			Set<String> selected = new HashSet<String>(Arrays.asList(prefs.node("selectedProjects").keys()));
			final ListSelectionModel selModel = table.getSelectionModel();
			selModel.clearSelection();
			for (int i = 0; i < model.projects.size(); i++) {
				AlbumProject ap = model.getProject(i);
				if (selected.contains(ap.getName())) {
					int viewIndex = table.convertRowIndexToView(i);
					table.getSelectionModel().addSelectionInterval(viewIndex, viewIndex);
				}
			}

		}
		catch (BackingStoreException ex) {
			Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			getRootPane().setDefaultButton(makeButton);
			// Resetting dialogOpenDate here moves the green-highlight cut-off to this showing.
			dialogOpenDate = new Date();
			// The group is reloaded and the stored selection restored on show. dialogOpenDate is
			// reset on show, which moves the green highlight cut-off.
			setProjectGroup(projectGroupSelector.getSelectedGroup());
			loadSelection();
		}

		super.setVisible(visible);
	}

	private void init(MileNixContext context) {
		Msg.maintainTranslated(this);

		// Starts from a copy of the current group's projects.
		model = new AlbumProjectModel(new ArrayList<>(ProjectGroups.getInstance().getCurrentGroup().getProjects()));
				
		JMenuBar menuBar = new JMenuBar();

		menuBar.add(fileMenu);
		menuBar.add(viewMenu);
		fileMenu.add(openProjectListFileAction);
		viewMenu.add(clearListAction);
		viewMenu.add(restoreListAction);
		setJMenuBar(menuBar);

		dialogOpenDate = new Date();
		setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());

		projectGroupSelector.setSelectedItem(ProjectGroups.getInstance().getCurrentGroup());

		table = new JTable(model) {

			// The preferred viewport width follows the table's full width, so pack can size the
			// window to show every column when auto-resize is off.
			public Dimension getPreferredScrollableViewportSize() {
				return (new Dimension(super.getPreferredSize().width, super.getPreferredScrollableViewportSize().height));
			}

		};

		sorter = new TableRowSorter<>(model);
		// Sorts names case-insensitively.
		sorter.setComparator(0, (AlbumProject p1, AlbumProject p2) -> p1.getName().compareToIgnoreCase(p2.getName()));
		table.setRowSorter(sorter);
		
		// Rows are the icon height plus 2 pixels.
		table.setRowHeight(AlbumProject.iconSize.height + 2);

		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click opens the project under the pointer in the main window.
				if (e.getClickCount() == 2) {
					int rowAtPoint = table.rowAtPoint(e.getPoint());
					projectAtPoint = model.getProject(table.convertRowIndexToModel(rowAtPoint));
					openProjectAction.actionPerformed(null);
				}
			}

		});

		// Type-to-find over the visible rows. getFocusedName reports the selected project's name,
		// or null when no row is selected.
		typeNavigator = new TypeNavigator(table) {

			@Override
			public String getFocusedName() {
				int selectedRow = table.getSelectedRow();
				return selectedRow != -1 ? model.getProject(table.convertRowIndexToModel(selectedRow)).getName() : null;
			}

			// Searches forward from the row after the selection to the end, then wraps from the
			// top to the selected row, selecting and scrolling to the first name that matches;
			// with no match it beeps. Loop indices are view rows and are converted to model rows
			// to read names.
			@Override
			public void focusNextMatching(String prefix) {
				int selectedRow = table.getSelectedRow();
				if (selectedRow == -1)
					selectedRow = 0;
				for (int i = table.getSelectedRow() + 1; i < model.getRowCount(); i++) {
					if (isMatch(model.getProject(table.convertRowIndexToModel(i)).getName())) {
						table.getSelectionModel().setSelectionInterval(i, i);
						table.scrollRectToVisible(table.getCellRect(i, 0, true));
						return;
					}
				}
				for (int i = 0; i < selectedRow; i++) {
					if (isMatch(model.getProject(table.convertRowIndexToModel(i)).getName())) {
						table.getSelectionModel().setSelectionInterval(i, i);
						table.scrollRectToVisible(table.getCellRect(i, 0, true));
						return;
					}
				}
				java.awt.Toolkit.getDefaultToolkit().beep();
			}
		};

		popup.add(applyCurrentSettingsAction);
		popup.add(changeToAVIFAction);
		popup.addSeparator();

		popup.add(makeInBackgroundAction);
		popup.add(makeAndUploadInBackgroundAction);
		popup.add(uploadInBackgroundAction);
		popup.addSeparator();
		popup.add(openProjectAction);
		popup.add(viewLocalAlbumAction);
		popup.add(viewPublishedAlbumAction);

		popup.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Deferred to a later event, after the popup has been placed, so its origin can be
				// mapped into table coordinates to find the row under it. If no row is there,
				// projectAtPoint keeps its previous value.
				SwingUtilities.invokeLater(() -> {
					int rowAtPoint = table.rowAtPoint(SwingUtilities.convertPoint(popup, new Point(0, 0), table));
					if (rowAtPoint > -1) {
						projectAtPoint = model.getProject(table.convertRowIndexToModel(rowAtPoint));
						String url = getAlbumURL(projectAtPoint);
						viewPublishedAlbumAction.setEnabled(url != null);
					}
				});
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {

			}

		});
		table.setComponentPopupMenu(popup);

		// Only columns with a renderer get their renderer and minimum width set here.
		for (int colIndex = 0; colIndex < model.cols.length; colIndex++) {
			if (model.cols[colIndex].renderer != null) {
				TableColumn column = table.getColumnModel().getColumn(colIndex);
				column.setCellRenderer(model.cols[colIndex].renderer);
				if (model.cols[colIndex].minWidth > 0)
					column.setMinWidth(model.cols[colIndex].minWidth);
			}
		}

		// Deferred so the saved bounds and column widths apply after the table exists on screen;
		// the window is packed only when no saved bounds were found.
		SwingUtilities.invokeLater(() -> {
			boolean boundsLoaded = WindowUtilities.loadBounds(this);
			TableColumnAdjuster2.adjustColumnWidths(table);
			if (!boundsLoaded)
				pack();
		});

		JComponent content = (JComponent) getContentPane();

		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));

		JFileDropPanel topSection = new JFileDropPanel(new BorderLayout());
		JPanel bottomPanel = new JPanel(new BorderLayout());

		prompt.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));

		JPanel controls = new JPanel(new RiverLayout2());

		controls.add(locationLabel);
		controls.add(projectGroupSelector);
		controls.add("br", prompt);
		controls.add("br", prompt2);
		controls.add("br", Box.createVerticalStrut(12));

		content.add(controls, BorderLayout.NORTH);

		// Only the first dropped file is used. A plain file is read as a list of project paths; a
		// directory is treated as a project group rooted there. Any failure is shown in a friendly
		// error dialog.
		FileDropListener fileDropListener = e -> {
			try {
				File droppedFile = e.getFirstFile();
				if (!droppedFile.isDirectory()) {
					openProjectListFile(droppedFile);
				}
				else {
					model.clear();
					ProjectGroup droppedGroup = ProjectGroup.createInstance(() -> droppedFile);
					for (AlbumProject ap : droppedGroup.getProjects())
						model.addProject(ap);
				}
			}
			catch (Exception ex) {
				Debug.showFriendlyErrorDialog(this, ex);
			}
		};

		topSection.addFileDropListener(fileDropListener);

		topSection.add(new JScrollPane(table));

		logArea.setEditable(false);

		// Autoflushing stream into logArea; it is handed to every upload task created here.
		log = new PrintStream(new ConsoleStream(logArea), true);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		// Enter triggers Make until a batch is queued, which moves the default to Close.
		getRootPane().setDefaultButton(makeButton);
		buttonPanel.add(makeButton);
		buttonPanel.add(makeAndUploadButton);
		buttonPanel.add(uploadButton);
		buttonPanel.add(closeButton);

		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		add(topSection);

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				handleClose();
			}

		});

		ContextHelp help = ContextHelp.getInstance();
		help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
		help.add((JComponent) getContentPane(), "MultiMaker");

		// The three batch actions start disabled and are enabled by the selection listener
		// whenever at least one row is selected.
		makeSelectedAction.setEnabled(false);
		makeAndUploadAction.setEnabled(false);
		uploadSelectedAction.setEnabled(false);

		table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
			int[] selRows = table.getSelectedRows();
			makeSelectedAction.setEnabled(selRows.length > 0);
			makeAndUploadAction.setEnabled(selRows.length > 0);
			uploadSelectedAction.setEnabled(selRows.length > 0);
		});

		loadSelection();

		// One progress entry covers all change checks and appears only if a check runs longer than
		// 3 seconds. Aborting it removes the entry and shuts down the pool, interrupting scans in
		// progress, then creates a new pool for later polls.
		AbortableBackgroundTask abt = new AbortableBackgroundTask(window.progressManager, Msg.get("ui.monitorChanges"));

		abt.setMillisToPopup(3000);
		abt.onAbort(() -> {
			abt.removeTaskStatus();
			changeCheckingPool.shutdownNow();
			changeCheckingPool = new ForkJoinPool(4);
		});
		// Starts 5 seconds after opening and then runs 10 seconds after each poll ends. Every
		// project in every group is checked except those with a task in the make queue and the
		// main window's current project; only projects with makeOnChange are scanned.
		changeChecker.scheduleWithFixedDelay(() -> {
			try {
				ProjectGroups.getInstance().groups().forEach(pg -> {
					// Catching here keeps the schedule running, because an exception escaping a
					// scheduleWithFixedDelay task cancels all later runs; a concurrent
					// modification just ends this pass, and the next poll retries.
					try {
						for (AlbumProject ap : pg.getProjects()) {
							if (maker.getTasks(ap).count() > 0)
								continue;
							if (ap.equals(window.albumExplorer.albumManager.getCurrentProject()))
								continue;
							Long lastMade = ap.getRootFolder().getProperties().get("lastMadeDate", 0L);
							if (lastMade != null && ap.getRootFolder().getProperties().get("makeOnChange", false)) {
								abt.call(() -> {
									try {
										abt.setSubMessage(ap.getName());
										long lastModified = MileNixUtilities.deepLastModified(ap.getRootFolder(), changeCheckingPool);
										// When files are newer than the last make, rescans every 3
										// seconds until two scans agree, so copying can finish
										// before the rebuild. Example: lastMade 100, scans give
										// 200, then 250, then 250; the loop stops at the second
										// 250 and the make is queued.
										if (lastModified > lastMade) {
											long newLastModified = lastModified;
											do {
												lastModified = newLastModified;
												Thread.sleep(3000);
												newLastModified = MileNixUtilities.deepLastModified(ap.getRootFolder(), changeCheckingPool);
											}
											while (newLastModified > lastModified);
											// uploadOnChange decides whether the rebuild is
											// chained with an upload.
											boolean uploadToo = ap.getRootFolder().getProperties().get("uploadOnChange", false);
											String msg = uploadToo ? Msg.get("ui.changesDetectedMakingAndUploadingMessage", ap.getName()) : Msg.get("ui.changesDetectedMakingMessage", ap.getName());
											JNotification n = new JNotification(msg, JNotification.Type.INFO);
											n.setExpiration(4);
											showNotification(n);
											// Goes through makeInBackground, so a project queued
											// in the meantime is refused, not queued twice.
											makeProjectInBackground(ap, false, false, uploadToo);
										}
									}
									catch (OperationAbortedException e) {
										window.statusBar.setText(Msg.get("ui.taskAborted", Msg.get("ui.monitorChanges")));
									}
									catch (IOException e) {
										MileNix.logger.fine(e.getMessage());
									}
									return null;
								});
							}
						}
					}
					catch (ConcurrentModificationException e) {
					}
					catch (Exception e) {
						e.printStackTrace(System.err);
					}
				});
			}
			catch (ConcurrentModificationException e) {
			}
		} , 5, 10, TimeUnit.SECONDS);

		// The cached script environment is discarded whenever a skin or a project is loaded in the
		// main frame.
		context.getFrame().addPropertyChangeListener("skinLoaded", (pce) -> {
			sharedScriptEnvironment = null;
		});

		context.getFrame().addPropertyChangeListener("projectLoaded", (pce) -> {
			sharedScriptEnvironment = null;
		});

		// F7 opens the console window from this window too.
		getLayeredPane().registerKeyboardAction(context.getFrame().actions.showConsoleWindowAction, "showConsole", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Replaces the stored selection with the names of the currently selected projects, then saves
	 * the window bounds. A BackingStoreException is logged and the bounds are then not saved.
	 */
	private void handleClose() {
		try {
			Preferences node = prefs.node("selectedProjects");
			node.clear();
			for (AlbumProject ap : getSelectedProjects()) {
				node.putBoolean(ap.getName(), true);
			}
			WindowUtilities.saveBounds(this);
		}
		catch (BackingStoreException ex) {
			Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

}
