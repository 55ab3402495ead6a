/*
 * Base Swing panel for editing an ordered list of pattern groups. Each combo box offers HasPattern
 * presets and is paired with a text field holding the pattern text. Typing in a field and choosing
 * a preset both lead to patternsUpdated(). That method rebuilds patternGroups from the fields,
 * asks the subclass for a sample tree, shows it fully expanded and fires a patternGroups property
 * change. setPatternGroups works the other way, selecting the matching preset, NONE or CUSTOM for
 * each stored pattern. The nested Respecting components also report themselves disabled when their
 * parent is disabled.
 */
package se.dradedex.milenix.structure;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.component.StateMonitor;

public abstract class AbstractGroupsPanel extends JPanel {

    public static final String CUSTOM_OPTION = "CUSTOM";
    public static final String NONE_OPTION = "NONE";
    public static final String PATTERN_GROUPS_PROPERTY = "patternGroups";

    protected JTree tree;
    protected List<String> patternGroups = new ArrayList<>();
    /**
     * Combo items must implement HasPattern for bind and getMatching, and must be enum constants
     * for setOption.
     */
    protected JComboBox[] groups;
    protected JTextField[] patterns;

    public AbstractGroupsPanel(JTree tree, JComboBox... groups) {
        this.tree = tree;
        this.groups = groups; // Controls for the patternGroups

        // One pattern text field per group control
        patterns = new JTextField[groups.length];
        // One listener is shared by all fields, so any edit rebuilds the whole list.
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                patternsUpdated();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                patternsUpdated();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                patternsUpdated();
            }
        };
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = new JRespectingTextField(8);
            patterns[i].getDocument().addDocumentListener(documentListener);
        }

        // Keep each group control in sync with its pattern text field
        for (int i = 0; i < patterns.length; i++) {
            // Combos and fields are paired by index, so groups[i] always drives patterns[i].
            bind(groups[i], patterns[i]);
        }
    }

    public void updateSample() {
        patternsUpdated();
    }

    public List<String> getPatternGroups() {
        return patternGroups;
    }

    public void setPatternGroups(List<String> patternGroups) {
        this.patternGroups = patternGroups;
        updateGroupsControls();
        patternsUpdated();
    }

    private void bind(final JComboBox cb, final JTextField tf) {
        new StateMonitor() {
            @Override
            public void onChange() {
                // A preset with a pattern locks the field and writes that pattern into it. A
                // preset whose pattern is null, such as a CUSTOM option, unlocks the field and
                // focuses it for typing.
                HasPattern value = (HasPattern) cb.getSelectedItem();
                tf.setEnabled(value.getPattern() == null);
                if (value.getPattern() != null) {
                    tf.setText(value.getPattern());
                    patternsUpdated();
                } else {
                    tf.requestFocusInWindow();
                }
            }
        }.add(cb).done();
    }

    /**
     * Rebuilds patternGroups from the text fields and refreshes the sample tree.
     */
    protected void patternsUpdated() {
        // The old list is kept for the event. firePropertyChange sends nothing when old and new
        // are equal, so re-entering the same texts fires no change.
        List<String> oldPatternGroups = patternGroups;
        patternGroups = new ArrayList<>();
        for (JTextField tf : patterns) {
            patternGroups.add(tf.getText());
        }
        TreeNodeImpl root = createSampleModel(patternGroups);
        tree.setModel(new DefaultTreeModel(root));
        // getRowCount grows as rows expand, so the loop also reaches newly shown rows and expands
        // the whole tree.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        firePropertyChange(PATTERN_GROUPS_PROPERTY, oldPatternGroups, patternGroups);
    }

    /**
     * patternGroups may be modified on the outside.
     */
    protected void updateGroupsControls() {
        // Work on a copy
        ArrayList<String> patternGroups = new ArrayList<>(this.patternGroups);

        // Set the controls for patternGroups
        for (JComboBox cb : groups) {
            // Every combo is reset to NONE first, so combos beyond the list's length, or with an
            // empty pattern, stay at NONE.
            setOption(cb, NONE_OPTION);
        }
        // patternGroups must not have more entries than there are combos, since it indexes groups
        // and patterns directly.
        for (int i = 0; i < patternGroups.size(); i++) {
            JComboBox cb = groups[i];
            JTextField pf = patterns[i];
            String pattern = patternGroups.get(i);
            if (pattern.length() > 0) {
                // A pattern equal to a preset's pattern selects that preset. Any other nonempty
                // text selects CUSTOM and puts the text into the paired field.
                HasPattern found = getMatching(pattern, cb);
                if (found != null) {
                    cb.setSelectedItem(found);
                } else {
                    setOption(cb, CUSTOM_OPTION);
                    pf.setText(pattern);
                }
            }
        }
    }

    /**
     * Returns the first item whose pattern equals the text. Items with a null pattern never match.
     */
    protected static HasPattern getMatching(String patternGroup, JComboBox cb) {
        for (int i = 0; i < cb.getItemCount(); i++) {
            HasPattern hp = (HasPattern) cb.getItemAt(i);
            if (patternGroup.equals(hp.getPattern())) {
                return hp;
            }
        }
        return null;
    }

    /**
     * Matches on the enum constant's name, not its display text. If no item matches, the selection
     * is left unchanged.
     */
    protected static void setOption(JComboBox cb, String optionName) {
        for (int i = 0; i < cb.getItemCount(); i++) {
            Enum item = (Enum) cb.getItemAt(i);
            if (optionName.equals(item.name())) {
                cb.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Applies the options in order to the first options.length combos.
     */
    protected void setOptions(Enum... options) {
        for (int i = 0; i < options.length; i++) {
            groups[i].setSelectedItem(options[i]);
        }
    }

    /**
     * Creates the sample tree shown for the given pattern groups.
     */
    protected abstract TreeNodeImpl createSampleModel(List<String> patternGroups);

    /**
     * Called on every repaint of a JRespectingPanel.
     */
    protected abstract void setPresetsEnabledState();

    public static class JRespectingLabel extends JLabel {

        @Override
        public boolean isEnabled() {
            // Disabled when its own flag or its direct parent's isEnabled() is false. The check
            // climbs further only through parents that override isEnabled in the same way.
            return super.isEnabled() && (getParent() == null || getParent().isEnabled());
        }
    }

    public static class JRespectingTextField extends JTextField {

        public JRespectingTextField(int columns) {
            super(columns);
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled() && (getParent() == null || getParent().isEnabled());
        }
    }

    public static class JRespectingComboBox<E> extends JComboBox {

        public JRespectingComboBox(Object[] items) {
            super(items);
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled() && (getParent() == null || getParent().isEnabled());
        }
    }

    /**
     * A non-static inner class, so paintComponent can reach the outer panel's
     * setPresetsEnabledState.
     */
    public class JRespectingPanel extends JPanel {

        public JRespectingPanel(LayoutManager layout) {
            super(layout);
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled() && (getParent() == null || getParent().isEnabled());
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Refresh the enabled state of the presets on each repaint
            setPresetsEnabledState();
        }

    }
}
