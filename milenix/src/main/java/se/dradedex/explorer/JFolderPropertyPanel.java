/*
 * Shows and edits the explorer's current folder: its title, its description, the picture that
 * represents it, and a theme image with a movable crop focus. A listener on the explorer's
 * "currentFolder" property rebinds change listeners to each new folder and refreshes every field
 * through onChanged. Title and description are written back whenever either editor loses focus.
 * Both image selectors share drag-and-drop, file-chooser and file-import logic through
 * AlbumObjectDropTarget. Skin properties decide whether the theme image accepts drops and what
 * aspect ratio its crop rectangle has. Crop focus is kept as xWeight/yWeight strings in the
 * image's "userVariables" property.
 */
package se.dradedex.explorer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DropZoneBorder;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JFallbackLabel;
import se.dradedex.component.JNumberField;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.RiverLayout2;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.SkinProperties;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LaF;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Multilingual;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JFolderPropertyPanel extends JPanel {

    /**
     * Side length in pixels of the square preferred size given to both image selectors, so each
     * starts as a 120 x 120 box.
     */
    private final static int THUMBNAIL_WIDTH = 120;

    private final MileNixExplorer explorer;
    private final MileNixFrame window;

    /**
     * All instance field initializers, including the onChanged and onSkinChanged lambdas declared
     * further down, run before this body, so init() can safely register them. The frame comes from
     * the MileNixContext singleton, which must already hold one.
     */
    JFolderPropertyPanel(MileNixExplorer explorer) {
        super(new RiverLayout2());

        this.explorer = explorer;
        this.window = MileNixContext.getInstance().getFrame();

        init();
    }

    /**
     * Clears both selectors and the folder reference. While currentFolder is null, onChanged does
     * nothing.
     */
    public void reset() {
        thumbnailSelector.setAlbumObject(null);
        themeImageSelector.setAlbumObject(null);
        currentFolder = null;
    }

    private final JLabel headerLabel = new JFallbackLabel();
    @Text("edit.titleLabel")
    private final JLabel titleLabel = new JPropertyPanel.JSmallLabel();
    private final JPropertyPanel.JSmallTextField title = new JPropertyPanel.JSmallTextField();
    @Text("edit.xmpPanelTitle")
    private final JLabel descriptionLabel = new JPropertyPanel.JSmallLabel();
    /**
     * Depending on the skin, its text is stored either as the folder's "description" property or
     * as the folder comment; see readDescription and writeDescription.
     */
    private final JSmartSyntaxTextArea description = new JSmallTextArea(4, 10)
            .setFullHTMLEditing(true).spelling();
    @Text("ui.thumbnail")
    private JLabel thumbnailLabel = new JPropertyPanel.JSmallLabel();
    @ToolTipText("ui.thumbnailToolTip")
    private final JThumbnailSelector thumbnailSelector = new JThumbnailSelector();
    @Text("ui.themeImage")
    private final JLabel themeImageLabel = new JPropertyPanel.JSmallLabel();
    private final JCropFocusSelector themeImageSelector = new JCropFocusSelector();
    /**
     * The folder being edited. It is null until the first "currentFolder" event and again after
     * reset(). Save and menu actions in the selectors read it without a null check.
     */
    private AlbumObject currentFolder;

    private void init() {
        Msg.maintainTranslated(this);

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Gives the header a minimum width of 128 px at its maximum height, so the folder name
        // cannot collapse to nothing.
        headerLabel.setMinimumSize(new Dimension(128, headerLabel.getMaximumSize().height));

        // The work is queued with invokeLater, so it runs later on the Swing event thread. It
        // reads the folder from the explorer at that moment rather than from evt.
        // explorer.getCurrentFolder() must be non-null by then, because the following lines
        // dereference it.
        explorer.addPropertyChangeListener("currentFolder",
                evt -> SwingUtilities.invokeLater(() -> {
                    AlbumObject previousFolder = currentFolder;
                    currentFolder = explorer.getCurrentFolder();
                    // Detaching onChanged from the previous folder before attaching to the new one
                    // keeps edits in an old folder from repainting this panel.
                    if (previousFolder != null) {
                        previousFolder.removePropertyChangeListener(onChanged);
                    }
                    currentFolder.addPropertyChangeListener("representingAlbumObject", onChanged);
                    currentFolder.addPropertyChangeListener("children", onChanged);
                    headerLabel.setText(currentFolder.getName());
                    // Refreshes every field for the new folder right away. The event is passed
                    // along only because the listener signature needs one.
                    onChanged.propertyChange(evt);
                }));

        // Shared by title and description. Losing focus in either editor writes both values back
        // to the folder. An IOException from writeDescription is logged, not shown.
        FocusListener fl = new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                try {
                    currentFolder.setTitle(title.getText());
                    writeDescription(description.getText(), currentFolder);
                } catch (IOException ex) {
                    Logger.getLogger(JFolderPropertyPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        };
        title.addFocusListener(fl);
        description.addFocusListener(fl);

        // Each selector is both the component and the listener of its own DropTarget, through the
        // AlbumObjectDropTarget defaults. controlShadow is the idle foreground that dragExit and
        // drop restore.
        thumbnailSelector.setPreferredSize(new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_WIDTH));
        thumbnailSelector.setForeground(MileNixColor.controlShadow);
        thumbnailSelector.setDropTarget(new DropTarget(thumbnailSelector, thumbnailSelector));
        themeImageSelector.setPreferredSize(new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_WIDTH));
        themeImageSelector.setForeground(MileNixColor.controlShadow);
        themeImageSelector.setDropTarget(new DropTarget(themeImageSelector, themeImageSelector));

        // Each time a new engine is published, onSkinChanged is attached to that engine's
        // "themeImageDim" property. Changing the crop size therefore updates the theme selector's
        // ratio and enabled state.
        MileNixContext.getInstance().addPropertyChangeListener("engine", evt -> {
            AlbumBean engine = (AlbumBean) evt.getNewValue();
            engine.addPropertyChangeListener("themeImageDim", onSkinChanged);
        });
        
        // Reacts to a finished skin load unless the main settings panel says a load is still in
        // progress. The parent copies skin UI values into its engine first, so onSkinChanged then
        // reads the updated skin properties.
        window.addPropertyChangeListener("skinLoaded", evt -> {
            if (!explorer.parent.mainSettingsPanel.isLoadingSkin()) {
                explorer.parent.skinUI2Engine(explorer.parent.engine);
                onSkinChanged.propertyChange(evt);
            }
        });
        
        // A horizontal scrollbar is never needed because JSmallTextArea wraps lines at word
        // boundaries.
        JScrollPane descriptionScroller = new JScrollPane(description,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Shows the scroller's own border only while the description has focus. Otherwise it uses
        // an empty border with the same insets, so the text does not shift. The field initializers
        // capture the original border and insets before the initializer block calls
        // focusLost(null), which starts the scroller in the unfocused look.
        description.addFocusListener(new FocusListener() {

            Border border = descriptionScroller.getBorder();
            Insets in = descriptionScroller.getInsets();

            {
                focusLost(null);
            }

            @Override
            public void focusGained(FocusEvent e) {
                descriptionScroller.setBorder(border);
            }

            @Override
            public void focusLost(FocusEvent e) {
                descriptionScroller.setBorder(BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right));
            }
        });

        headerLabel.setFont(MileNixFrame.TITLE_FONT);
        explorer.add(headerLabel);

        // Each label begins a new paragraph and its editor goes on the next line, stretched
        // horizontally. The two image selectors also stretch vertically.
        add(headerLabel);
        add(titleLabel, "p");
        add(title, "br hfill");
        add(descriptionLabel, "p");
        add(descriptionScroller, "br hfill");
        add(thumbnailLabel, "p");
        add(thumbnailSelector, "br hfill vfill");
        add(themeImageLabel, "p");
        add(themeImageSelector, "br hfill vfill");
    }

    /**
     * Bounds of the HQ thumbnail quality. Both selectors request representing icons and full
     * images at this size.
     */
    private final Dimension loadedDim = Config.ThumbnailQuality.HQ.getBounds();

    /**
     * Reads title, description, representing object and theme object from the folder, and assigns
     * the selectors immediately. Only the two text updates are queued to the event thread.
     * thumbnailSelector runs first because it may copy its object into themeImageSelector; the
     * explicit theme object set next therefore wins. Does nothing when no folder is set.
     */
    private final PropertyChangeListener onChanged = evt -> {
        if (currentFolder != null) {
            String folderTitle = currentFolder.getTitle();
            String desc = readDescription();
            AlbumObject rep = currentFolder.getRepresentingAlbumObject();
            AlbumObject themeObj = MileNixUtilities.getThemeObject(currentFolder);
            thumbnailSelector.setAlbumObject(rep);
            themeImageSelector.setAlbumObject(themeObj);
            SwingUtilities.invokeLater(() -> {
                title.setInitialText(folderTitle);
                description.setInitialText(desc);
            });
        }
    };

    /**
     * The theme selector accepts drops only when the skin has a separate theme image. It is
     * enabled when the engine has theme-image dimensions or the skin has a separate theme image.
     * Example: dimensions 1600 x 240 give a ratio of 1600/240 ≈ 6.67. No dimensions give a null
     * ratio, which turns off crop-focus dragging.
     */
    private final PropertyChangeListener onSkinChanged = evt -> {
        AlbumBean engine = MileNixContext.getInstance().getEngine();
        SkinProperties props = engine.getSkinProperties();
        themeImageSelector.setDroppable(props.isSeparateThemeImage());
        Dimension themeImageDim = engine.getThemeImageDim();
        themeImageSelector.setEnabled(themeImageDim != null || props.isSeparateThemeImage());
        themeImageLabel.setEnabled(themeImageDim != null || props.isSeparateThemeImage());
        if (themeImageDim != null) {
            themeImageSelector.setRatio((float) themeImageDim.width / themeImageDim.height);
        } else {
            themeImageSelector.setRatio(null);
        }
        onChanged.propertyChange(evt);
    };

    /**
     * The width is never below the configured folder-properties width. The height is whatever the
     * layout asks for.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension pref = new Dimension(super.getPreferredSize());
        Config cfg = Config.getConfig();
        pref.width = Math.max(cfg.getFolderPropertiesWidth(), pref.width);
        return pref;
    }

    /**
     * With a separate-description skin, reads the "description" property, defaulting to "".
     * Otherwise reads the folder comment. currentFolder must be non-null.
     */
    private String readDescription() {
        AlbumBean engine = MileNixContext.getInstance().getEngine();
        SkinProperties sp = engine.getSkinProperties();
        return sp.isSeparateDescription()
                ? currentFolder.getProperties().get("description", "")
                : currentFolder.getComment();
    }

    /**
     * Mirrors readDescription but takes the folder as a parameter. The property branch saves the
     * folder's properties straight away; the comment branch only calls setComment. Any IOException
     * is passed to the caller.
     */
    private void writeDescription(String text, AlbumObject currentFolder) throws IOException {
        AlbumBean engine = MileNixContext.getInstance().getEngine();
        SkinProperties sp = engine.getSkinProperties();
        if (sp.isSeparateDescription()) {
            AlbumObjectProperties props = currentFolder.getProperties();
            props.put("description", text);
            props.save(false);
        } else {
            currentFolder.setComment(text);
        }
    }

    /**
     * Drag-and-drop behaviour shared by both selectors as default methods. Implementors supply
     * albumObjectDropped, which applies the chosen object, and getCurrentFolder, which names the
     * folder files are imported into.
     */
    private interface AlbumObjectDropTarget extends DropTargetListener {

        /**
         * A drag is acceptable only if it carries album objects from this application or a plain
         * list of files.
         */
        default boolean flavorOk(DropTargetDragEvent dtde) {
            return dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)
                    || dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        }

        @Override
        default void dragEnter(DropTargetDragEvent dtde) {
            if (!flavorOk(dtde)) {
                dtde.rejectDrag();
                return;
            }
            // Accepts the drag as a move and highlights the target's foreground: white on a dark
            // look-and-feel, black otherwise.
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
            JComponent comp = (JComponent) dtde.getDropTargetContext().getComponent();
            comp.setForeground(LaF.isDark() ? Color.white : Color.black);
        }

        @Override
        default void dragOver(DropTargetDragEvent dtde) {
            if (!flavorOk(dtde)) {
                dtde.rejectDrag();
                return;
            }
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
        }

        @Override
        default void dropActionChanged(DropTargetDragEvent dtde) {
            if (!flavorOk(dtde)) {
                dtde.rejectDrag();
                return;
            }
        }

        /**
         * Puts back the idle foreground once the drag leaves without dropping.
         */
        @Override
        default void dragExit(DropTargetEvent dte) {
            JComponent comp = (JComponent) dte.getDropTargetContext().getComponent();
            comp.setForeground(MileNixColor.controlShadow);
        }

        default void restoreBorder() {
        }

        /**
         * A file whose path relative to the folder does not start with "../" is looked up as an
         * existing child, and that child is used if found. Otherwise a new album object is made:
         * either a LinkFile in the folder pointing at f, or a copy of f under its own name in the
         * folder, depending on the file-add setting. The new object is added as not included, the
         * model change is fired, and then it is applied.
         */
        default void fileSelected(File f) {
            try {
                AlbumObject folder = getCurrentFolder();
                String relPath = IO.relativePath(f, folder.getFile());
                if (!relPath.startsWith("../")) {
                    // Locate existing album object
                    AlbumObject rep = folder.getChild(relPath);
                    if (rep != null) {
                        albumObjectDropped(rep);
                        return;
                    }
                }

                // Create new album object
                AlbumObject rep;
                if (Config.getConfig().getFileAddBehavior() == Config.FileAddBehavior.LINK) {
                    rep = folder.getFactory().createInstance(new LinkFile(folder.getFile(), f.getName(), f), folder);
                } else {
                    File dest = new File(getCurrentFolder().getFile(), f.getName());
                    IO.copyFile(f, dest);
                    rep = folder.getFactory().createInstance(dest, folder);
                }
                folder.add(rep);
                rep.setIncluded(false);
                folder.fireModelChanged();
                albumObjectDropped(rep);
            } catch (IOException ex) {
                // Import failures are shown to the user in an error dialog on the main frame.
                Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
            }
        }

        /**
         * Only the first item of a dropped list is used. A dragged album object is looked up again
         * by name among the current folder's children, so the folder's own instance is applied. If
         * the name is not found, rep is null and albumObjectDropped throws. That RuntimeException
         * is caught and printed to stderr.
         */
        @Override
        default void drop(DropTargetDropEvent dtde) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            try {
                if (dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)) {
                    List<AlbumObject> list = (List) dtde.getTransferable().getTransferData(AlbumObject.albumObjectFlavor);
                    dtde.dropComplete(true);
                    AlbumObject rep = list.get(0);
                    rep = getCurrentFolder().getChild(rep.getName());
                    albumObjectDropped(rep);
                } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    List<File> files = (List) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    dtde.dropComplete(true);
                    fileSelected(files.get(0));
                }
            } catch (UnsupportedFlavorException | IOException ex) {
                Logger.getLogger(JFolderPropertyPanel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (RuntimeException ex) {
                ex.printStackTrace(System.err);
            }
            dtde.dropComplete(false);
            // Runs after every path, because all exceptions above are caught, so the highlight
            // from dragEnter is always cleared.
            JComponent comp = (JComponent) dtde.getDropTargetContext().getComponent();
            comp.setForeground(MileNixColor.controlShadow);
        }

        void albumObjectDropped(AlbumObject dropped);

        AlbumObject getCurrentFolder();
    }

    /**
     * Base for both selectors: a background-image panel with a DropZoneBorder that always lays
     * itself out as a square.
     */
    private class JDroppablePanel extends JBackgroundPanel {

        private JDroppablePanel() {
            setBorder(new DropZoneBorder());
        }

        /**
         * Uses the preferred size (120 x 120 as set in init) as the minimum, so the layout does
         * not shrink the selectors below it.
         */
        @Override
        public Dimension getMinimumSize() {
            return super.getPreferredSize();
        }

        /**
         * Forces a square of the shorter side. Example: bounds of 200 x 120 become 120 x 120 at
         * the same origin.
         */
        @Override
        public void setBounds(int x, int y, int width, int height) {
            int minSize = Math.min(width, height);
            super.setBounds(x, y, minSize, minSize);
        }

        /**
         * Returns false when no DropTarget is installed. Otherwise it reflects whether the target
         * is active.
         */
        public boolean isDroppable() {
            DropTarget dt = getDropTarget();
            return dt != null ? dt.isActive() : false;
        }

        /**
         * Needs a DropTarget already installed, or getDropTarget() returns null and this throws. A
         * non-droppable panel gets a plain line border in its foreground colour.
         */
        public void setDroppable(boolean droppable) {
            getDropTarget().setActive(droppable);
            setBorder(droppable ? new DropZoneBorder() : BorderFactory.createLineBorder(getForeground()));
            repaint();
        }

        /**
         * When there is no image and drops are allowed, draws a plus sign across the middle third.
         * Example: a 120 px square gets lines from 40 to 80 through the centre at 60. Drawing uses
         * a copy of the Graphics, so the stroke change does not leak.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            if (getBackgroundImage() == null && isDroppable()) {
                g.setColor(getForeground());
                int w = getWidth() / 3;
                int h = getHeight() / 3;
                g.setStroke(new BasicStroke(2));
                g.drawLine(w, getHeight() / 2, 2 * w, getHeight() / 2); // Horizontal
                g.drawLine(getWidth() / 2, h, getWidth() / 2, h * 2); // Vertical
            }
            g.dispose();
        }
    }

    /**
     * Picks the folder's representing object. Double-clicking, or the popup's select item, opens a
     * chooser in the folder's directory. The popup trigger is checked on both press and release
     * because platforms differ in which event reports it.
     */
    private class JThumbnailSelector extends JDroppablePanel implements AlbumObjectDropTarget {

        private AlbumObject ao;

        private JThumbnailSelector() {
            super();
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showPopupMenu(e);
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showPopupMenu(e);
                    } else if (e.getClickCount() == 2) {
                        showFileSelector();
                    }
                }

                private void showFileSelector() {
                    FileChooser chooser = ChooserFactory.createFileChooser(window);
                    chooser.setCurrentDirectory(currentFolder.getFile());
                    int res = chooser.showOpenDialog(JFolderPropertyPanel.this);
                    if (res == JFileChooser.APPROVE_OPTION) {
                        fileSelected(chooser.getSelectedFile());
                    }
                }

                private void showPopupMenu(MouseEvent e) {
                    JPopupMenu popup = new JPopupMenu();
                    JMenuItem selectItem = new JMenuItem(Msg.get("select") + "...");
                    selectItem.addActionListener(e2 -> showFileSelector());
                    popup.add(selectItem);
                    popup.show(JThumbnailSelector.this, e.getPoint().x, e.getPoint().y);
                }

            });
        }

        /**
         * The image is reloaded only when the object actually changes. The representing icon is
         * shown at once, then a full image at loadedDim is loaded asynchronously. The new object
         * is also copied into the theme selector when that selector accepts drops or the folder
         * has no "themeImagePath". The theme image thus follows the thumbnail unless it was chosen
         * separately.
         */
        public void setAlbumObject(AlbumObject ao) {
            if (ao != this.ao) {
                try {
                    setBackgroundImage(ao != null ? ao.getRepresentingIcon(loadedDim, true).getImage() : null);
                    if (ao != null) {
                        setBackgroundImageAsync(() -> ao.loadImage(true, loadedDim));
                    }
                } catch (IOException ex) {
                    Logger.getLogger(JFolderPropertyPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            this.ao = ao;
            if (themeImageSelector.isDroppable()
                    || (currentFolder != null && !currentFolder.getProperties().containsKey("themeImagePath"))) {
                themeImageSelector.setAlbumObject(ao);
            }
        }

        /**
         * Displays the dropped object's own representing object when it has one, for example a
         * subfolder's chosen picture. The folder, however, records the dropped object itself as
         * its representative.
         */
        @Override
        public void albumObjectDropped(AlbumObject rep) {
            AlbumObject target = rep.getRepresentingAlbumObject();
            if (target == null) {
                target = rep;
            }
            setAlbumObject(target);
            explorer.getCurrentFolder().setRepresentingAlbumObject(rep);
        }

        public AlbumObject getCurrentFolder() {
            return explorer.getCurrentFolder();
        }

    }

    /**
     * Shows the theme image with a crop rectangle of the skin's aspect ratio. xWeight and yWeight,
     * each from 0 to 1, place the rectangle inside the spare width and height: 0 means left or
     * top, 1 means right or bottom. Dragging or arrow keys move it. Releasing the mouse saves the
     * weights if they differ from the stored ones. languageUpdated sets the tooltip text.
     */
    class JCropFocusSelector extends JDroppablePanel implements AlbumObjectDropTarget, Multilingual {

        /**
         * Defaults of 0.5 and 0.2 centre the crop horizontally and bias it toward the top. isDirty
         * and updateVisuals use the same pair.
         */
        private float xWeight = 0.5f;
        private float yWeight = 0.2f;
        /**
         * Width/height ratio from the engine's theme-image dimensions. Null means the crop is the
         * whole image and dragging is disabled.
         */
        private Float ratio = null;

        public JCropFocusSelector() {
            super();
            init();
        }

        public float getxWeight() {
            return xWeight;
        }

        /**
         * Values are clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
         */
        public void setxWeight(float xWeight) {
            this.xWeight = capValue(xWeight, 0f, 1f);
            repaint();
        }

        public float getyWeight() {
            return yWeight;
        }

        public void setyWeight(float yWeight) {
            this.yWeight = capValue(yWeight, 0f, 1f);
            repaint();
        }

        public Float getRatio() {
            return ratio;
        }

        public void setRatio(Float ratio) {
            this.ratio = ratio;
            repaint();
        }

        /**
         * Recomputed on every paint, relative to the image-bounds origin. A press copies it
         * through getCropBounds so dragging starts from the painted position.
         */
        private Rectangle cropBounds = new Rectangle();

        public Rectangle getCropBounds() {
            return new Rectangle(cropBounds);
        }

        /**
         * The tooltip depends on droppability, image presence and enabled state, so each setter
         * below refreshes it.
         */
        @Override
        public void setDroppable(boolean droppable) {
            super.setDroppable(droppable);
            languageUpdated();
        }

        @Override
        public void setBackgroundImage(Image bg) {
            super.setBackgroundImage(bg);
            languageUpdated();
        }

        /**
         * Listeners are removed first, so enabling twice never registers them twice. A disabled
         * selector ignores the mouse.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            removeMouseListener(mouseAdapter);
            removeMouseMotionListener(mouseAdapter);
            if (enabled) {
                addMouseListener(mouseAdapter);
                addMouseMotionListener(mouseAdapter);
            }
            languageUpdated();
        }

        /**
         * The crop width starts at the image width with height width/r, then calcDimension shrinks
         * it to fit, and the spare space is split by the weights. Example: bounds 120 x 80 with r
         * 6.67 give 120 x 18; cropY = (80-18)*0.2 = 12, so the crop is (0,12,120,18). A
         * translucent layer dims everything, and when enabled the crop area is cleared back to
         * full brightness.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics;
            if (bg != null) {
                Rectangle bounds = getImageBounds();
                Dimension sDim = bounds.getSize();
                float r = ratio != null ? ratio.floatValue() : (float) sDim.width / sDim.height;
                Dimension d = new Dimension(sDim.width, (int) (sDim.width / r));
                Dimension dDim = calcDimension(d.width, d.height, sDim);
                int cropX = (int) ((sDim.width - dDim.width) * xWeight);
                int cropY = (int) ((sDim.height - dDim.height) * yWeight);
                cropBounds.x = cropX;
                cropBounds.y = cropY;
                cropBounds.width = dDim.width;
                cropBounds.height = dDim.height;
                AffineTransform backup = g.getTransform();
                g.translate(bounds.x, bounds.y);
                // The dimming layer is painted into an offscreen translucent image, so that
                // AlphaComposite.Clear can punch the crop hole in it without erasing the
                // component's background image.
                BufferedImage bi = getGraphicsConfiguration().createCompatibleImage(bounds.width, bounds.height, BufferedImage.TRANSLUCENT);
                Graphics2D big = bi.createGraphics();
                Color dimmed = LaF.isDark()
                        ? new Color(0, 0, 0, 180)
                        : new Color(255, 255, 255, 180);
                big.setColor(dimmed);
                big.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                if (isEnabled()) {
                    big.setComposite(AlphaComposite.Clear);
                    big.fillRect(cropBounds.x, cropBounds.y, cropBounds.width, cropBounds.height);
                }
                big.dispose();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.drawImage(bi, 0, 0, this);
                g.setTransform(backup);
            }
        }

        /**
         * Mouse handling for the crop focus. Every drag is measured from the point and crop bounds
         * recorded on the press.
         */
        private final MouseAdapter mouseAdapter = new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseEntered(MouseEvent e) {

            }

            // Crop focus is available only when the skin gives a ratio. The hand cursor shows only
            // while an image is present.
            @Override
            public void mouseMoved(MouseEvent e) {
                if (!isCropFocusEnabled()) {
                    return;
                }
                if (JCropFocusSelector.this.getBackgroundImage() != null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }

            private boolean isCropFocusEnabled() {
                return ratio != null;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!isCropFocusEnabled()) {
                    return;
                }
                if (JCropFocusSelector.this.getBackgroundImage() != null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }

                // If no press point was recorded, the first drag point becomes the origin.
                if (plantPoint == null) {
                    plantPoint = e.getPoint();
                }

                // Turns the event point into an offset from the press point.
                e.translatePoint(-plantPoint.x, -plantPoint.y);

                Point p = e.getPoint();
                Rectangle bounds = getImageBounds();
                Dimension sDim = bounds.getSize();
                Dimension d = new Dimension(sDim.width, (int) (sDim.width / ratio.floatValue()));
                Dimension dDim = calcDimension(d.width, d.height, sDim);
                // Converts the new crop position into weights. Example: with spare height 62, a
                // press-time y of 12 and a drag of +31 give 43/62 ≈ 0.69. When an axis has no
                // spare room (difference 0), its weight is left unchanged, which also avoids
                // dividing by zero.
                int cropX = plantCropBounds.x + p.x;
                int cropY = plantCropBounds.y + p.y;

                int wdiff = sDim.width - dDim.width;
                if (wdiff > 0) {
                    JCropFocusSelector.this.setxWeight((float) cropX / wdiff);
                }
                int hdiff = sDim.height - dDim.height;
                if (hdiff > 0) {
                    JCropFocusSelector.this.setyWeight((float) cropY / hdiff);
                }

            }

            // A double-click opens the chooser here. Otherwise, with crop focus available, the
            // start point and crop bounds are recorded and focus is taken, so the arrow-key
            // bindings work afterwards.
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getClickCount() == 2) { // Doubleclick
                    showFileSelector();
                }
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                } else if (isCropFocusEnabled()) {
                    plantPoint = e.getPoint();
                    plantCropBounds = getCropBounds();
                    requestFocusInWindow();
                }
            }

            // Saves only when the weights differ from the stored values, so a plain click writes
            // nothing.
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                } else if (isDirty()) {
                    save();
                }
            }

            // On a double-click, mousePressed has already opened the chooser; this also opens the
            // crop settings dialog when the skin allows the theme-image size to be edited.
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) { // Doubleclick
                    if (isEditableThemeImageSize()) {
                        showSettingsDialog();
                    }
                }
            }

            // Missing or unparsable stored strings fall back to 0.5 and 0.2, since
            // Float.parseFloat(null) throws NullPointerException. If x parses and y fails, x keeps
            // its parsed value and y uses the default. With no object, the current weights are
            // compared with the defaults.
            private boolean isDirty() {
                float xWeight = 0.5f;
                float yWeight = 0.2f;
                if (ao != null) {
                    AlbumObjectProperties aop = ao.getProperties();
                    Map userVars = aop.get("userVariables", new LinkedHashMap());
                    try {
                        xWeight = Float.parseFloat((String) userVars.get("xWeight"));
                        yWeight = Float.parseFloat((String) userVars.get("yWeight"));
                    } catch (NullPointerException | NumberFormatException e) {
                    }
                }
                return xWeight != getxWeight() || yWeight != getyWeight();
            }

            private void showSettingsDialog() {
                JCropSettingsDialog settingsDialog = new JCropSettingsDialog(window);
                settingsDialog.modelRead();
                settingsDialog.setVisible(true);
            }

            private void showFileSelector() {
                FileChooser chooser = ChooserFactory.createFileChooser(window);
                chooser.setCurrentDirectory(currentFolder.getFile());
                int res = chooser.showOpenDialog(JFolderPropertyPanel.this);
                if (res == JFileChooser.APPROVE_OPTION) {
                    fileSelected(chooser.getSelectedFile());
                }
            }

            // Edit opens the focus dialog for the shown object. Set cropping is enabled only when
            // the skin lets the size be edited. Reset removes the folder's "hasThemeImage" flag
            // and shows the folder's representing object. Remove sets the flag to false and clears
            // the image. Reset and Remove both save.
            private void showPopupMenu(MouseEvent e) {
                JPopupMenu popup = new JPopupMenu();
                popup.add(new LambdaAction(Msg.get("ui.edit") + "...", ae -> {
                    JCropFocusDialog dialog = new JCropFocusDialog(MileNixContext.getInstance(), ao);
                    dialog.setLocationRelativeTo(popup);
                    dialog.setVisible(true);
                }));
                JMenuItem setCroppingItem = new JMenuItem(Msg.get("ui.setCropping") + "...");
                if (isEditableThemeImageSize()) {
                    setCroppingItem.addActionListener(e2 -> showSettingsDialog());
                } else {
                    setCroppingItem.setEnabled(false);
                    setCroppingItem.setToolTipText(Msg.get("ui.controlledBySkin"));
                }
                popup.add(setCroppingItem);
                popup.addSeparator();
                JMenuItem resetItem = new JMenuItem(Msg.get("ui.reset"));
                resetItem.addActionListener(e2 -> {
                    currentFolder.getProperties().remove("hasThemeImage");
                    setAlbumObject(currentFolder.getRepresentingAlbumObject(true));
                    save();
                });
                popup.add(resetItem);
                JMenuItem removeItem = new JMenuItem(Msg.get("remove"));
                removeItem.addActionListener(e2 -> {
                    currentFolder.getProperties().putHidden("hasThemeImage", false);
                    setAlbumObject(null);
                    save();
                });
                popup.add(removeItem);
                JMenuItem selectItem = new JMenuItem(Msg.get("select") + "...");
                selectItem.addActionListener(e2 -> showFileSelector());
                popup.add(selectItem);
                popup.show(JCropFocusSelector.this, e.getPoint().x, e.getPoint().y);
            }

        };

        private boolean isEditableThemeImageSize() {
            AlbumBean engine = window.getEngine();
            return engine.getSkinProperties().isEditableThemeImageSize();
        }

        /**
         * Stores the weights as strings in the image's userVariables and saves them. In the
         * folder's properties, a hidden "themeImagePath" is stored only when the image differs
         * from the folder's representing object; otherwise the entry is removed. currentFolder
         * must be non-null.
         */
        public void save() {
            if (ao != null) {
                AlbumObjectProperties aop = ao.getProperties();
                Map userVars = aop.get("userVariables", new LinkedHashMap());
                userVars.put("xWeight", "" + getxWeight());
                userVars.put("yWeight", "" + getyWeight());
                aop.put("userVariables", userVars);
                aop.save(false);
            }

            AlbumObjectProperties props = currentFolder.getProperties();
            if (ao != null && !ao.equals(currentFolder.getRepresentingAlbumObject(true))) {
                props.putHidden("themeImagePath", ao.getPathFrom(currentFolder));
            } else {
                props.remove("themeImagePath");
            }
            props.save(true);
        }

        /**
         * Shift moves the crop by 0.01 per key press, otherwise by 0.001. Example: Shift+Up from
         * 0.2 gives 0.19.
         */
        private float getIncrement(ActionEvent e) {
            return (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0 ? 0.01f : 0.001f;
        }

        /**
         * The selector must be focusable for the default input map to deliver arrow keys. Focus
         * also highlights the foreground. Up and Left decrease a weight, moving the crop toward
         * the top or left. Each key is bound both with and without Shift.
         */
        private void init() {
            setFocusable(true);
            addFocusListener(new FocusListener() {

                public void focusGained(FocusEvent e) {
                    setForeground(MileNixColor.textHighlight);
                }

                public void focusLost(FocusEvent e) {
                    setForeground(MileNixColor.controlShadow);
                }

            });

            addMouseListener(mouseAdapter);
            addMouseMotionListener(mouseAdapter);

            InputMap im = getInputMap();
            ActionMap am = getActionMap();
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "up");
            am.put("up", new LambdaAction<>(e -> setyWeight(getyWeight() - getIncrement(e))));
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "down");
            am.put("down", new LambdaAction<>(e -> setyWeight(getyWeight() + getIncrement(e))));
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "left");
            am.put("left", new LambdaAction<>(e -> setxWeight(getxWeight() - getIncrement(e))));
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "right");
            am.put("right", new LambdaAction<>(e -> setxWeight(getxWeight() + getIncrement(e))));
        }

        private AlbumObject ao;
        /**
         * Rereads the weights whenever the shown object reports any property change.
         */
        private final PropertyChangeListener listener = (PropertyChangeEvent evt) -> {
            updateVisuals();
        };
        /**
         * Mouse position and crop bounds captured on press. Drag offsets are applied to these.
         */
        private Point plantPoint;
        private Rectangle plantCropBounds;

        /**
         * A no-op for the object already shown. The listener is moved from the old object to the
         * new one. When the folder's "hasThemeImage" is false, any non-null object is replaced by
         * null through a recursive call, which clears the image. A non-null ao requires
         * currentFolder to be set. The image is loaded as in the thumbnail selector, then the
         * stored weights are read.
         */
        public void setAlbumObject(AlbumObject ao) {
            if (ao == this.ao) {
                return;
            }
            if (this.ao != null) {
                this.ao.removePropertyChangeListener(listener);
            }
            if (ao != null
                    && !currentFolder.getProperties().get("hasThemeImage", true)) {
                setAlbumObject(null);
                return;
            }
            this.ao = ao;
            if (ao != null) {
                ao.addPropertyChangeListener(listener);
            }
            try {
                setBackgroundImage(ao != null ? ao.getRepresentingIcon(loadedDim, true).getImage() : null);
                if (ao != null) {
                    setBackgroundImageAsync(() -> ao.loadImage(true, loadedDim));
                }
            } catch (IOException ex) {
                Logger.getLogger(JFolderPropertyPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            updateVisuals();
        }

        /**
         * Unlike isDirty, any missing or bad value resets both weights to 0.5 and 0.2. With no
         * object, the current weights stay as they are.
         */
        private void updateVisuals() {
            if (ao != null) {
                AlbumObjectProperties aop = ao.getProperties();
                Map userVars = aop.get("userVariables", new LinkedHashMap());
                try {
                    setxWeight(Float.parseFloat((String) userVars.get("xWeight")));
                    setyWeight(Float.parseFloat((String) userVars.get("yWeight")));
                } catch (NullPointerException | NumberFormatException ex) {
                    setxWeight(0.5f);
                    setyWeight(0.2f);
                }
            }
        }

        /**
         * Dropping an image removes any "hasThemeImage" override (for example, one left by
         * Remove), so the new image is not suppressed. The image is then shown and saved.
         */
        public void albumObjectDropped(AlbumObject dropped) {
            AlbumObject target = dropped.getRepresentingAlbumObject();
            if (target == null) {
                target = dropped;
            }
            AlbumObjectProperties props = currentFolder.getProperties();
            if (props.containsKey("hasThemeImage")) {
                props.remove("hasThemeImage");
                props.save(true);
            }
            setAlbumObject(target);
            save();
        }

        public AlbumObject getCurrentFolder() {
            return explorer.getCurrentFolder();
        }

        /**
         * A disabled selector says the skin does not support a theme image. An enabled, droppable
         * selector with no image shows the first hint; every other enabled case shows the second.
         */
        public void languageUpdated() {
            if (isEnabled()) {
                if (isDroppable() && getBackgroundImage() == null) {
                    setToolTipText(Msg.get("ui.themeImageToolTip"));
                } else {
                    setToolTipText(Msg.get("ui.themeImageToolTip2"));
                }
            } else {
                setToolTipText(Msg.get("ui.notSupportedBySkin"));
            }
        }

        /**
         * Modal dialog editing the engine's theme-image size. Choosing a preset fills both fields
         * and writes at once; OK writes again and closes. Empty or non-numeric fields produce a
         * null dimension, which clears the engine value. onSkinChanged, registered on the engine's
         * "themeImageDim", then updates the ratio.
         */
        private class JCropSettingsDialog extends JSmartDialog {

            JComboBox<CropPreset> preset = new JComboBox<>(CropPreset.values());
            JNumberField width = new JNumberField(3);
            JNumberField height = new JNumberField(3);

            public JCropSettingsDialog(MileNixFrame window) throws HeadlessException {
                super(window, true);

                onOk(e -> {
                    writeModel();
                    setVisible(false);
                    dispose();
                });

                setTitle(Msg.get("ui.setCropping"));
                setLayout(new RiverLayout());
                add("br", new JLabel(Msg.get("ui.presetsMenu")));
                add(preset);
                add("tab", width);
                add(new JLabel("x"));
                add(height);
                add(new JLabel("px"));

                preset.addActionListener(al -> {
                    CropPreset cp = (CropPreset) preset.getSelectedItem();
                    width.setText(cp.width);
                    height.setText(cp.height);
                    writeModel();
                });

                pack();
            }

            public void writeModel() {
                Dimension dim = null;
                try {
                    dim = new Dimension(Integer.parseInt(width.getText()), Integer.parseInt(height.getText()));
                } catch (NumberFormatException e) {
                }
                window.getEngine().setThemeImageDim(dim);
            }

            /**
             * Leaves both fields empty when the engine has no dimensions.
             */
            public void modelRead() {
                Dimension themeImageDim = window.getEngine().getThemeImageDim();
                if (themeImageDim != null) {
                    width.setText(Integer.toString(themeImageDim.width));
                    height.setText(Integer.toString(themeImageDim.height));
                }
            }
        }
    }

    /**
     * Clamps into [min, max]. Example: capValue(-0.1f, 0f, 1f) returns 0.
     */
    private static float capValue(float value, float min, float max) {
        value = Math.max(value, min);
        value = Math.min(value, max);
        return value;
    }

    /**
     * Returns the size unchanged when it fits. Otherwise it divides both sides by the larger
     * overflow factor and rounds. Example: 300 x 100 in 120 x 80 gives factors 2.5 and 1.25, so
     * the result is 120 x 40.
     */
    private static Dimension calcDimension(int width, int height, Dimension boundingBox) {
        if (width <= boundingBox.width && height <= boundingBox.height) {
            return new Dimension(width, height);
        }
        double widthScale = (double) width / boundingBox.width;
        double heightScale = (double) height / boundingBox.height;
        double maxScale = Math.max(widthScale, heightScale);
        return new Dimension(
                (int) ((width / maxScale) + 0.5),
                (int) ((height / maxScale) + 0.5));
    }

    /**
     * Width and height are strings copied straight into the dialog's number fields. custom and
     * noCropping carry empty strings, which writeModel turns into a null dimension. toString looks
     * up a localized label keyed by the constant name.
     */
    private enum CropPreset {
        custom("", ""),
        square("1200", "1200"),
        banner("1600", "240"),
        noCropping("", "");

        String width;
        String height;

        private CropPreset(String width, String height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return Msg.get("cropPreset." + name());
        }
    }

    /**
     * Text area used for the description: wraps whole words, and on Mac uses a font 2 points
     * smaller.
     */
    static class JSmallTextArea extends JSmartSyntaxTextArea {

        public JSmallTextArea() {
            initialize();
        }

        public JSmallTextArea(int rows, int columns) {
            super(rows, columns);
            initialize();
        }

        /**
         * Borrows the border of a new JSmallTextField so the area matches the fields. Returns this
         * for chaining.
         */
        public JSmallTextArea bordered() {
            Border border = new JPropertyPanel.JSmallTextField().getBorder();
            setBorder(border);
            return this;
        }

        private void initialize() {
            spelling();
            if (Platform.isMac()) {
                setFont(getFont().deriveFont(getFont().getSize2D() - 2f));
            }
            // Passing null makes both traversal key sets inherit from the parent, per the AWT
            // contract, so Tab can move focus out of the area.
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
            setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
            setLineWrap(true);
            setWrapStyleWord(true);
        }

    }

}
