/*
 * Builds the album settings dialog: a button bar of tabs whose Swing controls hold the settings
 * that the owning MileNixFrame reads and writes. The constructor stores the frame and runs init,
 * which wires the listeners and lays out each panel. init adds none of the top-level tabs:
 * populateWithDefaultTabs must be called for them, and setTexts fills labels, tooltips and the
 * translated combo lists. Edits, drops and chooser picks on the two directory fields go back to
 * the frame through directorySelected, and the OK action hides the dialog before calling back into
 * the frame. setSkinUI swaps a skin tab in and out, and the button bar's change listener tells the
 * frame when that tab is entered or left.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DimensionFormatter;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.component.buttonbar.PercentLayout;
import se.dradedex.dnd.FileDropEvent;
import se.dradedex.dnd.FileDropListener;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.util.Debug;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;

/**
 * Settings dialog tied to one MileNixFrame and acting as a JComponentHolder. Most controls are
 * package-private fields, so other classes in this package can read and set them directly.
 */
public class JSettingsWindow extends JSmartDialog implements JComponentHolder {

    /**
     * Owning frame, assigned in the constructor before init runs. init and many listeners call
     * back into it for scanning, messages, preferences, the engine and the actions.
     */
    public MileNixFrame parent;

    /**
     * Clamps the preferred size to the screen. Both rectangles start at the origin, so their
     * intersection keeps the smaller width and the smaller height. For example, a preferred
     * 1400x900 on a 1280x800 screen gives 1280x800, while 900x600 stays 900x600. pack() in init
     * uses this size, so an expanded panel never makes the dialog larger than the screen.
     */
    public Dimension getPreferredSize() {
        Rectangle win = new Rectangle(super.getPreferredSize());
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        return win.intersection(screen).getSize();
    }

    /**
     * Editor for the editable size combos. It edits through a JFormattedTextField driven by
     * DimensionFormatter, and it hands the combo a reformatted string rather than the raw typed
     * text.
     */
    private static class DimensionComboBoxEditor extends BasicComboBoxEditor {

        /**
         * Nine columns is the editor's preferred width. On platforms other than Mac the field's
         * own border is dropped, so it shows no border of its own inside the combo.
         */
        protected JTextField createEditorComponent() {
            JTextField editor = new JFormattedTextField(new DimensionFormatter());
            editor.setColumns(9);
            if (!Platform.isMac()) {
                editor.setBorder(null);
            }
            return editor;
        }

        /**
         * Parses the typed text and formats it back, so the item the combo stores is the
         * formatter's own string form of the typed value.
         */
        public Object getItem() {
            try {
                JFormattedTextField f = (JFormattedTextField)editor;
                // The field is cast on each call. If the editor is not a JFormattedTextField, the
                // ClassCastException branch below applies.
                return f.getFormatter().valueToString(f.getFormatter().stringToValue(editor.getText()));
            } catch (ParseException ex) {
                // Unparseable text falls back to the basic editor's result, so the combo stores
                // that instead of a formatted value.
                return super.getItem();
            } catch (ClassCastException ex) {
                return super.getItem();
            }
        }
    }

    /**
     * Top-level tab container. It stays empty until populateWithDefaultTabs adds the fixed tabs or
     * setSkinUI adds the skin tab.
     */
    JButtonBarPane buttonBarPane = new JButtonBarPane();
    ControlPanel generalPanel = new ControlPanel();
    private ControlPanel imagesPanel = new ControlPanel();
    /**
     * Built at field initialisation, so MileNixContext must already be available when the window is
     * constructed.
     */
    private ControlPanel widgetsPanel = new JWidgetSettingsPanel(MileNixContext.getInstance());
    private ControlPanel pagesPanel = new ControlPanel();
    /**
     * Holds the four advanced sub-tabs (general, metadata, naming, user variables), added in that
     * order in init. renameAdvancedTab looks them up here.
     */
    private JTabbedPane advancedPanel = new JTabbedPane();
    private ControlPanel advGeneralPanel = new ControlPanel();
    private ControlPanel advMetadataPanel = new ControlPanel();
    private ControlPanel advNamingPanel = new ControlPanel();
    private ControlPanel advUserVariablesPanel = new ControlPanel();
    /**
     * BorderLayout host for the current skin UI. It is a tab in buttonBarPane only while setSkinUI
     * holds a non-null panel.
     */
    JPanel skinSettingsPanel = new JPanel();
    /**
     * The six linking-guide pictures, loaded from the classpath relative to this class.
     * updateLinkingGuide picks one from the state of the slides checkbox and the linking radio
     * buttons.
     */
    private ImageIcon thumbnailsSlideIcon = new ImageIcon(getClass().getResource("images/linking/thsd.png"));
    private ImageIcon thumbnailsSlideOriginalIcon = new ImageIcon(getClass().getResource("images/linking/thsdor.png"));
    private ImageIcon thumbnailsSlideHiResIcon = new ImageIcon(getClass().getResource("images/linking/thsdhi.png"));
    private ImageIcon thumbnailsOriginalIcon = new ImageIcon(getClass().getResource("images/linking/thor.png"));
    private ImageIcon thumbnailsOriginalsNoSlidesIcon = new ImageIcon(getClass().getResource("images/linking/thorns.png"));
    private ImageIcon thumbnailsScaledNoSlidesIcon = new ImageIcon(getClass().getResource("images/linking/thsdns.png"));
    /**
     * Picture shown beside the thumbnail and image size fields in the image bounds group.
     */
    private ImageIcon bboxIcon = new ImageIcon(getClass().getResource("images/bbox.png"));
    /**
     * The top-level tab selected at the last change event. It is null before the first one, and
     * the button-bar listener compares it with the new selection.
     */
    private Component currentPanel;
    /**
     * The skin panel currently placed in skinSettingsPanel, or null. It is guarded by
     * skinUIMonitor inside setSkinUI.
     */
    ControlPanel skinUI = null;
    /**
     * The image effects tab. It reaches the frame's explorer and binder, which the frame builds
     * after this window, so populateWithDefaultTabs creates it.
     */
    public JImageEffectsPanel imageEffectsPanel;

    /**
     * Placed first on the general tab. setTexts passes the relabelling on to it.
     */
    public JGeneralSettingsPanel generalSettings = new JGeneralSettingsPanel();
    JLabel directoryLabel = new JLabel();
    public JSmartTextField directory = new JSmartTextField(30);
    JButton chooseDirectoryButton = new JButton();
    JLabel outputDirectoryLabel = new JLabel();
    JSmartTextField outputDirectory = new JSmartTextField(30);
    JButton chooseOutputDirectoryButton = new JButton();
    JFileDropPanel outputDirectoryPanel = new JFileDropPanel();
    JLabel creditTextLabel = new JLabel();
    /**
     * Offers the AlbumBean.CreditText constants. It is disabled through the link set up with
     * excludeBacklinks in init.
     */
    JComboBox creditText = new JComboBox<>(AlbumBean.CreditText.values());

