/*
 * Builds a panel of labelled text fields that show and edit the details of one AlbumObject, with
 * one row for each field type in the context's configured list. Each field pairs a text component
 * with a loader lambda that reads a string from the object and, for editable fields, a saver
 * lambda that writes it back. refresh pulls values through the loaders, and losing focus pushes
 * changed text through the saver. Editable fields record themselves in a static currentField while
 * the mouse is over them, and the shared copy action puts that field on the system clipboard as a
 * FieldClip carrying the field and a text snapshot. Undoable fields wrap their saver so each save
 * also reports an undo/redo pair, and property listeners on the object or its XmpManager reload a
 * field when its value changes elsewhere.
 */
package se.dradedex.explorer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import se.dradedex.component.Autocompleter;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.SmartTextComponent;
import se.dradedex.component.WordList;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Config.FieldType;
import se.dradedex.milenix.FileNameDocument;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;

/** An editor for AlbumObject details.
 * Data read from and/or written to the AlbumObject is configurable.
 * Panels displaying individual fields and their labels are created and laid out.
 * Data fields auto-update to display modified values.
 * Type-dependent AbstractField subclasses encapsulate field-specific subtleties.*/
public class DetailsEditor extends MileNixObject.LabelEditor {
    /**
     * Custom clipboard flavor that lets a paste target recognise a copied details field, not just
     * its text.
     */
    public static final DataFlavor fieldFlavor =
            new DataFlavor(ReadWriteField.class, "Field flavor");
    /**
     * The field under the mouse pointer, set and cleared by the mouse listener in
     * ReadWriteField.init and read by copyAction; being static, it is shared by every
     * DetailsEditor.
     */
    private static ReadWriteField currentField;
    /**
     * Clipboard content for a copied field, offered both as the field flavor and as plain text.
     */
    public static class FieldClip implements Transferable {
        public final ReadWriteField field;
        public final String stringValue;

        private static final DataFlavor[] flavors = new DataFlavor[] {
            fieldFlavor,
            DataFlavor.stringFlavor
        };

        public FieldClip(ReadWriteField field) {
            this.field = field;
            // Snapshot of the text at copy time, so later edits in the field do not change what is
            // pasted as a string.
            stringValue = field.comp.getText();
        }

        @Override public DataFlavor[] getTransferDataFlavors() {
            // Returns a new array, so callers cannot alter the shared static one.
            return flavors.clone();
        }

        @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (DataFlavor df : flavors)
                if (flavor.equals(df))
                    return true;
            return false;
        }

