/*
 * Builds a darker variant of the Nimbus look and feel by overriding colour keys in its defaults
 * and reporting the name Dark. The three public colours are both put into the defaults and left
 * readable as constants.
 */
package se.dradedex.ui;

import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import java.awt.Color;
import java.util.Map;

import javax.swing.UIDefaults;

public class DarkLookAndFeel extends NimbusLookAndFeel {

    public static final Color textForeground = new Color(220, 220, 220);
    public static final Color discreteColor = new Color(150, 150, 150);
    public static final Color panelColor = new Color(105, 105, 105);

    public DarkLookAndFeel() {
        // Writes each Color-valued default to standard output as key = value, before any of the
        // overrides below are put.
        for (Map.Entry<Object, Object> e : getDefaults().entrySet()) {
            if (e.getValue() instanceof Color) {
                System.out.println(e.getKey() + " = " + e.getValue());
            }
        }
        UIDefaults def = getDefaults();
        def.put("nimbusBase", new Color(80, 80, 80));
        def.put("nimbusBlueGrey", new Color(128, 128, 128));
        def.put("control", new Color(50, 50, 50));
        def.put("nimbusDisabledText", new Color(100, 100, 100));
        // The same light text colour serves borders, titled-border titles and the text keys of
        // labels, check boxes and radio buttons.
        def.put("nimbusBorder", textForeground);
        def.put("TitledBorder.titleColor", textForeground);
        def.put("Slider.tickColor", discreteColor);
        def.put("panelColor", panelColor);
        def.put("Label[Default].text", textForeground);
        def.put("Label.textForeground", textForeground);
        def.put("CheckBox.textForeground", textForeground);
        def.put("RadioButton.textForeground", textForeground);
        def.put("window", new Color(20, 20, 20));
        def.put("Button[Disabled].textForeground", new Color(230, 30, 30));
        def.put("Button[Default+Pressed].textForeground", new Color(30, 230, 30));
    }

    @Override
    public String getName() {
        return "Dark";
    }

}