    JCheckBox copyOriginals = new JCheckBox();
    JCheckBox includeHiResImages = new JCheckBox();
    JCheckBox subdirs = new JCheckBox();

    JCheckBox slides = new JCheckBox();
    JCheckBox excludeBacklinks = new JCheckBox();
    JLabel homepageAddressLabel = new JLabel();
    JBackgroundTextField homepageAddress = new JBackgroundTextField(27);
    JLabel homepageLinkTextLabel = new JLabel();
    JTextField homepageLinkText = new JSmartTextField(27);

    ControlPanel imageLinkingPanel = new ControlPanel();
    /**
     * Starts with the slides-plus-originals picture. It changes once a linking control fires or
     * the pages tab is shown.
     */
    JLabel linkingGuide = new JLabel(thumbnailsSlideOriginalIcon);
    /**
     * At most one of the four linking options can be selected. linkScaled is selected in init, so
     * one choice always starts selected.
     */
    ButtonGroup imageLinking = new ButtonGroup();
    JRadioButton linkOriginals = new JRadioButton();
    JRadioButton linkOriginalsViaScaled = new JRadioButton();
    JRadioButton linkHiResViaScaled = new JRadioButton();
    JRadioButton linkScaled = new JRadioButton();

    ControlPanel imageBoundsPanel = new ControlPanel();
    JLabel thumbSizeLabel = new JLabel();
    /**
     * The trailing "..." entry is not a size. SmartComboBoxModel turns a pick of it into an empty
     * selection so that a custom size can be typed.
     */
    JComboBox thumbSize = new JComboBox<>(new String[]{"240x240", "180x180", "160x160", "124x124", "90x90", "..."});
    JLabel imageSizeLabel = new JLabel();
    JComboBox imageSize = new JComboBox<>(new String[]{"1024x1024", "800x800", "720x720", "640x640", "512x512", "400x400", "..."});

    ControlPanel thumbnailLayoutPanel = new ControlPanel();
    JCollapsiblePanel advancedImagesPanel = new JCollapsiblePanel();
    JLabel imageBackgroundColorLabel = new JLabel();
    JColorSelector imageBackgroundColor = new JColorSelector(new JTextField(6));
    JCheckBox superimposeFilmIcon = new JCheckBox();
    JLabel colsLabel = new JLabel();
    JTextField cols = new JSmartTextField(4);
    JLabel rowsLabel = new JLabel();
    JTextField rows = new JSmartTextField(4);
    ControlPanel imageOrderingPanel = new ControlPanel();
    ControlPanel homepageLinkingPanel = new ControlPanel();
    ControlPanel creditLinksPanel = new ControlPanel();
    /**
     * Empty until setTexts fills it with Item entries for date, name and simple-name ordering.
     */
    JComboBox imageOrdering = new JComboBox<>();
    JCheckBox reverseOrder = new JCheckBox();
    JCheckBox directoriesFirst = new JCheckBox();

    /**
     * Both choosers are parented to this dialog. The image chooser is seeded from the directory
     * field or the "my.pictures.path" system property, and the output chooser from the output
     * field.
     */
    DirectoryChooser directoryChooser = ChooserFactory.createDirectoryChooser(this);
    DirectoryChooser outputDirectoryChooser = ChooserFactory.createDirectoryChooser(this);
    JFileDropPanel directoryDropPanel = new JFileDropPanel();
    JLabel qualityPercentLabel = new JLabel();
    /**
     * JPEG quality from 0 to 100, starting at 75. init sets ticks every 25 and snapping to steps
     * of 5, so reachable values are 0, 5, …, 100.
     */
    JSlider qualityPercent = new JSlider(JSlider.HORIZONTAL, 0, 100, 75);
    JLabel sharpenPercentLabel = new JLabel();
    /**
     * Sharpening amount from 0 to 100, starting at 50, with the same tick and snap setup as
     * qualityPercent.
     */
    JSlider sharpenPercent = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
    JLabel scalingMethodLabel = new JLabel();
    JCheckBox forceJPEGWriting = new JCheckBox();
    JCheckBox highThumbnailCompressionQuality = new JCheckBox();
    /**
     * Empty until setTexts adds one Item per name from ImageScaler.getScalerNames().
     */
    JComboBox scalingMethod = new JComboBox<>();
    JCheckBox hardwareScaling = new JCheckBox();
    JCheckBox progressiveMode = new JCheckBox();
    JCheckBox keepMetaData = new JCheckBox();
    JCheckBox keepXmpData = new JCheckBox();
    JCheckBox mediaRSS = new JCheckBox();

    ControlPanel commentSourcesPanel = new ControlPanel();
    JCheckBox readXmp = new JCheckBox();
    JCheckBox textFileComment = new JCheckBox();
    JCheckBox jpegComment = new JCheckBox();
    JCheckBox iptcCaption = new JCheckBox();
    JCheckBox exifUserComment = new JCheckBox();
    JCheckBox exifImageDescription = new JCheckBox();

    JTextField dateFormat = new JSmartTextField(16);
    JLabel dateFormatLabel = new JLabel();
    JCheckBox urlEncode = new JCheckBox();
    JTextField indexPageName = new JTextField(20);
    JLabel indexPageNameLabel = new JLabel();
    JLabel titleSourceLabel = new JLabel();
    JComboBox titleSource = new JComboBox<>(TitleSource.values());
    JCheckBox metaData = new JCheckBox();
    JCheckBox updatedDirsOnly = new JCheckBox();
    JCheckBox excludeByDefault = new JCheckBox();
    JCheckBox useThumbForFolderIcon = new JCheckBox();
    JLabel dateFormatTemplateLabel = new JLabel();
    JTextField pageExtension = new JTextField(20);
    JLabel pageExtensionLabel = new JLabel();
    JTextField thumbnailDirectory = new JTextField(20);
    JLabel thumbnailDirectoryLabel = new JLabel();
    JTextField closeupDirectory = new JTextField(20);
    JLabel closeupDirectoryLabel = new JLabel();
    JTextField slideDirectory = new JTextField(20);
    JLabel slideDirectoryLabel = new JLabel();
    JTextField thumbnailPrefix = new JTextField(20);
    JLabel thumbnailPrefixLabel = new JLabel();
    JTextField closeupPrefix = new JTextField(20);
    JLabel closeupPrefixLabel = new JLabel();
    JCheckBox includeDirectories = new JCheckBox();
    JLabel encodingLabel = new JLabel();
    /**
     * Lists Msg.getCharsetNames(). init makes it editable, so a name outside the list can also be
     * typed.
     */
    JComboBox textEncoding = new JComboBox<>(Msg.getCharsetNames());
    JCheckBox writeUTF8 = new JCheckBox();

