/*
 * Builds the settings panel for a view whose transformer keeps recently added album objects,
 * selected by one of three thresholds: the last N days, a chosen date, or the last publish date.
 * Each change to the combo box or a spinner is written straight into the shared transformer, and
 * then the inherited onLeaveEdit callback runs. update() decides which spinner is visible and what
 * it shows for the current threshold type. A size-check action runs the transformer on viewSource
 * off the event thread and posts the matching child count back to a label.
 * getUserInterfaceComponent stores the explorer context before it builds the panel, because the
 * panel's constructor can read the root folder through it.
 */
package net.milenix.views;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

import se.dradedex.component.ControlPanel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.RecentlyAddedTransformer;
import se.dradedex.milenix.structure.RecentlyAddedTransformer.ThresholdType;

/**
 * A view that collects all recently added albumobjects
 */
public class RecentlyAddedView extends AbstractView<RecentlyAddedTransformer> {
    
    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    private final static ImageIcon icon = (ImageIcon) Icons.get("view recent", 192);

    /**
     * Transient, so it is not serialized with the view; it is replaced on each
     * getUserInterfaceComponent call.
     */
    private transient MileNixExplorer context;
    
    public RecentlyAddedView() {
        super(new RecentlyAddedTransformer());
    }
    
    @Override
    public JComponent getUserInterfaceComponent(final ViewAlbumObject viewObject, MileNixExplorer context) {
        // Must be assigned before new UI(), because the constructor calls update(), and the
        // SINCE_DATE and SINCE_LAST_PUBLISHED branches read the root folder through context.
        this.context = context;
        return new UI();
    }
    
    @Override
    public String getName() {
        return Msg.get("view.recentlyAdded");
    }
    
    @Override
    public ImageIcon getIcon() {
        return icon;
    }

    private class UI extends ControlPanel {
        JComboBox<ThresholdType> typeCombo = new JComboBox(ThresholdType.values());
        /**
         * Starts at 30 and is limited to 0..999999 in steps of 1; the constructor then overwrites
         * the value with the transformer's stored days.
         */
        JSpinner daysSpinner = new JSpinner(new SpinnerNumberModel(30, 0, 999999, 1));
        /**
         * Has no lower or upper bound and steps by whole days. It starts at the current time until
         * update() sets a stored or fallback date.
         */
        JSpinner dateSpinner = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH));
        JLabel sizeLabel = new JLabel();
        Action checkSizeAction = new AbstractAction(Msg.get("ui.checkSize")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disabling the action blocks a second check from starting while one is still
                // running; it is enabled again in the AWT callback below.
                setEnabled(false);
                sizeLabel.setText(Msg.get("ui.calculatingSize") + "...");
                sizeLabel.setVisible(true);
                // transform runs on the common fork-join pool so the UI stays responsive, and the
                // Swing updates are handed back through runOnAWT.
                CompletableFuture.supplyAsync(() -> {
                    return transformer.transform(viewSource).getChildren().size();
                }).thenAcceptAsync(result -> {
                    MileNixUtilities.runOnAWT(() -> {
                        setEnabled(true);
                        sizeLabel.setText(Msg.get("ui.nMatchingObjects", result));
                    });
                });
            }
        };
        
        public UI() {
            // Takes the pattern of the default locale's short date format, so the spinner shows
            // only a local date and no time.
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            JSpinner.DateEditor editor = new JSpinner.DateEditor(dateSpinner, df.toPattern());
            dateSpinner.setEditor(editor);
            // Item listeners fire for both the deselected and the selected item, so update() runs
            // twice per change; each run reads the current selection.
            typeCombo.addItemListener(il -> {
                update();
                uiChanged(il.getSource());
            });
            daysSpinner.addChangeListener((cl) -> uiChanged(cl.getSource()));
            dateSpinner.addChangeListener((cl) -> uiChanged(cl.getSource()));
            
            
            add("br", new JLabel(Msg.get("ui.type")));
            add("tab", typeCombo);
            add(daysSpinner);
            add(dateSpinner);
            add("p tab", new JButton(checkSizeAction));
            add("hfill", sizeLabel);
            // These setters can fire the listeners above, which write the same values back into
            // the transformer. update() is still called afterwards because no item event fires
            // when the stored type already matches the initial selection.
            typeCombo.setSelectedItem(transformer.getType());
            daysSpinner.setValue(transformer.getDays());
            update();
        }

        /**
         * Hides the now stale size result and copies only the changed control's value into the
         * transformer. The date is stored only while its spinner is enabled, so the last-published
         * date shown for display is never saved as the threshold.
         */
        private void uiChanged(Object source) {
            sizeLabel.setVisible(false);
            if (source == typeCombo) {
                transformer.setType((ThresholdType) typeCombo.getSelectedItem());
            } else if (source == daysSpinner) {
                transformer.setDays((Integer) daysSpinner.getValue());
            } else if (source == dateSpinner && dateSpinner.isEnabled()) {
                transformer.setDate(((Date) dateSpinner.getValue()).getTime());
            }
            if (onLeaveEdit != null) {
                onLeaveEdit.run();
            }
        }

        /**
         * Shows either the days spinner or the date spinner for the selected threshold type, and
         * fills the date spinner with the date that type uses.
         */
        private void update() {
            switch ((ThresholdType) typeCombo.getSelectedItem()) {
                case SINCE_N_DAYS:
                    dateSpinner.setVisible(false);
                    daysSpinner.setVisible(true);
                    break;
                case SINCE_DATE:
                    long d = transformer.getDate();
                    // 0 means no date has been stored yet. The root folder's createdDate is used
                    // instead, or the current time if that property is missing.
                    if (d == 0) {
                        d = context.getRootFolder().getProperties().get("createdDate", new Date().getTime());
                    }
                    // Enabled first, so the change listener stores the date shown.
                    dateSpinner.setEnabled(true);
                    // Because the spinner is enabled, this setValue fires the change listener,
                    // which saves d into the transformer; a fallback date therefore becomes the
                    // stored one.
                    dateSpinner.setValue(new Date(d));
                    dateSpinner.setVisible(true);
                    daysSpinner.setVisible(false);
                    break;
                case SINCE_LAST_PUBLISHED:
                    // A missing lastPublishedDate gives 0L, shown as the epoch. This value is
                    // display only; the spinner is disabled first, so the change listener leaves
                    // the stored date alone.
                    dateSpinner.setEnabled(false);
                    dateSpinner.setValue(new Date(context.getRootFolder().getProperties().get("lastPublishedDate", 0L)));
                    dateSpinner.setVisible(true);
                    daysSpinner.setVisible(false);
                    break;
                default:
                    // Fails loudly if ThresholdType gains a constant that this switch does not
                    // handle.
                    throw new AssertionError();
            }
        }
    }
}
