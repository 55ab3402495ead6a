/*
 * Editable combo box of date format patterns whose text editor is a JBackgroundTextField watched
 * by a DatePatternVerifier. The default list starts with an empty pattern and then six common
 * layouts.
 */
package se.dradedex.component;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class JDatePatternComboBox extends JComboBox<String> {
    public JDatePatternComboBox() {
        this(new String[] { "",
                            "yyyy-MM-dd HH:mm",
                            "yyyy-MM-dd HH:mm:ss",
                            "d MMM y HH:mm",
                            "d MMM y HH:mm:ss",
                            "d MMM y hh:mm a",
                            "M/d/y hh:mm a" });
    }
    
    public JDatePatternComboBox(String[] items) {
        super(items);

        setEditor(new DatePatternComboBoxEditor());
        setEditable(true);
    }

    /**
     * The cast holds only while the editor installed by the constructor is in place.
     */
    public JBackgroundTextField getEditorComponent() {
        return (JBackgroundTextField)getEditor().getEditorComponent();
    }
    
    private static class DatePatternComboBoxEditor extends BasicComboBoxEditor {
        @Override
        protected JTextField createEditorComponent() {
            JTextField editor = new JBackgroundTextField(14) {
                @Override
                public void setText(String s) {
                    // Skips an unchanged value so the combo box setting the same text does not
                    // remove and reinsert it, which would fire document events.
                    if (getText().equals(s))
                        return;
                    super.setText(s);
                }

                @Override
                public void setBorder(Border b) {
                    // Borders supplied by the look and feel are ignored; only borders set
                    // explicitly apply.
                    if (!(b instanceof UIResource))
                        super.setBorder(b);
                }
            };
            // Created for its effect on the editor; the instance is not kept here.
            new DatePatternVerifier(editor);
            return editor;
        }
    }
}