        @Override public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            // The field flavor yields the clip itself, which gives the receiver both the field and
            // the text snapshot.
            if (flavor.equals(fieldFlavor))
                return this;
            if (flavor.equals(DataFlavor.stringFlavor))
                return stringValue;
            // Any flavor other than the two listed is rejected, as the Transferable contract
            // requires.
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * One action shared by every field's hover button; it acts on whatever currentField holds when
     * it fires.
     */
    private static Action copyAction = new AbstractAction(null, Icons.small("copy")) {
        {
            putValue(SHORT_DESCRIPTION, Msg.get("edit.copy"));
        }
        @Override public void actionPerformed(ActionEvent e) {
            // Moving focus out of a focused field lets that field's focus-lost handler commit any
            // pending edit.
            if (currentField.comp.isFocusOwner())
                currentField.comp.transferFocusUpCycle();
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new FieldClip(currentField), null);
            // The explorer is notified only after the clipboard has been set, so it sees the new
            // content.
            MileNixContext.getInstance().getExplorer().flavorChange();
            // The same message is shown as a background tip and on the status bar.
            TipOfTheDay.showInBackground(Msg.get("tip.metadataCopied",
                    Msg.get("edit.pasteSpecified", currentField.type.toString())));
            MileNixContext.getInstance().getFrame().statusBar
                    .setText(Msg.get("tip.metadataCopied",
                    Msg.get("edit.pasteSpecified",
                            currentField.type.toString())));
        }
    };
    /**
     * The button and box are built once in the static block below and shared by all editors.
     */
    private static JButton copyButton = new JPlainButton(copyAction);
    private static Box hBox = Box.createHorizontalBox();
    static {
        copyButton.setCursor(Cursor.getDefaultCursor());
        copyButton.setOpaque(true);
        // Glue placed before the button pushes it to the right end of the box.
        hBox.add(Box.createGlue());
        hBox.add(copyButton);
    }

    /** Stretch to the widest possible width while keeping the preferred height */
    @Override public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        // A Short.MAX_VALUE width lets the layout give this editor all the width it has; only the
        // height comes from the contents.
        return new Dimension(Short.MAX_VALUE, pref.height);
    }

    /** Component for a field */
    abstract class AbstractField<T extends JTextComponent> {
        /**
         * Every field holds its type, a label made from the type's name, its text component and
         * the object it edits; setLabelFor links the label to the component.
         */
        protected final FieldType type;
        protected final JLabel label;
        protected final T comp;
        protected AlbumObject ao;
        public AbstractField(FieldType type, T comp, AlbumObject ao) {
            this.type = type;
            this.comp = comp;
            this.ao = ao;
            label = new JPropertyPanel.JSmallLabel(type.toString());
            label.setLabelFor(comp);
        }
        JLabel getLabel() {
            return label;
        }
        FieldType getType() {
            return type;
        }
        JComponent getComponent() {
            return comp;
        }
        /**
         * Each subclass reloads the component's text from the object.
         */
        abstract void refresh();
    }
    @FunctionalInterface
    interface StringLoader {
        /**
         * Loaders may throw; ReadOnlyField.refresh treats any exception as "no value" and disables
         * the field.
         */
        String get(AlbumObject ao) throws Exception;
    }
    @FunctionalInterface
    interface StringSaver {
        /**
         * Savers may throw; the focus-lost handler then shows the error and keeps the old
         * originalText.
         */
        void accept(AlbumObject ao, String value) throws Exception;
    }
    /**
     * Base for all concrete fields: it loads text through the loader and keeps the last loaded or
     * saved value in originalText.
     */
    private class ReadOnlyField
            extends AbstractField
            implements PropertyChangeListener {
        /**
         * Last value known to be stored on the object; ReadWriteField compares the text against it
         * to decide whether a save is needed.
         */
        protected String originalText = "";
        protected final StringLoader loader;
        public ReadOnlyField(FieldType type, JTextComponent comp, AlbumObject ao, StringLoader loader) {
            super(type, comp, ao);
            this.loader = loader;
            // init runs inside this constructor, before subclass constructors assign their own
            // fields, so overrides may use only fields set by this point or defer work to
            // listeners.
            init();
            // Allow ESC key to restore original text
            comp.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent ke) {
                    if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        // ESC reloads the stored value, discarding unsaved typing, then moves
                        // focus to jao.
                        refresh();
                        jao.requestFocusInWindow();
                    }
                }
            });
        }
        /**
         * Returns this so the call can be chained onto a constructor; any change to the named
         * property of ao reloads the field.
         */
        public ReadOnlyField monitorProperty(String name) {
            ao.addPropertyChangeListener(name, this);
            return this;
        }
        protected void init() {
            // Read-only by default; ReadWriteField overrides init without calling this, so its
            // component stays editable.
            comp.setEditable(false);
        }
        /** Refresh the value of the field */
        public void refresh() {
            try {
                // originalText is updated at once, but the component text is set later on the
                // event thread through invokeLater.
                originalText = loader.get(ao);
                if (originalText == null)
                    originalText = "";
                SwingUtilities.invokeLater(() -> {
                    comp.setText(originalText);
                });
            }
            catch (Exception e) {
                // Any loader failure, DataMissingException included, greys out both the label and
                // the component.
                label.setEnabled(false);
                comp.setEnabled(false);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            refresh();
        }
    }
    /** Component for a field that can be modified */
    class ReadWriteField extends ReadOnlyField {
        /**
         * Not final, so UndoableReadWriteField can replace it with a wrapping saver after the
         * super constructor has run.
         */
        public StringSaver saver;
        public ReadWriteField(FieldType type, JTextComponent comp, AlbumObject ao,
                StringLoader loader, StringSaver saver) {
            super(type, comp, ao, loader);
            this.saver = saver;
        }
        @Override
        protected void init() {
            if (comp instanceof JTextField)
                ((JTextField)comp).addActionListener(ae -> {
                    comp.transferFocus();
                });
            if (comp instanceof SmartTextComponent)
                ((SmartTextComponent)comp).getSupport().installHoverButton(copyAction);
            comp.addFocusListener(new FocusAdapter() {
                @Override public void focusLost(FocusEvent e) {
                    // Saves only when the text differs from the last loaded or saved value;
                    // retyping the same title, for example, saves nothing.
                    if (!comp.getText().equals(originalText)) {
                        try {
                            saver.accept(ao, comp.getText());
                            // After a successful save the new text becomes the baseline; after a
                            // failure the old baseline stays, so the next focus loss tries again.
                            originalText = comp.getText(); // changed!
                        }
                        catch (Exception ex) {
                            Debug.showFriendlyErrorDialog(DetailsEditor.this, ex);
                        }
                    }
                }
            });
            comp.addMouseListener(new MouseAdapter() {
                public @Override void mouseExited(MouseEvent e) {
                    // An exit reported at a point still inside the component's bounds leaves
                    // currentField set.
                    if (!SwingUtilities.getLocalBounds(comp).contains(e.getPoint()))
                        currentField = null;
                }
                public @Override void mouseEntered(MouseEvent e) {
                    // Entering marks this field as the one copyAction will copy.
                    currentField = ReadWriteField.this;
                }
            });
        }
    }
    /** Component for a field whose edits can be undone */
    private class UndoableReadWriteField extends ReadWriteField {
        @SuppressWarnings("unused")
        public UndoableReadWriteField(FieldType type, JTextComponent comp, AlbumObject ao,
                StringLoader loader, StringSaver saver) {
            super(type, comp, ao, loader, saver);
            // The wrapper captures the constructor's saver parameter, not this.saver, so the undo
            // and redo steps call the unwrapped saver and are not recorded a second time.
            StringSaver wrapped = (ao2, s) -> {
                try {
                    // The old value is read before saving so that undo can restore it; changing
                    // the added date from D1 to D2, for example, records undo as save(D1) and redo
                    // as save(D2).
                    String old = loader.get(ao2);
                    saver.accept(ao2, s);
                    // Reported only after the save has succeeded; a saver that throws leaves no
                    // undo record.
                    ao2.getFactory().getUndoNotifier().undoableEditHappened(this,
                            type.toString(),
                            () -> saver.accept(ao2, old),
                            () -> saver.accept(ao2, s));
                }
                catch (RuntimeException e) {
                    throw e;
                }
            };
            this.saver = wrapped;
        }
    }
    /**
     * Undoable field backed by the object's XmpManager, reloaded whenever that manager reports a
     * property change.
     */
    private class XmpField
            extends UndoableReadWriteField
            implements PropertyChangeListener{
        public XmpField(FieldType type, JTextComponent comp, AlbumObject ao,
                StringLoader loader, StringSaver saver) {
            super(type, comp, ao, loader, saver);
        }
        @Override
        protected void init() {
            super.init();
            // An object without an XmpManager gets no listener; the loaders of these fields then
            // fail and the field is disabled.
            XmpManager mgr = ao.getXmpManager();
            if (mgr != null) {
                mgr.addPropertyChangeListener(this);
            }
        }
        /**
         * Reacts to every property of the manager, not only the one this field shows.
         */
        @Override public void propertyChange(PropertyChangeEvent evt) {
            refresh();
        }
        protected void setAndSave(String s) {
        }
    }
    /**
     * Fields in creation order, which is also their row order in the layout.
     */
    private List<AbstractField> formFields = new ArrayList<>();
    private boolean refreshed;
    /**
     * Reloads every field; the new text reaches each component later through invokeLater.
     */
    @Override void refresh() {
        for (AbstractField field : formFields)
            field.refresh();
        // Tells the owning MileNixObject that values have been loaded at least once.
        refreshed = true; // Indicate for JAO
    }
    public boolean isRefreshed() {
        return refreshed;
    }
    public DetailsEditor(MileNixObject jao) {
        super(jao);
        // Fields are built here, but their values are loaded only when refresh is called.
        init();
    }
    /**
     * The editor has no separate edit mode; each field saves on its own when focus leaves it.
     */
    @Override void setEditing(boolean editing) {
        ; // nop
    }
    /**
     * Always false, because there is no edit mode.
     */
    @Override boolean isEditing() {
        return false;
    }
    @Override void setSelected(boolean selected) {
        ; // nop
    }
    private void init() {
        // Four pixels of padding on the left side only.
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        setLayout(new RiverLayout2());
        // Layout constraint that places each component in a tab column after its label.
        String sep = "tab";
        // Only field types in the context's list get a row, in that list's order; types with no
        // case below are skipped.
        for (FieldType ft : jao.context.context.getFieldTypes()) {
            // The lambdas built in this iteration use this df both to format and to parse, so a
            // typed date must match the configured format.
            SimpleDateFormat df = Config.getConfig().getDateFormatter();
            switch(ft) {
                case added:
                    formFields.add(new UndoableReadWriteField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao,
                            (AlbumObject ao) -> {
                        long whenAdded = ao.getWhenAdded();
                        // A zero timestamp shows as an empty field instead of the epoch date.
                        return (whenAdded != 0)
                                ? df.format(new Date(whenAdded))
                                : "";
                    }, (AlbumObject ao, String s) -> {
                        // A string that does not match df throws ParseException, which the
                        // focus-lost handler shows as an error dialog.
                        Date date = df.parse(s);
                        ao.setWhenAdded(date.getTime());
                    })
                            .monitorProperty("whenAdded"));
                    break;
                case cameraDate:
                    formFields.add(new ReadOnlyField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao, (AlbumObject ao) -> {
                        long date = ao.getCameraDate();
                        if (date != 0)
                            return df.format(new Date(date));
                        // A zero camera date means there is none; the exception disables the
                        // field.
                        throw new DataMissingException();
                    }));
                    break;
                case creationDate:
                    formFields.add(new ReadOnlyField(ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao, (AlbumObject ao) -> {
                        long date = ao.getCreationDate();
                        if (date != 0)
                            return df.format(new Date(date));
                        // Same rule as cameraDate, applied to the creation date.
                        throw new DataMissingException();
                    }));
                    break;
                case caption:
                    // The caption uses a multi-line syntax text area and has no undo support.
                    formFields.add(new ReadWriteField(
                            ft,
                            new JSmallSyntaxTextArea(),
                            jao.ao,
                            AlbumObject::getComment,
                            AlbumObject::setComment));
                    break;
                case creator:
                    formFields.add(new XmpField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao,
                            ao -> ao.getXmpManager().getCreator(),
                            (ao, s) -> {
                        XmpManager mgr = ao.getXmpManager();
                        if (mgr != null) {
                            // The value is set and save is called right away, so each committed
                            // edit is written at once.
                            mgr.setCreator(s);
                            mgr.save();
                        }
                    }));
                    break;
                case fileName:
                    formFields.add(new ReadWriteField(
                            ft,
                            new JPropertyPanel.JSmallTextField(new FileNameDocument()),
                            jao.ao,
                            AlbumObject::getName,
                            AlbumObject::setName));
                    break;
                case keywords:
                    formFields.add(new ReadWriteField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao,
                            AlbumObject::getKeywords,
                            (ao, kw) -> {
                        ao.setKeywords(kw);
                        // Reads the keywords back from the object after setting them and adds each
                        // word to the shared known-words list that the Autocompleter below draws
                        // its suggestions from.
                        WordList knownKeywords = jao.context.context.knownKeywords;
                        knownKeywords.addAll(StringUtil.stringToSet(ao.getKeywords()));
                    }){
                        @Override
                        protected void init() {
                            super.init();
                            // Autocompletion uses the same knownKeywords list, so keywords saved
                            // in any editor become suggestions here.
                            new Autocompleter(comp,
                                    jao.context.context.knownKeywords);
                        }
                    });
                    break;
                case modified:
                    formFields.add(new UndoableReadWriteField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao,
                            ao -> df.format(new Date(ao.getLastModified())),
                            (ao, s) -> {
                        Date date = df.parse(s);
                        ao.setLastModified(date.getTime());
                    })
                            .monitorProperty("lastModified"));
                    break;
                case rights:
                    formFields.add(new XmpField(ft, new JPropertyPanel.JSmallTextField(), jao.ao,
                            ao -> ao.getXmpManager().getRights(),
                            (ao, s) -> {
                        XmpManager mgr = ao.getXmpManager();
                        if (mgr != null) {
                            mgr.setRights(s);
                            mgr.save();
                        }
                    }));
                    break;
                case rightsURL:
                    formFields.add(new XmpField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao,
                            ao -> ao.getXmpManager().getRightsURL(),
                            (ao, s) -> {
                        XmpManager mgr = ao.getXmpManager();
                        if (mgr != null) {
                            mgr.setRightsURL(s);
                            mgr.save();
                        }
                    }));
                    break;
                case title:
                    formFields.add(new ReadWriteField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao,
                            AlbumObject::getTitle,
                            AlbumObject::setTitle));
                    break;
                case dimensions:
                    formFields.add(new ReadOnlyField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao,
                            ao -> {
                        // Only images have dimensions, shown as width x height, e.g. 640 x 480;
                        // other categories disable the field.
                        if (ao.getCategory() == Category.image) {
                            FileFilters.BasicImageInfo ii = ao.getImageInfo();
                            return ii.width + " x " + ii.height;
                        }
                        throw new DataMissingException();
                    }));
                    break;
                case size:
                    formFields.add(new ReadOnlyField(
                            ft,
                            new JPropertyPanel.JSmallTextField(),
                            jao.ao,
                            ao -> {
                        // Folders have no size; for a file the text is the grouped byte count,
                        // then the formatBytes form in parentheses.
                        if (!ao.isFolder()) {
                            long size = ao.getFile().length();
                            return DataSizeFormatter.groupByThousands(size)
                                    + " bytes ("
                                    + DataSizeFormatter.formatBytes(size)
                                    + ")";
                        }
                        throw new DataMissingException();
                    }));
                    break;
                default:
                    break;
            }
        }
        for (AbstractField field : formFields) {
            // For an object under view every field is locked, including the editable ones.
            if (jao.ao.isUnderView())
                field.comp.setEditable(false);
            // br starts a new row for each label.
            add("br", field.getLabel());
            // Text areas also fill vertically; single-line fields fill only horizontally.
            if (field.getComponent() instanceof JTextArea)
                add(sep + " hfill vfill", field.getComponent());
            else
                add(sep + " hfill", field.getComponent());
        }
    }
    @SuppressWarnings("serial") // internal exception
    private static class DataMissingException extends Exception {
        public DataMissingException() {
        }
    }
    /**
     * Caption editor styled to match the small text fields.
     */
    private class JSmallSyntaxTextArea
            extends JSmartSyntaxTextArea {
        public JSmallSyntaxTextArea() {
            initialize();
        }
        public JSmallSyntaxTextArea(int rows, int columns) {
            super(rows, columns);
            initialize();
        }
        public JSmallSyntaxTextArea bordered() {
            Border border =
                new JPropertyPanel.JSmallTextField().getBorder();
            setBorder(border);
            return this;
        }
        private void initialize() {
            bordered();
            spelling();
            setAllowHTMLEditing(true); // See also below...
            // Web pages get full HTML editing on top of the basic HTML editing enabled above.
            if (jao.ao.getCategory() == Category.webPage)
                setFullHTMLEditing(true);
            if (Platform.isMac())
                setFont(getFont().deriveFont(getFont().getSize2D() - 2));
            // Tab key should navigate between components
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
            // Null makes the area inherit its traversal keys from its ancestors instead of the
            // text area defaults; both directions are reset so that backward traversal works as
            // well as forward.
            setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
            // Long captions wrap at word boundaries instead of scrolling sideways.
            setLineWrap(true);
            setWrapStyleWord(true);
        }
    }
}
