/*
 * Builds a highlighted warning box: a yellow matte border around a pale yellow background, both
 * darkened under a dark look and feel, with a large warning icon at the leading edge and the given
 * content in the centre.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.MarginIcon;
import se.dradedex.util.LaF;

class JWarningPanel extends JPanel {
    public JWarningPanel(JComponent content) {
        super();

        setLayout(new BorderLayout(10, 10));
        
        setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, LaF.isDark() ? Color.yellow.darker() : Color.yellow));
        setBackground(new Color(255, 255, 205));
        if (LaF.isDark())
            setBackground(getBackground().darker().darker());

        add(new JLabel(new MarginIcon(new Insets(6, 6, 6, 6), Icons.big("warning-24"))), BorderLayout.BEFORE_LINE_BEGINS);
        
        // The content is made non-opaque so the panel's yellow background shows through it.
        content.setOpaque(false);
        add(content, BorderLayout.CENTER);
    }
}
