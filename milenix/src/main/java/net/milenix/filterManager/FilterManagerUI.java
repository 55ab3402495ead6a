/*
 * Builds the panel of buttons that sits beside a filter's own controls and forwards user choices
 * to its FilterManager. Apply and cancel, also reachable through Enter and Escape, call the
 * manager's applyFilter and cancel. The preview button shows the manager's renderPreview result in
 * a dialog. The info button shows a panel that loadFilterInfoPanel must have built first;
 * FilterManager.addFilter builds it for each new filter.
 */
package net.milenix.filterManager;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * This is the UI class.
 *
 * This panel holds the buttons for "preview",
 * "info", "apply" and "cancel", kept apart from the panel
 * of the filter itself.
 */
public class FilterManagerUI extends JPanel implements ActionListener {

    private static final long serialVersionUID = -4783268072080962112L;
    /**
     * Package-level access lets the actions here call the manager's protected applyFilter and
     * renderPreview.
     */
    protected final FilterManager filterManager;

    JButton apply;
    JButton cancel;
    JButton preview;
    JButton info;
    /**
     * Null until loadFilterInfoPanel runs, and replaced on each later call, so the info dialog
     * shows the most recently loaded filter.
     */
    private JPanel filterInfoPanel;
    
    /**
     * Held as fields so that each button and its keystroke share one action, and both take the
     * same path into the manager.
     */
    private final Action applyAction;
    private final Action cancelAction;

    public FilterManagerUI(FilterManager filterManager) {

        this.filterManager = filterManager;

        // applyFilter appends the new filter at the current position, re-renders the output and
        // reports back through the friend's filterMenuClosed with true.
        applyAction = new AbstractAction() {

			private static final long serialVersionUID = -4810095035671646114L;

			public void actionPerformed(ActionEvent e) {
                filterManager.applyFilter();
			}
		};
        // cancel leaves the output image untouched and reports it through filterMenuClosed with
        // false.
        cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                filterManager.cancel();
            }
        };
        
        // Add buttons for "preview", "info", and other buttons
        // like "apply" and "cancel".
        apply = new JButton(applyAction);
        apply.setText(Msg.get("filters.filterManager.apply"));
        apply.setIcon(Icons.getIcon("small.apply"));
        
        cancel = new JButton(cancelAction);
        cancel.setText(Msg.get("cancel"));
        cancel.setIcon(Icons.getIcon("small.cancel"));
        
        preview = new JPlainButton(Icons.getIcon("small.preview"));
        info = new JPlainButton(Icons.getIcon("small.info"));
        info.setToolTipText(Msg.get("filters.filterManager.infoToolTip"));
            
        // WHEN_IN_FOCUSED_WINDOW makes Enter apply even while focus is inside the filter's own
        // controls in the same window.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        registerKeyboardAction(applyAction, "applyFilter", ks, WHEN_IN_FOCUSED_WINDOW);

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        registerKeyboardAction(cancelAction, "cancelFilter", ks, WHEN_IN_FOCUSED_WINDOW);
        
        // Preview and info keep their listener on this panel; apply and cancel run through their
        // actions.
        setLayout(new RiverLayout());
        preview.addActionListener(this);
        info.addActionListener(this);
        add("p center", apply);
        add(cancel);
        add("br center", preview);
        add(info);
    }
    
    /**
     * addFilter passes true only for a prescale filter when postscale filters are already active.
     * Its own preview image is then the unscaled prescale cache, so the rendered preview is the
     * only way to see the combined result.
     */
    public void indicatePreview(boolean indicate) {
        if (indicate) {
            preview.setEnabled(true);
            preview.setToolTipText(Msg.get("filters.filterManager.previewToolTip"));
        } else {
            preview.setEnabled(false);
            preview.setToolTipText(Msg.get("filters.filterManager.previewToolTipDisabled"));
        }
    }
	
	public void actionPerformed(ActionEvent e) {
        if (e.getSource() == preview) {
            // renderPreview renders the pending filter on copies without adding it to the list,
            // and it needs a current filter.
            ImageIcon icon = new ImageIcon(filterManager.renderPreview());
            JOptionPane previewPane = new JOptionPane(new JLabel(icon), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
            // A dialog from JOptionPane.createDialog is modal, so this call returns only once the
            // preview is closed.
            previewPane.createDialog(getParent(), Msg.get("ui.preview")).setVisible(true);
        } else if (e.getSource() == info) {
            // The title comes from the pending filter, while the body is the panel built by
            // loadFilterInfoPanel.
            MileNixImageFilter currentFilter = filterManager.getNewFilter();
            JOptionPane infoPane = new JOptionPane(filterInfoPanel, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
            infoPane.createDialog(getParent(), currentFilter.getName() + " - " + Msg.get("filters.filterManager.info")).setVisible(true);
        }
	}

    /**
     * Creates the information panel for the MileNixImageFilter.
     */
    public void loadFilterInfoPanel(MileNixImageFilter filter) {
        filterInfoPanel = new JPanel(new RiverLayout());
        
        // Name
        JLabel nameLabel = new JLabel(Msg.get("ui.nameOrdering") + ":");
        // Derives the bold style from the label's current font, so its size and family stay the
        // same.
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        filterInfoPanel.add("p left", nameLabel);
        filterInfoPanel.add(new JLabel(filter.getName()));
        
        // Author
        JLabel authorLabel = new JLabel(Msg.get("filters.filterManager.author") + ":");
        authorLabel.setFont(authorLabel.getFont().deriveFont(Font.BOLD));
        filterInfoPanel.add("p left", authorLabel);
        filterInfoPanel.add(new JLabel(filter.getProperties().getAuthor()));
        
        // Version
        JLabel versionLabel = new JLabel(Msg.get("filters.filterManager.version") + ":");
        versionLabel.setFont(versionLabel.getFont().deriveFont(Font.BOLD));
        filterInfoPanel.add("p left", versionLabel);
        filterInfoPanel.add(new JLabel(filter.getProperties().getVersion()));
        
        // Description
        JLabel descriptionLabel = new JLabel(Msg.get("filters.filterManager.description") + ":");
        descriptionLabel.setFont(descriptionLabel.getFont().deriveFont(Font.BOLD));
        filterInfoPanel.add("p left", descriptionLabel);
        filterInfoPanel.add(new JLabel(filter.getProperties().getDescription()));
        
        // Help
        if (filter.getProperties().getHelp() != null && filter.getProperties().getHelp().length() > 1) {
            JLabel helpLabel = new JLabel(Msg.get("ui.helpMenu") + ":");
            helpLabel.setFont(helpLabel.getFont().deriveFont(Font.BOLD));
            filterInfoPanel.add("p left", helpLabel);
            filterInfoPanel.add(new JLabel(filter.getProperties().getHelp()));
        }
        
        // Other
        if (filter.getProperties().getOther() != null && filter.getProperties().getOther().length() > 1) {
            JLabel otherLabel = new JLabel(Msg.get("filters.filterManager.other") + ":");
            otherLabel.setFont(otherLabel.getFont().deriveFont(Font.BOLD));
            filterInfoPanel.add("p left", otherLabel);
            filterInfoPanel.add(new JLabel(filter.getProperties().getOther()));
        }
    }
}
