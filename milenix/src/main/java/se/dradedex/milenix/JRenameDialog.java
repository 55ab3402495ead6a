/*
 * Shows one shared modal dialog that renames a selection of album objects in one of four modes:
 * replacing text, adding text, adding keywords, or building a name from a number or the file's
 * modification date. init stores the selection and its first item, which is used for the live
 * preview, and cleanup clears both on cancel or after a finished run. Each edit in the dialog
 * triggers updateUI, which rebuilds the preview through createName and enables rename only for a
 * usable name. Pressing rename computes every new name on the event thread. A SwingWorker then
 * applies the names under a progress monitor, registering one group edit with the undo handler
 * before the first rename and ending it when the worker is done.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Text;

public class JRenameDialog extends JDialog {
    /**
     * Created on the first show call and reused afterwards; later calls only hand the new
     * selection to init.
     */
    private static JRenameDialog theInstance;
    /**
     * The first selected object; updateUI always builds the preview from this one item.
     */
    AlbumObject sampleObject;
    /**
     * Used only in FORMAT mode with NAME_AND_DATE: year-month-day, then hour, minute and second
     * separated by dots.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
    /**
     * This list is reference by an anon inner class,
     * so could be null in some asynch situtations.
     */
    private List<AlbumObject> selectedObjects;

    /**
     * Each of these models is shared by several combo boxes, one per panel, so a choice of mode or
     * position made on one panel shows on the others too.
     */
    ComboBoxModel<Mode> mode = new DefaultComboBoxModel<>(Mode.values());
    ComboBoxModel<Position> addPosition = new DefaultComboBoxModel<>(Position.values());
    /**
     * Holds one of the four mode panels at a time; the StateMonitor on mode swaps it.
     */
    JPanel centerPanel = new JPanel(new BorderLayout());
    Panel replacePanel = new Panel();
    Panel addTextPanel = new Panel();
    Panel addKeywordsPanel = new Panel();
    Panel formatPanel = new Panel();

    @Text(value = "rename.example", postfix = ": ")
    JLabel examplePromptLabel = new JLabel();
    JLabel exampleLabel = new JLabel("              ");
    @Text("rename.find")
    JLabel findLabel = new JLabel();
    JTextField findText = new JTextField(12);
    @Text("rename.replaceWith")
    JLabel replaceLabel = new JLabel();
    JTextField replaceText = new JTextField(12);
    JTextField addText = new JTextField(12);
    @Text("rename.nameFormat")
    JLabel nameFormatLabel = new JLabel();
    JComboBox<NameFormat> nameFormat = new JComboBox<>(NameFormat.values());
    @Text("rename.where")
    JLabel whereLabel = new JLabel();
    JComboBox<Position> where = new JComboBox<>(Position.values());
    @Text("rename.customFormat")
    JLabel customFormatLabel = new JLabel();
    JTextField customFormat = new JTextField(12);
    @Text("rename.startNumbersAt")
    JLabel startNumbersAtLabel = new JLabel();
    /**
     * Defaults to 1 and allows 0 to 99999 in steps of 1; the value is the number given to the
     * first selected object.
     */
    JSpinner startNumbersAt = new JSpinner(new SpinnerNumberModel(1, 0, 99999, 1));

    /**
     * The selection must be non-empty, because init reads its first element. The constructor ends
     * by calling init, so both branches end in setVisible(true) on a modal dialog and return only
     * after it is hidden.
     */
    public static void show(MileNixFrame window, List<AlbumObject> selectedObjects) {
        if (theInstance == null) {
            theInstance = new JRenameDialog(window, selectedObjects);
        } else {
            theInstance.init(selectedObjects);
        }
    }

    /** Supported rename modes */
    enum Mode {
	/** Replace a specific text within the name of a file with some other text */
        REPLACE("rename.replaceText"),
	/** Add a specified text at the beginning or end of the filename */
        ADD_TEXT("rename.addText"),
	/** Add the keywords of the image at the beginning or end of the filename */
        ADD_KEYWORDS("rename.addKeywords"),
	/** Rename the file to a formatted name (counter or date) */
        FORMAT("rename.format");

        private String nameKey;

        private Mode(String nameKey) {
            this.nameKey = nameKey;
        }

        /**
         * Combo boxes show the translated text for the key, not the constant name.
         */
        @Override
        public String toString() {
            return Msg.get(nameKey);
        }
    }

    /** Format of numbers / dates when renaming */
    enum NameFormat {
        NAME_AND_INDEX("rename.nameAndIndex"),
        NAME_AND_COUNTER("rename.nameAndCounter"),
        NAME_AND_DATE("rename.nameAndDate");

        private String nameKey;

        private NameFormat(String nameKey) {
            this.nameKey = nameKey;
        }

        @Override
        public String toString() {
            return Msg.get(nameKey);
        }
    }

    /** Position of new text */
    enum Position {
        AFTER_NAME("rename.afterName"),
        BEFORE_NAME("rename.beforeName");

        private String nameKey;

        private Position(String nameKey) {
            this.nameKey = nameKey;
        }

        @Override
        public String toString() {
            return Msg.get(nameKey);
        }
    }

    Mode getMode() {
        return (Mode) mode.getSelectedItem();
    }

    /**
     * Drops the selection so the hidden, reused dialog keeps no album objects between uses; init
     * sets them again before the next showing.
     */
    private void cleanup() {
        sampleObject = null;
        selectedObjects = null;
    }

    @Text("cancel")
    Action cancelAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            cleanup();
            setVisible(false);
        }
    };

    @Text("edit.renameFile")
    Action renameAction = new AbstractAction() {
        // Per-run state kept on the action and replaced by each press; the action is disabled
        // while a run is in progress.
        SwingWorker<Void, Void> worker;
        ProgressMonitor monitor;
        int nItems, index;
        UndoableGroupEdit groupEdit;
        @Override
        public void actionPerformed(ActionEvent e) {
            // The names and the date mode are taken here, on the event thread, so edits made while
            // the worker runs do not change this run.
            int start = (Integer) startNumbersAt.getValue();
            // Names are built in selection order, so names.get(i) belongs to the i-th object, and
            // the number passed is start plus the count of names already built.
            List<String> names = new ArrayList<>();
            for (AlbumObject ao : selectedObjects) {
                names.add(createName(ao, start + names.size()));
            }
            // Only this mode and format fall back to a unique name in the parent folder when a
            // rename fails.
            boolean uniqueDateName = (getMode() == Mode.FORMAT)
                    && (nameFormat.getSelectedItem() == NameFormat.NAME_AND_DATE);
            // This setEnabled belongs to the rename action, because the anonymous AbstractAction
            // has the method. Together with disabling cancel, it keeps the buttons from starting a
            // second run or closing the dialog while the worker runs.
            setEnabled(false);
            cancelAction.setEnabled(false);

            nItems = selectedObjects.size();
            groupEdit = new UndoableGroupEdit(Msg.get("rename.renameNItems", nItems));
            // The note shows the name of the item being renamed, and progress is set to the count
            // of items handled before it.
            monitor = new ProgressMonitor(JRenameDialog.this,
                    Msg.get("rename.renamingNItems", nItems), "", 1, nItems);
            index = 0;
            worker = new SwingWorker<>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Registered before the first rename; done() ends it after the loop has
                    // finished or stopped on cancel.
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    for (AlbumObject ao : selectedObjects) {
                        // Cancel stops before the next item. Renames already made stay, and done()
                        // still runs, clears the dialog and hides it.
                        if (monitor.isCanceled()) {
                            return null;
                        }
                        monitor.setProgress(index);
                        monitor.setNote(ao.getName());
                        // The numbering is start plus the position in the selection. With start 1,
                        // the third item gets 3.
                        String suggestedName = names.get(index);
                        /*
                         * If we can't rename the file, the item keeps its
                         * name and the job goes on.
                         *
                         * For NameFormat.NAME_AND_DATE a unique name in the
                         * parent folder is used instead.
                         */
                        while (!ao.setName(suggestedName)) {
                            // Both branches below end in break, so the body runs at most once: a
                            // failed rename gets one retry with a unique name in date mode, and
                            // otherwise the item is left as it is.
                            if (monitor.isCanceled()) {
                                return null;
                            }

                            /*
                             * Can't be sure that the rename will be successful
                             * in this case.
                             */
                            if (uniqueDateName) {
                                /*
                                    * Here we are trying to generate a unique name in
                                    * the parent folder
                                    */
                                ao.setName(ao.getParent().getUniqueName(suggestedName));
                                break;
                            }

                            break;
                        }

                        // Advanced for every item, renamed or not, so it stays aligned with names.
                        index++;
                    }

                    // Sets the final count so the monitor reaches nItems when every item was
                    // handled.
                    monitor.setProgress(index);

                    return null;
                }

                @Override
                protected void done() {
                    // done() runs on the event thread once doInBackground has returned or thrown.
                    monitor.close();
                    groupEdit.end();
                    UndoHandler.getInstance().update();
                    // These resolve to the rename action's setEnabled and to cancel, so both
                    // buttons come back even if the run failed.
                    setEnabled(true);
                    cancelAction.setEnabled(true);
                    // get() rethrows a failure from doInBackground as ExecutionException. In that
                    // case a stack trace is shown and the dialog stays open with its selection;
                    // otherwise it is cleared and hidden.
                    try {
                        get();
                        cleanup();
                        setVisible(false);
                    }
                    catch (InterruptedException e) {
                        // Ignore
                    }
		    catch (ExecutionException ex) {
                        Debug.showStackTraceDialog(JRenameDialog.this, ex.getCause());
                    }
                }
            };
            worker.execute();
        }
    };

    private JRenameDialog(MileNixFrame window, List<AlbumObject> selectedObjects) {
        super(window, Msg.get("edit.renameFile"), true);
        Msg.maintainTranslated(this);

        // get(0) throws on an empty selection, so the first show call needs at least one object.
        sampleObject = selectedObjects.get(0);
        this.selectedObjects = selectedObjects;

        Box outer = Box.createVerticalBox();
        setContentPane(outer);
        outer.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

        // Each panel gets its own combo box on the shared mode model, so the mode selector is
        // visible on whichever panel is shown.
        replacePanel.add(new JComboBox(mode));
        replacePanel.add("br", findLabel);
        replacePanel.add(findText);
        replacePanel.add(Box.createHorizontalStrut(10));
        replacePanel.add(replaceLabel);
        replacePanel.add(replaceText);

        addTextPanel.add(new JComboBox(mode));
        addTextPanel.add(addText);
        addTextPanel.add(new JComboBox(addPosition));

        addKeywordsPanel.add(new JComboBox(mode));
        addKeywordsPanel.add(new JComboBox(addPosition));

        formatPanel.add(new JComboBox(mode));
        formatPanel.add("br label", nameFormatLabel);
        formatPanel.add("tab", nameFormat);
        formatPanel.add(Box.createHorizontalStrut(20));
        formatPanel.add("tab label", whereLabel);
        formatPanel.add("tab label", where);
        formatPanel.add("br label", customFormatLabel);
        formatPanel.add("tab", customFormat);
        formatPanel.add("tab label", startNumbersAtLabel);
        formatPanel.add("tab", startNumbersAt);

        // REPLACE is the first Mode value and therefore the model's initial selection, which
        // matches this first panel.
        centerPanel.add(replacePanel);
        new StateMonitor(mode) { // NOSONAR - the initial onChange call will register itself to mode
            @Override
            public void onChange() {
                centerPanel.removeAll();
                switch (getMode()) {
                    case REPLACE:
                        centerPanel.add(replacePanel);
                        findText.requestFocusInWindow();
                        break;
                    case ADD_TEXT:
                        centerPanel.add(addTextPanel);
                        addText.requestFocusInWindow();
                        break;
                    case ADD_KEYWORDS:
                        centerPanel.add(addKeywordsPanel);
                        addText.requestFocusInWindow();
                        break;
                    case FORMAT:
                        centerPanel.add(formatPanel);
                        customFormat.requestFocusInWindow();
                        break;
                }
                // pack resizes the dialog to fit the panel just shown.
                pack();
            }
        };
        ComponentUtilities.whenEqualsDisable(nameFormat, NameFormat.NAME_AND_DATE, startNumbersAt);
        outer.add(centerPanel);

        outer.add(new JSeparator());

        Panel buttonPanel = new Panel();
        buttonPanel.add(examplePromptLabel);
        buttonPanel.add(exampleLabel);
        buttonPanel.add("hfill", Box.createHorizontalGlue());
        buttonPanel.add("right", new JButton(cancelAction));

        JButton renameButton = new JButton(renameAction);
        buttonPanel.add(renameButton);
        getRootPane().setDefaultButton(renameButton);

        outer.add(buttonPanel);

        // Any edit in these fields or in either shared model recomputes the preview and whether
        // rename is enabled.
        new StateMonitor() { // NOSONAR

                      @Override
                      public void onChange() {
                          updateUI();
                      }
                  }.add(findText, replaceText, addText, nameFormat, where, customFormat, startNumbersAt)
                 .add(mode)
                 .add(addPosition);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window runs the same cleanup and hide as the cancel button; the
                // event argument is not used there.
                cancelAction.actionPerformed(null); // Act like cancel button was pressed
            }
        });

        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = getLayeredPane();
        // Escape anywhere in the focused dialog triggers cancel.
        pane.registerKeyboardAction(cancelAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

        pack();

        // The dialog is centered only when it is first built; later showings keep the previous
        // location.
        setLocationRelativeTo(getParent());
        init(selectedObjects);
    }

    /**
     * Validation only checks the sample name, not every selected object. Any exception clears the
     * preview and disables rename. For example, an incomplete regular
     * expression in the find field throws from replaceAll.
     */
    private void updateUI() {
        try {
            // Example: in REPLACE mode with find IMG_ and an empty replacement, a sample named
            // IMG_1.jpg previews as 1.jpg.
            String sampleName = createName(sampleObject, (Integer) startNumbersAt.getValue());

            exampleLabel.setText(sampleName);

            // An invalid preview disables rename but stays visible in the label.
            if (!isValidFileName(sampleName)) {
                renameAction.setEnabled(false);
                return;
            }

            switch (getMode()) {
                case REPLACE:
                    // An empty find text disables rename even when the preview is valid.
                    renameAction.setEnabled(!findText.getText().isEmpty());
                    break;
                case ADD_TEXT:
                    renameAction.setEnabled(!addText.getText().isEmpty());
                    break;
                case ADD_KEYWORDS:
                    renameAction.setEnabled(true);
                    break;
                case FORMAT:
                    renameAction.setEnabled(true);
                    break;
            }
        } catch (Exception e) {
            // Something is not quite ready yet, rename waits for the next change
            exampleLabel.setText("");
            renameAction.setEnabled(false);
        }
    }

    /**
     * Builds one object's new name from the current dialog settings; number matters only in FORMAT
     * mode with the index or counter format.
     */
    private String createName(AlbumObject ao, int number) {
        String base = IO.baseName(ao.getFile());
        String ext = IO.extensionOf(ao.getFile());
        String newBase = "";

        switch (getMode()) {
            case REPLACE:
                // The find text is a regular expression: with find . and replace x, the base a.b
                // becomes xxx.
                newBase = base.replaceAll(findText.getText(), replaceText.getText());
                break;
            case ADD_TEXT: {
                // Example: the base beach with text _2 added after the name gives beach_2.
                newBase = (addPosition.getSelectedItem() == Position.AFTER_NAME)
                          ? (base + addText.getText())
                          : (addText.getText() + base);
                break;
            }
            case ADD_KEYWORDS: {
                String keywords = ao.getKeywords();
                // With no keywords the base is kept unchanged; otherwise keywords and base are
                // joined with one space.
                if (keywords.length() == 0) {
                    newBase = base;
                } else {
                    newBase = (addPosition.getSelectedItem() == Position.AFTER_NAME)
                              ? (base + " " + ao.getKeywords())
                              : (ao.getKeywords() + " " + base);
                }
                break;
            }
            case FORMAT: {
                String part = "";

                switch ((NameFormat) nameFormat.getSelectedItem()) {
                    case NAME_AND_INDEX:
                        part = Integer.toString(number);
                        break;
                    case NAME_AND_COUNTER:
                        // Padded to five digits: 7 gives 00007.
                        part = String.format("%05d", number);
                        break;
                    case NAME_AND_DATE:
                        // Ignores number and uses the object's last-modified time.
                        part = dateFormat.format(new Date(ao.getLastModified()));
                        break;
                }

                // Custom text replaces the old base entirely and is joined to the part with no
                // space: Trip placed after the name with counter 12 gives Trip00012.
                if (!customFormat.getText().isEmpty()) {
                    base = customFormat.getText();
                } else {
                    // Without custom text the base is padded with a space on each side, so the
                    // join gets exactly one space and trim removes the outer one: beach with index
                    // 3 gives beach 3 after the name and 3 beach before it.
                    base = " " + base + " ";
                }

                newBase = ((where.getSelectedItem() == Position.AFTER_NAME) ? (base + part) : (part + base)).
                        trim();
                break;
            }
        }

        /*
         * Does the original name include extension ? Then keep it.
         */
        if (ao.getName().indexOf('.') != -1) {
            // The dot test uses the object's name, but the extension comes from its file:
            // beach.jpg with index 3 after the name becomes beach 3.jpg, while a name without a
            // dot gets no extension.
            return newBase + "." + ext;
        } else {
            return newBase;
        }
    }

    /**
     * Called for every showing; refreshes the title with the item count and the preview before the
     * dialog becomes visible.
     */
    private void init(List<AlbumObject> selectedObjects) {
        setTitle(Msg.get("rename.renameNItems", selectedObjects.size()));
        sampleObject = selectedObjects.get(0);
        this.selectedObjects = selectedObjects;
        updateUI();
        pack();
        setVisible(true);
    }

    private boolean isValidFileName(String sampleName) {
        // Rejects names containing the platform's path-list separator or directory separator.
        if (sampleName.contains(File.pathSeparator)
                || sampleName.contains(File.separator)) {
            return false;
        }

        try {
            // A name the platform cannot turn into a canonical path raises IOException and is
            // rejected; this check does not create the file.
            new File(sampleName).getCanonicalPath();
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    class Panel extends JPanel {
	public Panel() {
	    // On Mac the layout gets the spacing arguments 6 and 4; other platforms use its defaults.
	    // Each panel has a 10-pixel empty border on the left and right.
	    setLayout(Platform.isMac() ? new RiverLayout(6, 4) : new RiverLayout());
	    setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
	}
    }
}
