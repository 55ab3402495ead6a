/*
 * A Swing component for one album object in the explorer's object panel: a thumbnail label with a
 * strip of status icons laid over it, and beneath it a label editor showing either the file name
 * or the caption. It registers as a property-change listener on its AlbumObject in the constructor
 * and, depending on which property changed, re-renders the icon, tool tip, editor text or status
 * icons. Selection state is kept here and reported to the panel's selection model only when it
 * actually changes, and rubber-band dragging toggles it. Displayable images start with a shared
 * default icon until renderIcon runs, and the link and excluded markers are painted on top of the
 * children.
 */
package se.dradedex.explorer;

import com.adobe.xmp.XMPException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.WordList;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixObject extends JComponent implements Transferable, PropertyChangeListener {

    static boolean tabCycling;
    
    private static ImageIcon isCommentedIcon = Icons.getIcon("small.message");
    private static ImageIcon isFolderThumbnailIcon = Icons.getIcon("small.folder");
    private static ImageIcon isMediaFileIcon = Icons.getIcon("small.film");
    private static ImageIcon hasImageFiltersIcon = Icons.getIcon("small.edited");
    private static ImageIcon hasOriginalIcon = Icons.getIcon("small.original");
    
    /**
     * Base for the text area under the thumbnail; createEditor picks FileNameEditor or
     * CaptionEditor, and the owning object forwards refresh, editing and selection calls to it.
     */
    abstract static class LabelEditor extends JPanel {
        public static final Font labelFont = new Font("SansSerif", Font.PLAIN, 11);
        
        protected final MileNixObject jao;
        
        LabelEditor(MileNixObject jao) {
            this.jao = jao;
        }
        
        abstract void refresh();
        
        abstract void setEditing(boolean editing);

        abstract boolean isEditing();
        
        abstract void setSelected(boolean selected);
    }
    
    public static DataFlavor mileNixObjectFlavor = new DataFlavor(MileNixObject.class, "MileNix object");
    /**
     * Cross drawn over excluded objects; it is also handed out through getCrossImage.
     */
    private static Image excludedImage = new ImageIcon(MileNixObject.class.getResource("images/forbidden.png")).getImage();
    private static ImageIcon defaultImageIcon;
    /**
     * Index n-1 holds the icon for an n-star rating; the static block below fills it.
     */
    private static ImageIcon stars[] = new ImageIcon[5]; 
    static {
        for(int i = 1; i <= 5; i++) {
            stars[i - 1] = Icons.getIcon("small.star" + i);
        }
        // If the default image file cannot be located or turned into a URL, the exception is
        // dropped and defaultImageIcon stays null.
        try {
            defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/image.png").toURL());
        } catch(Exception ex) {
        }
    }
    
    /**
     * Status labels start hidden; updateStatusIcons shows the ones that apply.
     */
    private static JLabel createStatusLabel(Icon icon) {
        JLabel label = new JLabel(icon);
        label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        label.setVisible(false);
        return label;
    }
    
    /**
     * Runs on every paint of the children and on a properties change, so each icon follows the
     * object's current state. Example: a rating of 3 shows stars[2], while 0 or anything above 5
     * hides the rating label.
     */
    private void updateStatusIcons() {
        boolean isFolderThumbnail = false;
        if (context.context.currentFolder != null) {
            AlbumObject rep = context.context.currentFolder.getRepresentingAlbumObject();
            if (rep != null) {
                if (rep.equals(ao)) isFolderThumbnail = true;
            }
        }
        isFolderThumbnailStatus.setVisible(isFolderThumbnail);
    
        // The comment icon is only added to the status panel under the file-name editor, so it is
        // only toggled in that case.
        if (editor instanceof FileNameEditor) {
            isCommentedStatus.setVisible(ao.getComment().length() > 0);
        }
        
        int rating = ao.getRating();
        if (rating > 0 && rating <= 5) {
            // The icon and tool tip are replaced only when the rating has changed, because this
            // method runs during painting.
            if (ratingStatus.getIcon() != stars[rating - 1]) {
                ratingStatus.setIcon(stars[rating - 1]);
                ratingStatus.setToolTipText(Msg.get("ui.ratingToolTip", rating));
            }
            ratingStatus.setVisible(true);
        } else {
            ratingStatus.setVisible(false);
        }
        
        Flag f = ao.getFlag();
        if (f != Flag.NoFlag) {
            flagStatus.setIcon(f.getIcon());
            flagStatus.setToolTipText(f.toString());
            flagStatus.setVisible(true);
        } else {
            flagStatus.setVisible(false);
        }
        
        FilterList filterList = (FilterList) ao.getProperties().get("filterList");
        boolean hasFilters = (filterList != null && filterList.getPosition() > 0);
        hasImageFiltersStatus.setVisible(hasFilters);
        
        isMediaFileStatus.setVisible(isMediaFile);

        Boolean includeOriginal = (Boolean) ao.getProperties().get("includeOriginal");
        hasOriginalStatus.setVisible((includeOriginal != null && includeOriginal));
    }
    
    /**
     * JComponent is Serializable; this hook makes every attempt to serialize one of these objects
     * fail.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        //All this will cause NotSerializableException to be thrown when serialized.
        throw new NotSerializableException("MileNix Objects are not serializable");
    }
    
    /**
     * Field initializers at the bottom of the class run before this body, so the panels and status
     * labels already exist here, while editor, image and linkImage are assigned here before they
     * are laid out.
     */
    public MileNixObject(AlbumObject ao, MileNixObjectsPanel context) {
        
        this.ao = ao;
        this.context = context;

        // Keywords found in the object's XMP data are added to the explorer's shared keyword list;
        // an XMPException just skips this step.
        WordList knownKeywords = context.context.knownKeywords;
        
        try {
            XmpManager xmpManager = ao.getXmpManager();
            if (xmpManager != null) knownKeywords.addAll(xmpManager.getKeywordSet());
        } catch (XMPException ignore) {
        }
        
        editor = createEditor();

        // From here on every property change of ao reaches propertyChange.
        ao.addPropertyChangeListener(this);

        if (Platform.isMac()) {
            linkImage = new ImageIcon(MileNixObject.class.getResource("images/link_mac.png")).getImage();
        } else {
            linkImage = new ImageIcon(MileNixObject.class.getResource("images/link.png")).getImage();
        }

        setLayout(new BorderLayout());
        
        setFocusable(true);

        try {
            // Displayable images show the default icon for now and leave renderingDone false until
            // renderIcon runs; other objects get their representing icon at once.
            if (ao.isDisplayableImage()) {
                image = new JLabel(defaultImageIcon);
            } else {
                image = new JLabel(ao.getRepresentingIcon(context.iconBounds, false));
                renderingDone = true;
            }
        } catch(IOException e) {
            image = new JLabel("No image");
            renderingDone = true;
        }
        
        image.setPreferredSize(context.iconBounds);
        image.setLayout(new BorderLayout());
        
        buttonPanel.setOpaque(false);
        
        statusPanel.setOpaque(false);
        statusPanel.add(isFolderThumbnailStatus);
        statusPanel.add(isMediaFileStatus);
        statusPanel.add(hasImageFiltersStatus);
        statusPanel.add(ratingStatus);
        statusPanel.add(flagStatus);
        if (editor instanceof FileNameEditor) statusPanel.add(isCommentedStatus);
        statusPanel.add(hasOriginalStatus);
        statusPanel.add(Box.createHorizontalStrut(1));
        
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.setOpaque(false);
        northPanel.add(buttonPanel, BorderLayout.WEST);
        northPanel.add(statusPanel, BorderLayout.EAST);
        
        image.add(northPanel, BorderLayout.NORTH);

        imagePanel.setLayout(new BorderLayout());
        imagePanel.setOpaque(false);
        imagePanel.add(image, BorderLayout.CENTER);

        add(imagePanel, BorderLayout.NORTH);
        add(editor, BorderLayout.CENTER);

        // selected is still false here, so this applies the plain image border and ends editing
        // without notifying the selection model, since the state has not changed.
        setSelected(selected);
        
        File rep = ao.getRepresentingIconFile();
        // A representing icon file ending in .thm, in any letter case, marks the object as a media
        // file.
        if (rep != null && rep.getName().toLowerCase().endsWith(".thm")) isMediaFile = true;
        
        Msg.setTexts(this);
    }

    /**
     * Folders and web pages always get the file-name editor; other objects follow the panel's
     * label type, where the caption type gives the caption editor.
     */
    private LabelEditor createEditor() {
        if (ao.isFolder() || ao.getCategory() == Category.webPage || context.getLabelType() == Config.LabelType.fileName) {
            return new FileNameEditor(this);
        } else if (context.getLabelType() == Config.LabelType.caption) {
            return new CaptionEditor(this);
        }
        return null;
    }

    /**
     * Replaces the label editor with one for the current label type.
     */
    void setupViewMode() {
        // The old editor is removed before the new one is added to the same CENTER slot, and the
        // current selection state is passed on to the new editor.
        remove(editor);
        editor = createEditor();
        add(editor, BorderLayout.CENTER);
        editor.setSelected(selected);
        revalidate();
        repaint();
    }

    /**
     * A single edit button is moved between objects: if it is already the first child of this
     * button panel it is only made visible, otherwise it is taken from its old parent and added
     * here. Each move shows the edit-mode tip unless a tip notification is already pending or
     * showing.
     */
    void attachEditButton(JButton editButton) {
        if (buttonPanel.getComponentCount() > 0 && editButton == buttonPanel.getComponent(0)) {
            editButton.setVisible(true);
            return;
        }
        Container c = editButton.getParent();
        if (c != null) c.remove(editButton);
        buttonPanel.add(editButton);
        editButton.setVisible(true);
        
        if (!TipOfTheDay.isPendingNotification() && !TipOfTheDay.isShowingNotification()) {
            TipOfTheDay.showInBackground(Msg.get("tip.editMode"));
        }
    }
    
    /**
     * Replaces the placeholder with the representing icon, sized to the panel's icon bounds; on
     * IOException the label shows text instead. renderingDone becomes true either way, so
     * isRenderingDone reports finished attempts rather than successes.
     */
    void renderIcon() {
        try {
            image.setIcon(ao.getRepresentingIcon(context.iconBounds, false));
            renderingDone = true;
        } catch(IOException e) {
            image.setText("Broken");
            renderingDone = true;
        }
    }
    
    public void paintChildren(Graphics g) {

        // The tool tip is built lazily on the first paint rather than in the constructor.
        if (firstPaint) {
            updateToolTip();
            firstPaint = false;
        }
        
        Graphics2D g2d = (Graphics2D)g;
        super.paintChildren(g);

        updateStatusIcons();
        
        // Overlays are drawn after the children so they sit on top. The link marker goes 2 pixels
        // from the left, at the bottom of the image label; the excluded cross is centred
        // horizontally on the whole component and vertically on the image label, so a 32-pixel
        // cross on a 120-pixel-wide object starts at x 44.
        if (ao.isLink()) {
            int ypos = image.getHeight() - linkImage.getHeight(null);
            g2d.drawImage(linkImage, 2, ypos, null);
        }
        if (!ao.isIncluded()) {
            g2d.drawImage(excludedImage, (getWidth() - excludedImage.getWidth(null)) / 2, (image.getHeight() - excludedImage.getHeight(null)) / 2, null);
        }
        
    }

    public boolean isSelected() {
        return selected;
    }
    
    boolean isEditing() {
        return editor.isEditing();
    }
        
    void setEditing(boolean editing) {
        editor.setEditing(editing);
    }
    
    /**
     * A missing file gives the broken-link message in place of the path. The comment, wrapped in
     * HTML, becomes the comment icon's tool tip only under the file-name editor.
     */
    private void updateToolTip() {
        String comment = ao.getComment();
        if (!ao.getFile().exists()) {
            setToolTipText(Msg.get("edit.brokenLinkError", ao.getFile()));
        } else {
            setToolTipText(ao.getFile().toString());
            if (comment != null && comment.length() > 0 && editor instanceof FileNameEditor) {
                isCommentedStatus.setToolTipText("<html><body>" + ao.getComment() + "</body></html>");
            } else if (getToolTipText() != null) {
                isCommentedStatus.setToolTipText(null);
            }
        }
    }
    
    /**
     * Selection toggles each time the rubber-band state changes, so dragging the band over an
     * already selected object deselects it, and moving the band off it again selects it. A hidden
     * object only records the flag.
     */
    public void setRubberbanded(boolean rubberbanded) {
        if (isVisible() && this.rubberbanded != rubberbanded) {
            setSelected(!selected);
        }
        this.rubberbanded = rubberbanded;
    }
    
    /**
     * Clears the flag without toggling, so the selection made during a drag is kept when the next
     * drag starts.
     */
    public void resetRubberbanded() {
        rubberbanded = false;
    }
    
    public boolean isIncluded() {
        return ao.isIncluded();
    }
    
    public void setIncluded(boolean included) {
        ao.setIncluded(included);
        repaint();
    }
    
    /**
     * Deselecting also ends editing. The selection model is told only when the value changes, so
     * repeated calls with the same value stay silent.
     */
    public void setSelected(boolean selected) {
        boolean oldSelected = this.selected;
        this.selected = selected;
        editor.setSelected(selected);
        if (selected) {
            imagePanel.setBorder(MileNixBorders.createSelectedImageBorder());
        } else {
            setEditing(false);
            imagePanel.setBorder(MileNixBorders.createImageBorder());
        }
        if (selected != oldSelected) context.selectionModel.objectSelected(this, selected);
    }
    
    public Object getTransferData(DataFlavor flavor) {
        if (flavor.equals(mileNixObjectFlavor)) {
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * Advertises mileNixObjectFlavor as the only flavor.
     */
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor flavors[] = new DataFlavor[1];
        flavors[0] = mileNixObjectFlavor;
        return flavors;
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return mileNixObjectFlavor.equals(flavor);
    }

    /**
     * Name and comment changes refresh the editor text and tool tip. Orientation, image, hidden
     * and link-repaired changes re-render the icon and re-validate, and a link repair also
     * refreshes the tool tip, since the broken-link text may no longer apply. A properties change
     * updates the status icons and passes this object to the explorer's applyFilter; other
     * property names are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        if ("comment".equals(propertyName)) {
            updateToolTip();
            editor.refresh();
        } else if ("name".equals(propertyName)) {
            editor.refresh();
            updateToolTip();
        } else if ("orientation".equals(propertyName)) {
            renderIcon();
            validate();
        } else if ("imageUpdated".equals(propertyName)) {
            renderIcon();
            validate();
        } else if ("hidden".equals(propertyName)) {
            renderIcon();
            validate();
        } else if ("linkRepaired".equals(propertyName)) {
            renderIcon();
            updateToolTip();
            validate();
        } else if ("properties".equals(propertyName)) {
            updateStatusIcons();
            context.context.applyFilter(this);
        }
    }
    
    public String toString() {
        return getClass().getName() + " [name=" + ao.getName() + "]";
    }
    
    public boolean isRenderingDone() {
        return renderingDone;
    }
    
    public static Image getCrossImage() {
        return excludedImage;
    }
    
    /**
     * The album object this component shows and listens to; being final, it cannot be swapped for
     * another.
     */
    public final AlbumObject ao;
    /**
     * The objects panel holding this component; the panel's own context is the explorer, used here
     * for the current folder, the known keywords and applyFilter.
     */
    final MileNixObjectsPanel context;
    /**
     * selected and rubberbanded start false; isMediaFile is only set in the constructor.
     */
    private boolean selected, rubberbanded, isMediaFile;
    private JPanel imagePanel = new JPanel(), buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1)), statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 1));
    private Image linkImage;
    private JLabel image;
    /**
     * renderingDone is true once an icon attempt has finished; firstPaint triggers the one-time
     * tool tip build in paintChildren.
     */
    private boolean renderingDone = false, firstPaint = true;

    LabelEditor editor;

    private JLabel isCommentedStatus = createStatusLabel(isCommentedIcon);
    
    @ToolTipText("ui.isFolderThumbnailToolTip")
    private JLabel isFolderThumbnailStatus = createStatusLabel(isFolderThumbnailIcon);
    
    @ToolTipText("ui.isMediaFileToolTip")
    private JLabel isMediaFileStatus = createStatusLabel(isMediaFileIcon);
    
    /**
     * Uses JFiltersLabel so that its tool tip lists the active filters at the moment it is shown.
     */
    @ToolTipText("ui.hasImageFiltersToolTip")
    private JLabel hasImageFiltersStatus = new JFiltersLabel();
    
    @ToolTipText("ui.hasOriginaToolTip")
    private JLabel hasOriginalStatus = createStatusLabel(hasOriginalIcon);
    
    /**
     * The rating and flag labels start without icons; updateStatusIcons sets the icon that matches
     * the current value.
     */
    private JLabel ratingStatus = createStatusLabel(null);

    private JLabel flagStatus = createStatusLabel(null);
    
    class JFiltersLabel extends JLabel {
        public JFiltersLabel() {
            super(hasImageFiltersIcon);
            setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            setVisible(false);
        }
        /**
         * Builds the text on demand from the first getPosition() filters of the list, so a
         * position of 2 over filters A, B and C names only A and B. It also resets the label's
         * visibility from the same check, and returns an empty string when no filter is active.
         */
        public String getToolTipText(MouseEvent event) {
            FilterList filterList = (FilterList) ao.getProperties().get("filterList");
            boolean hasFilters = (filterList != null && filterList.getPosition() > 0);
            hasImageFiltersStatus.setVisible(hasFilters);
            if (hasFilters) {
                Vector<MileNixImageFilter> filters = filterList.getFilters();
                StringBuilder buf = new StringBuilder();
                for(int i = 0; i < filterList.getPosition(); i++) {
                    if (i > 0) buf.append(", ");
                    buf.append(filters.get(i).getName());
                }
                return Msg.get("ui.hasImageFiltersToolTip") + " (" + buf.toString() + ")";
            } else {
                return "";
            }
        }
    }
    
}