    JScrollPane userVariablesScrollPane = new JScrollPane();
    /**
     * Shown inside userVariablesScrollPane on the user-variables sub-tab. setTexts sets its column
     * headers.
     */
    JMapTable userVariablesTable = new JMapTable();
    JLabel ignorePatternLabel = new JLabel();
    JTextField ignorePattern = new JSmartTextField(16);

    JCheckBox widgetInjection = new JCheckBox();
    JCheckBox suppressIEWarnings = new JCheckBox();


    /**
     * parent must be set before init because init reads parent.preferencesWindow. Field
     * initialisers such as widgetsPanel and the directory choosers run before this body.
     */
    JSettingsWindow(MileNixFrame frame) {
        super(frame);
        parent = frame;
        init();
    }

    /**
     * Builds every panel and listener in one pass. It adds no top-level tabs, and labels stay
     * empty until setTexts runs.
     */
    private void init() {
        // Add "Show in File System" menu item first in context menu
        Action showDirectoryInFileSystemAction = new AbstractAction(Msg.get("edit.showInFilesystem"), Icons.getIcon("small.folder")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    File dest = new File(directory.getText());
                    BrowserLauncher.openLocal(dest);
                } catch (IOException ex) {
                    Debug.showErrorDialog(JSettingsWindow.this, ex);
                }
            }
        };
        // Inserting at indexes 0 and 1 puts the action first and a separator second, ahead of the
        // popup's other entries.
        directory.getPopupMenu().insert(showDirectoryInFileSystemAction, 0);
        directory.getPopupMenu().insert(new JSeparator(), 1);
        Action showOutputDirectoryInFileSystemAction = new AbstractAction(Msg.get("edit.showInFilesystem"), Icons.getIcon("small.folder")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    File dest = new File(outputDirectory.getText());
                    if (!dest.isAbsolute()) {
                        // A relative output path is resolved against the image directory field.
                        // For example, directory "/photos" and output "album" open
                        // "/photos/album".
                        dest = new File(directory.getText(), outputDirectory.getText());
                    }
                    BrowserLauncher.openLocal(dest);
                } catch (IOException ex) {
                    Debug.showErrorDialog(JSettingsWindow.this, ex);
                }
            }
        };
        outputDirectory.getPopupMenu().insert(showOutputDirectoryInFileSystemAction, 0);
        outputDirectory.getPopupMenu().insert(new JSeparator(), 1);

        directoryLabel.setLabelFor(directory);

        // Chooses the image directory, then tells the frame, which rescans. Cancelling changes
        // nothing.
        chooseDirectoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String dir = directory.getText();
                // A non-empty field seeds the chooser only when it names an existing directory.
                // Otherwise the chooser keeps the directory it last had.
                if (dir.length() > 0) {
                    File d = new File(dir);
                    if (d.isDirectory()) {
                        directoryChooser.setCurrentDirectory(d);
                    }
                } else {
                    // With an empty field, the chooser starts at the "my.pictures.path" system
                    // property when that property is set.
                    String myPicturesPath = System.getProperty("my.pictures.path");
                    if(myPicturesPath != null) {
                        File myPicturesDir = new File(myPicturesPath);
                        directoryChooser.setCurrentDirectory(myPicturesDir);
                    }
                }
                int returnVal = directoryChooser.showOpenDialog(JSettingsWindow.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    directory.setText(directoryChooser.getSelectedFile().getAbsolutePath());
                    // directorySelected runs before scanImageDirectory, so the frame sees the new
                    // path before it scans.
                    directorySelected();
                    parent.scanImageDirectory();
                }

            }
        });

        colsLabel.setLabelFor(cols);
        thumbSizeLabel.setLabelFor(thumbSize);
        imageSizeLabel.setLabelFor(imageSize);

        // Only the columns field gets a NumericVerifier in this method.
        cols.setInputVerifier(new NumericVerifier());

        // Reports the directory to the frame after each released key, so the frame follows the
        // text as it is typed.
        directory.addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent e) {
                directorySelected();
            }
        });

        directoryChooser.setDialogTitle(Msg.get("ui.chooseDirectoryToolTip"));
        outputDirectoryChooser.setDialogTitle(Msg.get("ui.chooseDirectoryToolTip"));

        chooseDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
        chooseDirectoryButton.setIcon(Icons.getIcon("small.folder"));

        outputDirectoryPanel.addComponent(outputDirectory);
        outputDirectoryPanel.addComponent(outputDirectoryPanel);

        directoryDropPanel.addComponent(directory);
        // Only the first dropped file counts, and only if it is a directory. Other drops are
        // ignored without a message.
        directoryDropPanel.addFileDropListener(new FileDropListener() {

            public void filesDropped(FileDropEvent e) {
                File droppedFile = e.getFirstFile();
                if (droppedFile.isDirectory()) {
                    directory.setText(e.getFirstFile().getAbsolutePath());
                }
            }
        });
        imageSize.setEditable(true);
        // SmartComboBoxModel wraps the model the combo holds at this point, the one built from the
        // size array. It must therefore be installed after the items exist and before the custom
        // editor.
        imageSize.setModel(new SmartComboBoxModel(imageSize));
        imageSize.setEditor(new DimensionComboBoxEditor());

        thumbSize.setEditable(true);
        thumbSize.setModel(new SmartComboBoxModel(thumbSize));
        thumbSize.setEditor(new DimensionComboBoxEditor());

        rowsLabel.setLabelFor(rows);

        // For the output field, a dropped directory replaces the text and is reported to the
        // frame. A dropped file that is not a directory brings up a message from the frame
        // instead.
        outputDirectoryPanel.addFileDropListener(new FileDropListener() {

            public void filesDropped(FileDropEvent e) {
                if (e.getFirstFile().isDirectory()) {
                    outputDirectory.setText(e.getFirstFile().getAbsolutePath());
                    directorySelected();
                } else {
                    parent.messageBox(Msg.get("ui.filesDroppedError2"));
                }
            }
        });
        // The drop panel lays out its components with RiverLayout.
        outputDirectoryPanel.setLayout(new RiverLayout());

        outputDirectoryLabel.setLabelFor(outputDirectory);
        chooseOutputDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
        chooseOutputDirectoryButton.setIcon(Icons.getIcon("small.folder"));

        // Starts the output chooser at the current output path, resolving a relative path against
        // the image directory as the popup action does. An empty field leaves the chooser where it
        // was.
        chooseOutputDirectoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (outputDirectory.getText().length() > 0) {
                    File dir = new File(outputDirectory.getText());
                    if (!dir.isAbsolute()) {
                        dir = new File(directory.getText(), outputDirectory.getText());
                    }
                    outputDirectoryChooser.setCurrentDirectory(dir);
                }
                int returnVal = outputDirectoryChooser.showOpenDialog(JSettingsWindow.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    outputDirectory.setText(outputDirectoryChooser.getSelectedFile().getAbsolutePath());
                    directorySelected();
                }
            }
        });

        linkOriginals.setActionCommand("LinkOriginals");
        // Choosing "link to originals" also ticks copyOriginals. Nothing here clears it again when
        // another linking option is picked.
        linkOriginals.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                copyOriginals.setSelected(true);
            }
        });
        linkOriginalsViaScaled.setActionCommand("LinkOriginalsViaScaled");
        linkHiResViaScaled.setActionCommand("LinkHiResViaScaled");
        linkScaled.setActionCommand("LinkScaled");
        // Default linking choice. It also fixes which picture updateLinkingGuide shows before the
        // user touches anything.
        linkScaled.setSelected(true);
        // One shared listener redraws the guide after any change to the four linking options or to
        // slides.
        ActionListener linkingGuideListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                updateLinkingGuide();
            }
        };
        linkScaled.addActionListener(linkingGuideListener);
        linkHiResViaScaled.addActionListener(linkingGuideListener);
        linkOriginalsViaScaled.addActionListener(linkingGuideListener);
        linkOriginals.addActionListener(linkingGuideListener);
        slides.addActionListener(linkingGuideListener);

        outputDirectory.addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent e) {
                directorySelected();
            }
        });

        // The warning appears only when the box becomes selected; clearing it shows nothing.
        keepMetaData.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (keepMetaData.isSelected()) {
                    JOptionPane.showMessageDialog(JSettingsWindow.this, Msg.get("ui.keepMetaDataWarning"), Msg.get("ui.keepMetaDataInfo"), JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        excludeBacklinks.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (excludeBacklinks.isSelected()) {
                    JOptionPane.showMessageDialog(JSettingsWindow.this, Msg.get("ui.excludeBacklinksInfo"), Msg.get("ui.excludeBacklinks"), JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });

        if (Platform.isMac()) {
            generalPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
        generalPanel.add("br hfill", generalSettings);
        final JCheckBox editFolderSettings = new JCheckBox(Msg.get("ui.editFolderSettings"), true);
        ControlPanel directoriesPanel = new ControlPanel();
        // Applies the checkbox state to the two directory fields and their chooser buttons. When
        // the box is cleared, the fields turn read-only and the buttons are disabled.
        new StateMonitor() {

            public void onChange() {
                directory.setEditable(editFolderSettings.isSelected());
                outputDirectory.setEditable(editFolderSettings.isSelected());
                enable(editFolderSettings.isSelected(), chooseDirectoryButton, chooseOutputDirectoryButton);
            }
        }.add(editFolderSettings);
        directoriesPanel.add(directoryLabel);
        directoriesPanel.add("tab hfill", directory);
        directoriesPanel.add(chooseDirectoryButton);
        directoriesPanel.add("br", outputDirectoryLabel);
        directoriesPanel.add("tab hfill", outputDirectory);
        directoriesPanel.add(chooseOutputDirectoryButton);

        // Only user clicks reach this listener, because setSelected below fires no ActionEvent.
        // Loading the stored state therefore does not save preferences again.
        editFolderSettings.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                parent.preferencesWindow.expandedFolderSettings.setSelected(((JCheckBox) e.getSource()).isSelected());
                parent.preferencesWindow.savePreferences();
            }
        });
        // Restores the expanded state from the preferences window. That window must exist on the
        // frame before this dialog is built.
        editFolderSettings.setSelected(parent.preferencesWindow.expandedFolderSettings.isSelected());

        generalPanel.add("p", editFolderSettings);
        generalPanel.add("br hfill", directoriesPanel);

        if (Platform.isMac()) {
            pagesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        // Ties each first control to the components listed after it through
        // ComponentUtilities.whenSelectedDisable.
        ComponentUtilities.whenSelectedDisable(linkOriginals, imageSizeLabel, imageSize);
        ComponentUtilities.whenSelectedDisable(excludeBacklinks, creditText);
        imageLinking.add(linkScaled);
        imageLinking.add(linkHiResViaScaled);
        imageLinking.add(linkOriginals);
        imageLinking.add(linkOriginalsViaScaled);

        imageLinkingPanel.add("br", linkingGuide);
        imageLinkingPanel.add("p hfill", linkScaled);
        imageLinkingPanel.add("br hfill", linkHiResViaScaled);
        imageLinkingPanel.add("br hfill", linkOriginals);
        imageLinkingPanel.add("br hfill", linkOriginalsViaScaled);

        pagesPanel.add("br", imageLinkingPanel);

        ControlPanel cp = new ControlPanel();
        // The pages tab's middle row holds the thumbnail layout group and the ordering group, laid
        // out by PercentLayout.
        cp.setLayout(new PercentLayout(1, 9));

        thumbnailLayoutPanel.add("br", colsLabel);
        thumbnailLayoutPanel.add("tab", cols);
        thumbnailLayoutPanel.add("br", rowsLabel);
        thumbnailLayoutPanel.add("tab", rows);

        cp.add(thumbnailLayoutPanel);

        imageOrderingPanel.add("hfill", imageOrdering);
        imageOrderingPanel.add("p hfill", reverseOrder);
        imageOrderingPanel.add("br hfill", directoriesFirst);

        cp.add(imageOrderingPanel);

        pagesPanel.add(cp);

        homepageLinkingPanel.add(homepageAddressLabel);
        homepageLinkingPanel.add("tab", homepageAddress);
        homepageLinkingPanel.add("br", homepageLinkTextLabel);
        homepageLinkingPanel.add("tab", homepageLinkText);
        pagesPanel.add("br", homepageLinkingPanel);

        creditLinksPanel.add(excludeBacklinks);
        creditLinksPanel.add("br", creditTextLabel);
        creditLinksPanel.add("tab hfill", creditText);
        pagesPanel.add("br", creditLinksPanel);

        pagesPanel.add("br hfill", copyOriginals);
        pagesPanel.add("br hfill", slides);
        // The guide is refreshed whenever the pages tab is shown. updateLinkingGuide also reads
        // slides.isEnabled(), and no listener here follows changes to that flag.
        pagesPanel.addComponentListener(new ComponentAdapter() {

            public void componentShown(ComponentEvent e) {
                updateLinkingGuide();
            }
        });


        if (Platform.isMac()) {
            imagesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        ControlPanel imageGenerationGroup = new ControlPanel();
        imageGenerationGroup.add("br", scalingMethodLabel);
        imageGenerationGroup.add("tab", scalingMethod);

        imageGenerationGroup.add("p hfill", sharpenPercentLabel);
        imageGenerationGroup.add("tab", sharpenPercent);
        imageGenerationGroup.add("br hfill", qualityPercentLabel);
        imageGenerationGroup.add("tab", qualityPercent);

        imagesPanel.add("br", imageGenerationGroup);

        JPanel left = new JPanel();
        left.setOpaque(false);

        left.setLayout(new RiverLayout());
        left.add("", thumbSizeLabel);
        left.add("tab", thumbSize);
        left.add("br", imageSizeLabel);
        left.add("tab", imageSize);

        imageBoundsPanel.add(left);
        imageBoundsPanel.add("", new JLabel(bboxIcon));

        imagesPanel.add("br", imageBoundsPanel);

        // The collapsible panel's content area gets RiverLayout, so the layout strings below apply
        // inside it.
        advancedImagesPanel.getContentPanel().setLayout(new RiverLayout());

        advancedImagesPanel.add("br", forceJPEGWriting);
        advancedImagesPanel.add("br", highThumbnailCompressionQuality);
        advancedImagesPanel.add("br", hardwareScaling);
        advancedImagesPanel.add("br", progressiveMode);
        advancedImagesPanel.add("br", superimposeFilmIcon);
        advancedImagesPanel.add("br", imageBackgroundColorLabel);
        advancedImagesPanel.add(imageBackgroundColor);
        // The colour selector and its text field are added separately, so both appear on the same
        // row.
        advancedImagesPanel.add(imageBackgroundColor.getTextComponent());

        imagesPanel.add("p hfill", advancedImagesPanel);
        // Re-packs the dialog when the panel is expanded or collapsed. The size this yields is
        // still clamped to the screen by getPreferredSize.
        advancedImagesPanel.addPropertyChangeListener("expanded", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                pack();
            }
        });

        // Major ticks every 25 and minor ticks every 5, with snapping to ticks, so a drag always
        // ends on a multiple of 5.
        qualityPercent.setMajorTickSpacing(25);
        qualityPercent.setMinorTickSpacing(5);
        qualityPercent.setSnapToTicks(true);
        qualityPercent.setPaintTicks(true);
        qualityPercent.setPaintLabels(true);
        qualityPercentLabel.setLabelFor(qualityPercent);
        sharpenPercent.setMajorTickSpacing(25);
        sharpenPercent.setMinorTickSpacing(5);
        sharpenPercent.setSnapToTicks(true);
        sharpenPercent.setPaintTicks(true);
        sharpenPercent.setPaintLabels(true);
        sharpenPercentLabel.setLabelFor(sharpenPercent);

        textEncoding.setEditable(true);

        dateFormatLabel.setLabelFor(dateFormat);
        indexPageNameLabel.setLabelFor(indexPageName);
        dateFormatTemplateLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        pageExtensionLabel.setLabelFor(pageExtension);
        thumbnailDirectoryLabel.setLabelFor(thumbnailDirectory);
        // The naming directory and prefix fields and their labels start disabled. Nothing in this
        // class enables them again.
        thumbnailDirectoryLabel.setEnabled(false);
        thumbnailDirectory.setEnabled(false);
        closeupDirectoryLabel.setLabelFor(closeupDirectory);
        closeupDirectoryLabel.setEnabled(false);
        closeupDirectory.setEnabled(false);
        slideDirectoryLabel.setLabelFor(slideDirectory);
        slideDirectoryLabel.setEnabled(false);
        slideDirectory.setEnabled(false);
        thumbnailPrefixLabel.setLabelFor(thumbnailPrefix);
        thumbnailPrefixLabel.setEnabled(false);
        thumbnailPrefix.setEnabled(false);
        closeupPrefixLabel.setLabelFor(closeupPrefix);
        closeupPrefixLabel.setEnabled(false);
        closeupPrefix.setEnabled(false);

        // Applies the licence rules: excludeBacklinks is enabled for a valid licence or an old
        // donor, and widgetInjection only for a valid licence. Without a valid licence,
        // widgetInjection is forced on.
        LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
        excludeBacklinks.setEnabled(mgr.isLicenseValid() || mgr.isOldDonor());
        widgetInjection.setEnabled(mgr.isLicenseValid());
        if (!mgr.isLicenseValid()) {
            widgetInjection.setSelected(true);
        }

        // Re-applies the same rules whenever the licence manager reports a property change. It
        // fetches the manager again from the context each time.
        mgr.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
                excludeBacklinks.setEnabled(mgr.isLicenseValid() || mgr.isOldDonor());
                widgetInjection.setEnabled(mgr.isLicenseValid());
                if (!mgr.isLicenseValid()) {
                    widgetInjection.setSelected(true);
                }
            }
        });

        advancedPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));

        advGeneralPanel.add("p", encodingLabel);
        advGeneralPanel.add("tab", textEncoding);
        advGeneralPanel.add("hfill", writeUTF8);

        advGeneralPanel.add("br", dateFormatLabel);
        advGeneralPanel.add("tab", dateFormat);
        advGeneralPanel.add("hfill", dateFormatTemplateLabel);
        advGeneralPanel.add("br", ignorePatternLabel);
        advGeneralPanel.add("tab", ignorePattern);

        // An empty label with "br" places a blank line between the text settings and the directory
        // checkboxes.
        advGeneralPanel.add("br", new JLabel());
        advGeneralPanel.add("br hfill", subdirs);
        advGeneralPanel.add("br hfill", updatedDirsOnly);
        advGeneralPanel.add("br hfill", includeDirectories);

        advGeneralPanel.add("br hfill", useThumbForFolderIcon);
        advGeneralPanel.add("br hfill", excludeByDefault);

        advancedPanel.addTab(Msg.get("ui.mainPanel"), advGeneralPanel);

        advMetadataPanel.add("br", commentSourcesPanel);

        advMetadataPanel.add("p", titleSourceLabel);
        advMetadataPanel.add(titleSource);
        advMetadataPanel.add("p hfill", metaData);
        advMetadataPanel.add("br hfill", keepMetaData);
        advMetadataPanel.add("br hfill", keepXmpData);
        advMetadataPanel.add("br hfill", widgetInjection);
        advMetadataPanel.add("br hfill", suppressIEWarnings);
        advMetadataPanel.add("br hfill", mediaRSS);

        advancedPanel.addTab(Msg.get("ui.metadataPanel"), advMetadataPanel);

        advNamingPanel.add("p hfill", indexPageNameLabel);
        advNamingPanel.add("tab", indexPageName);

        advNamingPanel.add("br hfill", pageExtensionLabel);
        advNamingPanel.add("tab", pageExtension);

        advNamingPanel.add("br hfill", thumbnailDirectoryLabel);
        advNamingPanel.add("tab", thumbnailDirectory);

        advNamingPanel.add("br hfill", closeupDirectoryLabel);
        advNamingPanel.add("tab", closeupDirectory);
        advNamingPanel.add("br hfill", slideDirectoryLabel);
        advNamingPanel.add("tab", slideDirectory);

        advNamingPanel.add("br hfill", thumbnailPrefixLabel);
        advNamingPanel.add("tab", thumbnailPrefix);

        advNamingPanel.add("br hfill", closeupPrefixLabel);
        advNamingPanel.add("tab", closeupPrefix);

        advNamingPanel.add("br hfill", urlEncode);

        advancedPanel.addTab(Msg.get("ui.namingPanel"), advNamingPanel);

        commentSourcesPanel.add("hfill", readXmp);
        commentSourcesPanel.add("br hfill", textFileComment);
        commentSourcesPanel.add("br hfill", jpegComment);
        commentSourcesPanel.add("br hfill", iptcCaption);
        commentSourcesPanel.add("br hfill", exifUserComment);
        commentSourcesPanel.add("br hfill", exifImageDescription);

        // The table is added to the viewport directly, and the scroll pane's preferred size is set
        // to 50x50, so the table's preferred size does not enlarge the advanced tab. On Mac the
        // vertical scrollbar is always shown.
        userVariablesScrollPane.getViewport().add(userVariablesTable);
        userVariablesScrollPane.setPreferredSize(new Dimension(50, 50));
        if (Platform.isMac()) {
            userVariablesScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        advUserVariablesPanel.setLayout(new BorderLayout());
        advUserVariablesPanel.add(userVariablesScrollPane, BorderLayout.CENTER);
        advUserVariablesPanel.setBorder(BorderFactory.createEmptyBorder(9, 9, 9, 9));
        advancedPanel.addTab(Msg.get("ui.varsPanel"), advUserVariablesPanel);

        skinSettingsPanel.setLayout(new BorderLayout());

        // Tracks the selected tab and tells the frame when the skin tab is entered or left. For
        // example, moving from general to the skin tab fires fireSkinUIDisplayed, and moving from
        // the skin tab to pages fires fireSkinUIHidden. Leaving is checked first, so a change
        // event whose old and new tab are both the skin tab fires only fireSkinUIHidden.
        buttonBarPane.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                Component previousPanel = currentPanel;
                currentPanel = buttonBarPane.getSelectedComponent();
                if (previousPanel == skinSettingsPanel) {
                    parent.fireSkinUIHidden(new MileNixEvent(this));
                } else if (currentPanel == skinSettingsPanel) {
                    parent.fireSkinUIDisplayed(new MileNixEvent(this));
                }
            }
        });

        Container c = getContentPane();
        c.add(buttonBarPane, BorderLayout.CENTER);

        // OK hides the dialog, then compares the directory field with the engine's directory. That
        // comparison runs before ui2Engine, so initView is called only when the two differ at that
        // point.
        Action closeAction = new AbstractAction(Msg.get("ok")) {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                if (!directory.getText().equals(parent.engine.getDirectory())) {
                    parent.initView();
                }
                parent.ui2Engine();
            }
        };

        // JSmartDialog.registerActions receives the OK action.
        registerActions(closeAction);
    }

    /**
     * True only when the skin tab is the selected top-level tab. It is false whenever no skin tab
     * exists.
     */
    boolean isSkinUISelected() {
        return buttonBarPane.getSelectedComponent() == skinSettingsPanel;
    }

    /**
     * Lock object that serialises setSkinUI calls.
     */
    private Object skinUIMonitor = new Object();

    /**
     * Replaces the skin panel. A null ui removes the skin tab and disables skinSettingsAction; a
     * non-null ui is filled from the engine's user variables and then its skin variables, and the
     * tab is added again.
     */
    void setSkinUI(ControlPanel ui) {
        synchronized (skinUIMonitor) {
            if (skinUI != null) {
                skinSettingsPanel.remove(skinUI);
            }

            skinUI = ui;
            if (ui != null) {
                skinSettingsPanel.add(ui);
                PropertyBinder.syncUI(parent.engine.getUserVariables(), ui);
                PropertyBinder.syncUI(parent.engine.getSkinVariables(), ui);
            }

            // The skin tab is always removed first and then added again only for a non-null ui.
            // addTab appends, so after each call the skin tab is the last tab, titled with the
            // skin selected in the frame's main settings panel.
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);

            if (ui != null) {
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(), Icons.getIcon("settings.skin"), skinSettingsPanel);
                buttonBarPane.validate();
                parent.actions.skinSettingsAction.setEnabled(true);
            }
        }
    }

    /**
     * Picks the guide picture. The no-slides pictures are used only when slides is both unticked
     * and enabled; a disabled slides box counts as slides on. In the no-slides branch, linkScaled
     * and linkOriginalsViaScaled share one picture and linkHiResViaScaled has none, so that choice
     * clears the guide.
     */
    private void updateLinkingGuide() {
        ImageIcon icon = null;
        if (!slides.isSelected() && slides.isEnabled()) {
            if (linkScaled.isSelected()) {
                icon = thumbnailsScaledNoSlidesIcon;
            } else if (linkOriginalsViaScaled.isSelected()) {
                icon = thumbnailsScaledNoSlidesIcon;
            } else if (linkOriginals.isSelected()) {
                icon = thumbnailsOriginalsNoSlidesIcon;
            }
        } else {
            if (linkScaled.isSelected()) {
                icon = thumbnailsSlideIcon;
            } else if (linkOriginalsViaScaled.isSelected()) {
                icon = thumbnailsSlideOriginalIcon;
            } else if (linkHiResViaScaled.isSelected()) {
                icon = thumbnailsSlideHiResIcon;
            } else if (linkOriginals.isSelected()) {
                icon = thumbnailsOriginalIcon;
            }
        }
        linkingGuide.setIcon(icon);
    }

    /**
     * Adds the fixed tabs in display order: general, pages, images, widgets, effects, advanced.
     * The effects panel is created here, so imageEffectsPanel is null until this runs.
     */
    void populateWithDefaultTabs() {
        buttonBarPane.addTab(Msg.get("ui.mainPanel"), Icons.getIcon("settings.general"), generalPanel);
        buttonBarPane.addTab(Msg.get("ui.pagesPanel"), Icons.getIcon("settings.pages"), pagesPanel);
        buttonBarPane.addTab(Msg.get("ui.imagesPanel"), Icons.getIcon("settings.images"), imagesPanel);
        buttonBarPane.addTab(Msg.get("ui.widgetPanel"), Icons.getIcon("settings.widgets"), widgetsPanel);
        // Built with this window as its argument, after the tabs before it have been added.
        imageEffectsPanel = new JImageEffectsPanel(this);
        buttonBarPane.addTab(Msg.get("ui.effectsPanel"), Icons.getIcon("small.filter"), imageEffectsPanel);
        buttonBarPane.addTab(Msg.get("ui.advancedPanel"), Icons.getIcon("settings.advanced"), advancedPanel);
    }

    /* package */
    void setTexts() {
        // Relabels tabs found by identity. A panel that is not a tab is skipped by renameTab, so
        // this may run before or after the tabs are added.
        renameTab(generalPanel, Msg.get("ui.mainPanel"));
        renameTab(imagesPanel, Msg.get("ui.imagesPanel"));
        renameTab(pagesPanel, Msg.get("ui.pagesPanel"));
        renameTab(advancedPanel, Msg.get("ui.advancedPanel"));
        renameTab(imageEffectsPanel, Msg.get("ui.effectsPanel"));
        renameAdvancedTab(advGeneralPanel, Msg.get("ui.mainPanel"));
        renameAdvancedTab(advMetadataPanel, Msg.get("ui.metadataPanel"));
        renameAdvancedTab(advNamingPanel, Msg.get("ui.namingPanel"));
        renameAdvancedTab(advUserVariablesPanel, Msg.get("ui.varsPanel"));

        generalSettings.setTexts();
        directoryLabel.setText(Msg.get("ui.imageDirectoryLabel"));
        imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
        imageOrderingPanel.setTitle(Msg.get("ui.imageOrderingBorder"));
        imageLinkingPanel.setTitle(Msg.get("ui.imageLinkingBorder"));
        thumbnailLayoutPanel.setTitle(Msg.get("ui.thumbnailLayoutBorder"));
        homepageLinkingPanel.setTitle(Msg.get("ui.homepageLinking"));
        creditLinksPanel.setTitle(Msg.get("ui.creditLinks"));
        subdirs.setText(Msg.get("ui.processSubdirectoriesCheckbox"));
        subdirs.setToolTipText(Msg.get("ui.processSubdirectoriesToolTip"));
        imageSizeLabel.setText(Msg.get("ui.imagesLabel"));
        colsLabel.setText(Msg.get("ui.columnsLabel"));
        thumbSizeLabel.setText(Msg.get("ui.thumbnailsLabel"));
        homepageAddressLabel.setText(Msg.get("ui.linkAddress"));
        homepageAddress.setBackgroundText(Msg.get("ui.linkAddressTemplate"));
        homepageLinkTextLabel.setText(Msg.get("ui.linkText"));
        advancedImagesPanel.setTitle(Msg.get("ui.advancedPanel"));
        imageBackgroundColorLabel.setText(Msg.get("ui.imageBackgroundColor"));
        imageBackgroundColor.setTitle(Msg.get("ui.imageBackgroundColor"));
        superimposeFilmIcon.setText(Msg.get("ui.superimposeFilmIcon"));
        chooseDirectoryButton.setToolTipText(Msg.get("ui.chooseDirectoryToolTip"));
        directory.setToolTipText(Msg.get("ui.imageDirectoryToolTip"));
        imageSize.setToolTipText(Msg.get("ui.imageSizeToolTip"));
        thumbSize.setToolTipText(Msg.get("ui.thumbSizeToolTip"));
        slides.setText(Msg.get("ui.makeSlides"));
        slides.setToolTipText(Msg.get("ui.makeSlidesToolTip"));
        excludeBacklinks.setText(Msg.get("ui.excludeBacklinks"));
        excludeBacklinks.setToolTipText(Msg.get("ui.excludeBacklinksToolTip"));
        creditTextLabel.setText(Msg.get("ui.linkText"));
        rowsLabel.setText(Msg.get("ui.rows"));
        outputDirectoryLabel.setText(Msg.get("ui.outputDirectory"));
        chooseOutputDirectoryButton.setToolTipText(Msg.get("ui.outputDirectoryToolTip"));
        copyOriginals.setText(Msg.get("ui.copyOriginals"));
        copyOriginals.setToolTipText(Msg.get("ui.copyOriginalsToolTip"));
        linkOriginals.setText(Msg.get("ui.linkToOriginals"));
        linkOriginalsViaScaled.setText(Msg.get("ui.linkToOriginalsViaScaledImages"));
        linkHiResViaScaled.setText(Msg.get("ui.linkToHiResViaScaledImages"));
        linkHiResViaScaled.setToolTipText(Msg.get("ui.includeHiresImagesToolTip"));
        linkScaled.setText(Msg.get("ui.linkToScaledImagesOnly"));
        // The list is cleared and rebuilt from ImageScaler.getScalerNames(), so repeated calls do
        // not duplicate entries. With a default combo model, the first item added after clearing
        // becomes the selection, so any earlier choice must be set again afterwards.
        scalingMethod.removeAllItems();
        // Display names for the known scaler keys. A key with no entry is shown under its own
        // name.
        Map<String, String> translations = new HashMap<>();
        translations.put("ScaleFast", Msg.get("ui.scaleFast"));
        translations.put("ScaleMedium", Msg.get("ui.scaleMedium"));
        translations.put("ScaleSmooth", Msg.get("ui.scaleSmooth"));
        for (String methodName : ImageScaler.getScalerNames()) {
            String translated = translations.get(methodName);
            if (translated == null) {
                translated = methodName;
            }
            scalingMethod.addItem(new Item(methodName, translated));
        }
        // Same clear-and-refill as the scaling list. The Item keys OrderByDate, OrderByName and
        // OrderBySimpleName stay fixed while only the labels follow the language, and the first
        // entry becomes selected.
        imageOrdering.removeAllItems();
        imageOrdering.addItem(new Item("OrderByDate", Msg.get("ui.dateOrdering")));
        imageOrdering.addItem(new Item("OrderByName", Msg.get("ui.nameOrdering")));
        imageOrdering.addItem(new Item("OrderBySimpleName", Msg.get("ui.simpleNameOrdering")));
        // The rows tooltip is two messages joined with no separator.
        rows.setToolTipText(Msg.get("ui.rowsToolTip") + Msg.get("ui.rowsToolTip2"));
        reverseOrder.setText(Msg.get("ui.reverseOrder"));
        directoriesFirst.setText(Msg.get("ui.directoriesFirst"));
        directoriesFirst.setToolTipText(Msg.get("ui.directoriesFirstToolTip"));
        outputDirectory.setToolTipText(Msg.get("ui.outputDirectoryToolTip"));
        dateFormatLabel.setText(Msg.get("ui.dateFormat"));
        urlEncode.setText(Msg.get("ui.urlEncode"));
        urlEncode.setToolTipText(Msg.get("ui.urlEncodeToolTip"));
        indexPageNameLabel.setText(Msg.get("ui.indexPageName"));
        titleSourceLabel.setText(Msg.get("ui.titleSource"));
        metaData.setText(Msg.get("ui.metaData"));
        metaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        updatedDirsOnly.setText(Msg.get("ui.updatedDirsOnly"));
        updatedDirsOnly.setToolTipText(Msg.get("ui.updatedDirsOnlyToolTip"));
        excludeByDefault.setText(Msg.get("ui.excludeByDefault"));
        excludeByDefault.setToolTipText(Msg.get("ui.excludeByDefaultToolTip"));
        useThumbForFolderIcon.setText(Msg.get("ui.useThumbForFolderIcon"));
        useThumbForFolderIcon.setToolTipText(Msg.get("ui.useThumbForFolderIconToolTip"));
        dateFormatTemplateLabel.setText(Msg.get("ui.dateFormatTemplate"));
        dateFormat.setToolTipText(Msg.get("ui.dateFormatTemplateToolTip"));
        ignorePatternLabel.setText(Msg.get("ui.ignorePattern"));
        commentSourcesPanel.setTitle(Msg.get("ui.commentSourcesBorder"));
        commentSourcesPanel.setToolTipText(Msg.get("ui.commentSourcesToolTip"));
        readXmp.setText(Msg.get("ui.readXmp"));
        readXmp.setToolTipText(Msg.get("ui.readXmpToolTip"));
        textFileComment.setText(Msg.get("ui.textFileComment"));
        jpegComment.setText(Msg.get("ui.jpegComment"));
        iptcCaption.setText(Msg.get("ui.iptcCaption"));
        exifUserComment.setText(Msg.get("ui.exifUserComment"));
        exifImageDescription.setText(Msg.get("ui.exifImageDescription"));
        ignorePattern.setToolTipText(Msg.get("ui.ignorePatternToolTip"));
        qualityPercentLabel.setText(Msg.get("ui.jpegQuality"));
        sharpenPercentLabel.setText(Msg.get("ui.sharpenAmount"));
        scalingMethodLabel.setText(Msg.get("ui.scalingMethod"));
        forceJPEGWriting.setText(Msg.get("ui.forceJPEGWriting"));
        forceJPEGWriting.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip"));
        highThumbnailCompressionQuality.setText(Msg.get("ui.highThumbnailCompressionQuality"));
        hardwareScaling.setText(Msg.get("ui.hardwareScaling"));
        hardwareScaling.setToolTipText(Msg.get("ui.hardwareScalingToolTip"));
        progressiveMode.setText(Msg.get("ui.progressiveMode"));
        progressiveMode.setToolTipText(Msg.get("ui.progressiveModeToolTip"));
        keepMetaData.setText(Msg.get("ui.keepMetaDataInfo"));
        keepMetaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        keepXmpData.setText(Msg.get("ui.keepXmpData"));
        keepXmpData.setToolTipText(Msg.get("ui.keepXmpDataToolTip"));
        widgetInjection.setText(Msg.get("ui.widgetSupport"));
        suppressIEWarnings.setText(Msg.get("ui.suppressIEWarnings"));
        suppressIEWarnings.setToolTipText(Msg.get("ui.suppressIEWarningsToolTip"));
        mediaRSS.setText(Msg.get("ui.mediaRSS"));
        mediaRSS.setToolTipText(Msg.get("ui.mediaRSSToolTip"));
        qualityPercent.setToolTipText(Msg.get("ui.qualityPercentToolTip"));
        pageExtensionLabel.setText(Msg.get("ui.pageExtension"));
        thumbnailDirectoryLabel.setText(Msg.get("ui.thumbnailDirectory"));
        closeupDirectoryLabel.setText(Msg.get("ui.closeupDirectory"));
        slideDirectoryLabel.setText(Msg.get("ui.slideDirectory"));
        thumbnailPrefixLabel.setText(Msg.get("ui.thumbnailPrefix"));
        closeupPrefixLabel.setText(Msg.get("ui.closeupPrefix"));
        includeDirectories.setText(Msg.get("ui.includeDirectories"));
        userVariablesTable.setToolTipText(Msg.get("ui.userVariablesToolTip"));
        encodingLabel.setText(Msg.get("ui.encoding"));
        writeUTF8.setText(Msg.get("ui.writeUTF8"));
        writeUTF8.setToolTipText(Msg.get("ui.writeUTF8ToolTip"));
        textEncoding.setToolTipText(Msg.get("ui.textEncodingToolTip"));

        // Column headers for the name and value columns of the user-variables table.
        userVariablesTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
    }

    /**
     * indexOfTab matches the component itself. -1 means the panel is not a tab, and the call then
     * does nothing.
     */
    private void renameTab(JComponent comp, String newName) {
        int index = buttonBarPane.indexOfTab(comp);
        if (index != -1) {
            buttonBarPane.setTitleAt(index, newName);
        }
    }

    /**
     * Walks the advanced sub-tabs and retitles the first one whose component is the same object,
     * then stops. Nothing happens when no sub-tab matches.
     */
    private void renameAdvancedTab(Component comp, String newName) {
        for (int i = 0; i < advancedPanel.getTabCount(); i++) {
            Component c = advancedPanel.getComponentAt(i);
            if (c == comp) {
                advancedPanel.setTitleAt(i, newName);
                break;
            }
        }
    }



    /**
     * Returns the selected or typed size as text. A selection must exist, since toString() is
     * called on it directly.
     */
    String getImageSize() {
        return imageSize.getSelectedItem().toString();
    }

    /**
     * The value goes through SmartComboBoxModel, so "..." selects an empty string. Because the
     * combo is editable, a size not in the list is kept as typed.
     */
    void setImageSize(String size) {
        imageSize.setSelectedItem(size);
    }

    /**
     * Same rules as getImageSize, for the thumbnail size combo.
     */
    String getThumbsSize() {
        return thumbSize.getSelectedItem().toString();
    }

    void setThumbsSize(String size) {
        thumbSize.setSelectedItem(size);
    }

    /**
     * Each linking query reads a single radio button. The ButtonGroup keeps at most one of them
     * true at a time.
     */
    boolean isLinkScaled() {
        return linkScaled.isSelected();
    }

    boolean isLinkOriginals() {
        return linkOriginals.isSelected();
    }

    boolean isLinkOriginalsViaScaled() {
        return linkOriginalsViaScaled.isSelected();
    }

    boolean isCopyOriginals() {
        return copyOriginals.isSelected();
    }

    String getDirectory() {
        return directory.getText();
    }

    String getOutputDirectory() {
        return outputDirectory.getText();
    }

    /**
     * Forwards to the frame. Typing, chooser picks and output-directory drops all come through
     * here.
     */
    void directorySelected() {
        parent.directorySelected();
    }

    /**
     * A combo box model which selects an empty string instead of the "..." entry
     */
    private static class SmartComboBoxModel implements ComboBoxModel {

        private ComboBoxModel theModel;

        /**
         * Captures the model the combo holds when the wrapper is built. Items added to the combo
         * before or after this still reach the same inner model.
         */
        public SmartComboBoxModel(JComboBox comp) {
            theModel = comp.getModel();
        }

        /**
         * Selecting the "..." entry stores an empty string instead. The editor then shows nothing,
         * and a custom size can be typed. The item must not be null, since toString() is called on
         * it.
         */
        public void setSelectedItem(Object anItem) {
            if ("...".equals(anItem.toString())) {
                anItem = "";
            }
            theModel.setSelectedItem(anItem);
        }

        public Object getSelectedItem() {
            return theModel.getSelectedItem();
        }

        public int getSize() {
            return theModel.getSize();
        }

        public Object getElementAt(int index) {
            return theModel.getElementAt(index);
        }

        public void addListDataListener(ListDataListener l) {
            theModel.addListDataListener(l);
        }

        public void removeListDataListener(ListDataListener l) {
            theModel.removeListDataListener(l);
        }
    }
}
