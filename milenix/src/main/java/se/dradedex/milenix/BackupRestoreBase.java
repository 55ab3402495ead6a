/*
 * Provides the shared window for choosing album projects to back up or restore. It holds a
 * sortable, multi-select table of projects, a backup-directory field, an include-linked-files
 * checkbox and a right-click menu. init must run after construction to build the table, controls
 * and layout. The table is then filled through AlbumProjectModel.setData, which re-applies the
 * project selection saved in preferences. Closing the window, by the close action or the title
 * bar, hides it and writes the directory, checkbox state, selected project names and window bounds
 * to the user preferences node. Date cells highlight any date later than the moment the window was
 * last shown.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.milenix.util.Func;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.TableColumnAdjuster2;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The constructor only records the context and the main frame. init has to run before the window
 * is shown, because setVisible uses the table that init creates.
 */
public abstract class BackupRestoreBase extends JFrame {
    /**
     * Display text of the platform's menu-shortcut modifier, passed as the argument of the prompt
     * message; it is declared above prompt so it is already set when prompt's initializer runs.
     */
    protected final String CTRL_KEY = InputEvent.getModifiersExText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

    /**
     * Per-user preferences node that holds the backup directory, the linked-files flag and, in a
     * child node, the selected projects.
     */
    protected final Preferences prefs = Preferences.userNodeForPackage(BackupRestoreBase.class);

    /**
     * Name of the child preferences node whose keys are the names of the selected projects; only
     * the presence of a key matters, and the stored value is never read.
     */
    protected static final String BACKUP_PROJECTS_KEY = "backupProjects";

    protected static final String BACKUP_DIRECTORY_KEY = "backupDirectory";
    protected static final String INCLUDE_LINKED_FILES_KEY = "includeLinkedFiles";

    /**
     * Main frame taken from the context in the constructor; the popup actions load projects and
     * open albums through it.
     */
    MileNixFrame window;
    /**
     * Replaced by the constructor's context argument, since field initializers run before the
     * constructor body.
     */
    MileNixContext context = MileNixContext.getConsoleInstance();

    protected AlbumProjectModel model;
    protected JTable table;
    protected JPopupMenu popup = new JPopupMenu();
    /**
     * Reset each time the window is shown; dateCellRenderer highlights dates later than this, such
     * as a backup made while the window is open.
     */
    protected Date dialogOpenDate;
    /**
     * Project under the right-click popup, set by the popup listener and read by the popup
     * actions. It is null until a popup first opens over a row, and it keeps its old value when a
     * popup opens over empty space.
     */
    protected AlbumProject projectAtPoint;
    protected TableRowSorter<AlbumProjectModel> sorter;

    /**
     * Placed along the bottom edge of the window by init.
     */
    protected JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

    @Text("ui.backupDirectory")
    JLabel backupDirectoryLabel = new JLabel();
    @ToolTipText("ui.chooseDirectoryToolTip")
    JTextField backupDirectory = new JSmartTextField();
    @ToolTipText("ui.chooseDirectoryToolTip")
    JFileSelector backupDirectorySelector = new JFileSelector(backupDirectory);

    @Text("ui.includeLinkedFiles")
    JCheckBox includeLinkedFiles = new JCheckBox();

    /**
     * Picks the backup or the restore prompt by whether this instance is a JBackupFrame, inserting
     * CTRL_KEY into the message.
     */
    @se.dradedex.util.annotations.Icon("16x16/lightbulb.svg")
    JLabel prompt = new JLabel(Msg.get(this instanceof JBackupFrame ? "ui.backupPrompt" : "ui.restorePrompt", CTRL_KEY));

    /**
     * Opens the directory typed in the backup field with the desktop's default handler; an
     * IOException is logged and its message shown in a dialog.
     */
    @Text("edit.open")
    Action openBackupDirectoryAction = new LambdaAction(ae -> {
        try {
            Desktop.getDesktop().open(new File(backupDirectory.getText()));
        } catch (IOException ex) {
            Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, ex.getMessage());
        }
    });

    /**
     * Hides the window first, then saves the settings in handleClose, the same steps as closing
     * from the title bar.
     */
    @Text("close")
    Action closeAction = new LambdaAction(ae -> {
        setVisible(false);
        handleClose();
    });

    JButton openBackupDirectoryButton = new JButton(openBackupDirectoryAction);
    JButton closeButton = new JButton(closeAction);

    /**
     * Loads the project last found under the popup into the main frame and brings that frame to
     * the front.
     */
    @Text("ui.openProject")
    Action openProjectAction = new LambdaAction(ae -> {
        AlbumProject ap = projectAtPoint;
        window.loadProject(ap.getProjectFile());
        window.toFront();
    });

    /**
     * Builds a temporary AlbumBean from the project's properties only to learn its output
     * directory, then opens that directory's URL through the main frame.
     */
    @Text("ui.viewAlbumToolTip")
    Action viewLocalAlbumAction = new LambdaAction(ae -> {
        try {
            AlbumProject ap = projectAtPoint;
            AlbumBean tempEngine = new AlbumBean();
            tempEngine.setProperties(ap.getProperties());
            File outputDir = tempEngine.getOutputDir();
            window.openInBrowser(ap, outputDir.toURI().toURL(), null);
        } catch (IOException ex) {
            Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
        }
    });

    /**
     * Repaints the row holding ap by firing an update for its model index; a project not in the
     * model is ignored.
     */
    protected void updateTable(AlbumProject ap) {
        int row = model.getProjectIndex(ap);
        if (row != -1) {
            model.fireTableRowsUpdated(row, row);
        }
    }

    /**
     * Builds the table, sorter, type-ahead search and popup, restores the saved directory and
     * checkbox, lays out the window and registers F7. It creates model and table, so the other
     * methods here that touch them depend on it having run.
     */
    protected void init() {
        dialogOpenDate = new Date();
        setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
        model = new AlbumProjectModel(new ArrayList<>());
        // Makes the scroll pane ask for the table's full preferred width, so all columns fit,
        // while keeping the default viewport height.
        table = new JTable(model) {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                return new Dimension(super.getPreferredSize().width, super.getPreferredScrollableViewportSize().height);
            }
        };
        // Binds Enter to no action, so it no longer moves the selection down a row.
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
        sorter = new TableRowSorter<>(model);
        // Column 0 holds AlbumProject objects, so it is sorted by name ignoring case: "alps" comes
        // before "Berlin".
        sorter.setComparator(0, (AlbumProject p1, AlbumProject p2) -> p1.getName().compareToIgnoreCase(p2.getName()));
        table.setRowSorter(sorter);
        // Two pixels taller than the project icons shown in the name column.
        table.setRowHeight(AlbumProject.iconSize.height + 2);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // getFocusedName gives the selected project's name, or null with no selection, and
        // focusNextMatching selects the next row whose name isMatch accepts.
        new TypeNavigator(table) {
            @Override
            public String getFocusedName() {
                int selectedRow = table.getSelectedRow();
                return (selectedRow != -1) ? model.getProject(table.convertRowIndexToModel(selectedRow)).getName() : null;
            }

            @Override
            public void focusNextMatching(String prefix) {
                int selectedRow = table.getSelectedRow();
                // With no selection the forward search is skipped and the wrap-around loop
                // checks every row from view row 0.
                if (selectedRow == -1) {
                    selectedRow = model.getRowCount();
                }
                // The loops run over view rows and convert each to a model index to read the name,
                // while selection and scrolling use the view index; with five rows and row 2
                // selected, rows 3 and 4 are tried here and rows 0 and 1 below.
                for (int i = selectedRow + 1; i < model.getRowCount(); i++) {
                    if (isMatch(model.getProject(table.convertRowIndexToModel(i)).getName())) {
                        table.getSelectionModel().setSelectionInterval(i, i);
                        table.scrollRectToVisible(table.getCellRect(i, 0, true));
                        return;
                    }
                }
                // The wrap-around stops before the selected row; a beep means no match in the
                // rows searched.
                for (int i = 0; i < selectedRow; i++) {
                    if (isMatch(model.getProject(table.convertRowIndexToModel(i)).getName())) {
                        table.getSelectionModel().setSelectionInterval(i, i);
                        table.scrollRectToVisible(table.getCellRect(i, 0, true));
                        return;
                    }
                }
                Toolkit.getDefaultToolkit().beep();
            }
        };
        popup.add(openProjectAction);
        popup.add(viewLocalAlbumAction);
        popup.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Queued with invokeLater so it runs after the popup is shown; the popup's
                // top-left corner, converted to table coordinates, picks the row the menu opened
                // over.
                SwingUtilities.invokeLater(() -> {
                    int rowAtPoint = table.rowAtPoint(SwingUtilities.convertPoint(popup, new Point(0, 0), table));
                    if (rowAtPoint > -1) {
                        projectAtPoint = model.getProject(table.convertRowIndexToModel(rowAtPoint));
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
        // Applies each column descriptor's renderer and minimum width; a null renderer or a width
        // of zero leaves the table's default. Column model indices match cols because the table
        // built its columns from this model.
        for (int colIndex = 0; colIndex < model.cols.length; colIndex++) {
            TableColumn column = table.getColumnModel().getColumn(colIndex);
            if (model.cols[colIndex].renderer != null) {
                column.setCellRenderer(model.cols[colIndex].renderer);
            }
            if (model.cols[colIndex].minWidth > 0) {
                column.setMinWidth(model.cols[colIndex].minWidth);
            }
        }
        // Sizes the columns after the minimum widths are in place.
        TableColumnAdjuster2.adjustColumnWidths(table);

        // Default backup location is a mileNix-backup folder in the user's home directory, used
        // until the user saves another.
        File defBackupDirectory = new File(System.getProperty("user.home"), "mileNix-backup");
        backupDirectory.setText(prefs.get(BACKUP_DIRECTORY_KEY, defBackupDirectory.getAbsolutePath()));
        backupDirectorySelector.setDirectories(true);
        // Linked files are included unless an unchecked box was saved.
        includeLinkedFiles.setSelected(prefs.getBoolean(INCLUDE_LINKED_FILES_KEY, true));

        // Layout
        JComponent content = (JComponent) getContentPane();
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        ControlPanel controls = new ControlPanel();
        prompt.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        controls.add("br", backupDirectoryLabel);
        controls.add("tab hfill", backupDirectory);
        controls.add(backupDirectorySelector);
        controls.add(openBackupDirectoryButton);
        controls.add("br", includeLinkedFiles);
        // Hook for subclasses to add their controls between the linked-files checkbox and the
        // prompt.
        addAdditionalControls(controls);
        controls.add("p", prompt);
        controls.add("br hfill vfill", new JScrollPane(table));
        content.add(controls, BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);

        // Closing from the title bar follows the same hide-then-save order as closeAction.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                setVisible(false);
                handleClose();
            }
        });

        // Runs while the model is still empty, so it selects nothing; setData and the subclasses
        // load the saved selection again once the projects are listed.
        loadSelection();

        // Add F7 key
        getLayeredPane().registerKeyboardAction(context.getFrame().actions.showConsoleWindowAction, "showConsole", 
                KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Selects every row whose project name is a key of the saved selection node, matching names
     * exactly. Model indices are converted to view indices because the table may be sorted. The
     * node is read before the selection is cleared, so a backing-store failure is only logged and
     * leaves the current selection as it was.
     */
    protected void loadSelection() {
        try {
            Set<String> selected = new HashSet<>(Arrays.asList(prefs.node(BACKUP_PROJECTS_KEY).keys()));
            ListSelectionModel selModel = table.getSelectionModel();
            selModel.clearSelection();
            for (int i = 0; i < model.projects.size(); i++) {
                AlbumProject ap = model.getProject(i);
                if (selected.contains(ap.getName())) {
                    int viewIndex = table.convertRowIndexToView(i);
                    table.getSelectionModel().addSelectionInterval(viewIndex, viewIndex);
                }
            }
        } catch (BackingStoreException ex) {
            Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    boolean firstOpen = true;

    /**
     * Showing the window resets dialogOpenDate, so only dates after the latest showing are
     * highlighted; focus is requested on the table whether showing or hiding.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            dialogOpenDate = new Date();
        }
        super.setVisible(visible);
        table.requestFocusInWindow();
    }

    /**
     * Empty by default; init calls it once while laying out the controls.
     */
    protected void addAdditionalControls(ControlPanel controls) {
    }

    /**
     * Describes one table column: header name, tooltip, value class, getter, optional setter,
     * renderer and minimum width. The renderer, setter, toolTip and minWidth methods return this
     * so they can be chained after the constructor.
     */
    protected static class Column<T> {

        String name;
        String toolTip;
        Class<T> type;
        Func<AlbumProject, T> getter;
        BiConsumer<AlbumProject, T> setter;
        TableCellRenderer renderer;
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

        /**
         * A column is editable only when a setter was given.
         */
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
     * Inner class so its column list can use the frame's renderers, which are set when the frame
     * is constructed, before init creates the model. Rows keep the list's order; the sorter
     * handles display order.
     */
    public class AlbumProjectModel extends AbstractTableModel {

        protected List<AlbumProject> projects;
        /**
         * Four columns: the project itself, drawn by albumProjectRenderer; the parent directory of
         * the project's root folder; and the last-made and last-backup dates. A missing date
         * property defaults to 0, giving a Date at the epoch that dateCellRenderer shows as blank.
         */
        private final Column[] cols = {
            new Column<AlbumProject>(Msg.get("edit.name"), AlbumProject.class, ap -> ap).renderer(albumProjectRenderer).minWidth(200),
            new Column<String>(Msg.get("ui.location"), String.class, ap -> ap.getRootFolder().getFile().getParentFile().getAbsolutePath()).minWidth(300),
            new Column<Date>(Msg.get("ui.lastMade"), Date.class, ap -> new Date(ap.getRootFolder().getProperties().get("lastMadeDate", 0L))).renderer(dateCellRenderer).minWidth(190),
            new Column<Date>(Msg.get("ui.lastBackup"), Date.class, ap -> new Date(ap.getRootFolder().getProperties().get("lastBackupDate", 0L))).renderer(dateCellRenderer).minWidth(190)
        };

        public AlbumProjectModel(List<AlbumProject> projects) {
            this.projects = projects;
        }

        /**
         * Linear search by equals; returns the first matching index, or -1.
         */
        int getProjectIndex(AlbumProject project) {
            int i = 0;
            for (AlbumProject ap : projects) {
                if (ap.equals(project)) {
                    return i;
                }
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

        /**
         * A null value is shown as an empty string. Any exception from a getter is logged and also
         * yields an empty string, so one bad project does not stop the table from painting.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            try {
                AlbumProject ap = projects.get(rowIndex);
                Object val = cols[columnIndex].getter.apply(ap);
                if (val == null) {
                    val = "";
                }
                return val;
            } catch (Exception ex) {
                Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
                return "";
            }
        }

        public AlbumProject getProject(int rowIndex) {
            return projects.get(rowIndex);
        }

        /**
         * Appends at the end and reports the one inserted row at that index.
         */
        public void addProject(AlbumProject row) {
            int index = projects.size();
            projects.add(row);
            fireTableRowsInserted(index, index);
        }

        public void clear() {
            projects.clear();
            fireTableDataChanged();
        }

        /**
         * Null or unknown projects are ignored.
         */
        private void removeProject(AlbumProject row) {
            if (row != null) {
                int rowIndex = getProjectIndex(row);
                if (rowIndex >= 0) {
                    projects.remove(rowIndex);
                    fireTableRowsDeleted(rowIndex, rowIndex);
                }
            }
        }

        /**
         * JTable only calls this for cells isCellEditable accepts, which are the columns with a
         * setter.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            AlbumProject ap = projects.get(rowIndex);
            cols[columnIndex].setter.accept(ap, aValue);
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        /**
         * The given list becomes the model's backing list. The sorter is refreshed before
         * loadSelection so the saved selection is mapped through the new view order.
         */
        public void setData(List<AlbumProject> data) {
            projects = data;
            fireTableDataChanged();
            sorter.allRowsChanged();
            loadSelection();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return cols[columnIndex].isEditable();
        }

    }

    /**
     * Draws the project's name with its icon, falling back to the new-project icon while ap.icon
     * is null. The forIcon callback swaps in the icon it receives; when that icon was not cached,
     * updateTable fires a row update so the table repaints the row.
     */
    protected final DefaultTableCellRenderer albumProjectRenderer = new DefaultTableCellRenderer() {

        private final ImageIcon newAlbumProjectIcon = Icons.getIcon("big.newAlbumProject");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, final int column) {
            final AlbumProject ap = (AlbumProject) value;
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, ap.getName(), isSelected, hasFocus, row, column);
            label.setIcon(ap.icon != null ? ap.icon : newAlbumProjectIcon);
            ap.forIcon((icon, cached) -> {
                label.setIcon(icon);
                if (!cached) {
                    updateTable(ap);
                }
            });
            return label;
        }
    };

    // Renderer for Date types displays friendly dates
    private final DefaultTableCellRenderer dateCellRenderer = new DefaultTableCellRenderer() {
        // One label reused for every date cell. Each call copies opacity and colours from the
        // default rendering and resets the border, so one cell's highlight does not carry over to
        // the next.
        private final JLabel label = new JLabel();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel template = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof Date) {
                Date date = (Date) value;
                // A time of 0, the default for a missing date, is shown as blank.
                label.setText((date.getTime() != 0L) ? formatDate(date) : "");
                label.setOpaque(template.isOpaque());
                label.setForeground(template.getForeground());
                label.setBackground(template.getBackground());
                label.setBorder(null);
                // Dates later than the latest showing of the window get a green inset line border
                // and green text.
                if (date.after(dialogOpenDate)) {
                    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                            BorderFactory.createLineBorder(Color.green.darker())));
                    label.setForeground(Color.green.darker());
                }
                return label;
            }
            // Non-date values, such as the empty string getValueAt returns on error, use the
            // default rendering.
            return template;
        }
    };

    /**
     * Formats with the configured date formatter; null gives an empty string.
     */
    private static String formatDate(Date date) {
        return date != null ? Config.getConfig().getDateFormatter().format(date) : "";
    }

    /**
     * Saves the directory text, the checkbox and the selected project names, then the window
     * bounds. The selection node is cleared first so projects no longer selected are dropped. If
     * clearing fails, the error is logged and neither the selection nor the bounds are saved.
     */
    private void handleClose() {
        try {
            prefs.put(BACKUP_DIRECTORY_KEY, backupDirectory.getText());
            prefs.putBoolean(INCLUDE_LINKED_FILES_KEY, includeLinkedFiles.isSelected());

            // Save selected projects
            Preferences node = prefs.node(BACKUP_PROJECTS_KEY);
            node.clear();
            for (AlbumProject ap : getSelectedProjects()) {
                node.putBoolean(ap.getName(), true);
            }

            WindowUtilities.saveBounds(this);
        } catch (BackingStoreException ex) {
            Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the selected projects in view order, converting each view row to its model index.
     */
    List<AlbumProject> getSelectedProjects() {
        ArrayList<AlbumProject> selectedProjects = new ArrayList<>();
        for (int index : table.getSelectedRows()) {
            selectedProjects.add(model.getProject(table.convertRowIndexToModel(index)));
        }
        return selectedProjects;
    }

    /**
     * Takes the main frame from the context; init is not called here.
     */
    public BackupRestoreBase(String title, MileNixContext context) {
        super(title);
        window = context.getFrame();
        this.context = context;
    }
}
