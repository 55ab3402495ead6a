/*
 * Preference panel whose language and look-and-feel combo boxes write straight into the shared
 * Config and then update the owning MileNixFrame. Both lists are built during field
 * initialization, each with a "system default" entry in slot 0. All visible texts come from Msg
 * through setTexts, which can run again after a language change. jbInit selects the hint and
 * warning boxes by default, sets the texts, wires the combo listeners and adds the components with
 * placement strings for ControlPanel.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.Item;
import se.dradedex.util.LanguageMapper;

/**
 * Panel which allows user to edit preferences.
 * 
 */
public class JPrefsPanel extends ControlPanel {
    JCheckBox useLayoutHints = new JCheckBox();
    JCheckBox debugMode = new JCheckBox();
    JCheckBox autoWriteCommentsToFile = new JCheckBox();
    JCheckBox showWarnings;
    JCheckBox allowBlinkingHints;
    static Class mileNixFrameClass;
    MileNixFrame parent;
    ImageIcon tipIcon;
    ControlPanel skins;
    ControlPanel editing;
    ControlPanel guides;
    /**
     * Filled when each panel is created, before the constructor body runs, so Config's program
     * directory is read at that point.
     */
    JComboBox language = new JComboBox(fillLanguages());
    JComboBox lookAndFeel = new JComboBox(fillLookAndFeels());
    JLabel languageLabel;
    JLabel lookAndFeelLabel;
    JLabel rememberLabel = new JLabel();

    static Class classForName(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private static Object[] fillLanguages() {
        File dir = new File(Config.getConfig().progDir, "texts");
        File files[] = dir.listFiles();
        // One slot more than there are files, because index 0 is reserved for the default entry.
        Object result[] = new Object[files.length + 1];
        for (int i = 0; i < files.length; i++) {
            // Characters 6 and 7 of each file name are taken as the two-letter code, so every file
            // in texts needs a name at least eight characters long. A code of "pr" is listed as
            // "en".
            String iso2 = files[i].getName().substring(6, 8);
            if (iso2.equals("pr")) {
                iso2 = "en";
            }
            result[i + 1] = new Item(iso2, LanguageMapper.getFullName(iso2));
        }
        // Sorting starts at index 1 so the default entry stays first. The Item values must be
        // comparable with each other.
        Arrays.sort(result, 1, result.length);
        result[0] = new Item("default", Msg.getString("prefs.systemDefault"));
        return result;
    }

    private static Object[] fillLookAndFeels() {
        UIManager.LookAndFeelInfo lafInfo[] = UIManager.getInstalledLookAndFeels();
        Object result[] = new Object[lafInfo.length + 1];
        for (int i = 0; i < lafInfo.length; i++)
            result[i + 1] = new Item(lafInfo[i].getClassName(), lafInfo[i].getName());
        // The first entry maps to the platform's own look-and-feel class. The other entries keep
        // the installed order.
        result[0] = new Item(UIManager.getSystemLookAndFeelClassName(), Msg.getString("prefs.systemDefault"));
        return result;
    }

    public JPrefsPanel() {
        showWarnings = new JCheckBox();
        allowBlinkingHints = new JCheckBox();
        lookAndFeelLabel = new JLabel();
        languageLabel = new JLabel();
        tipIcon = new ImageIcon();
        skins = new ControlPanel();
        editing = new ControlPanel();
        guides = new ControlPanel();
        try {
            jbInit();
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        useLayoutHints.setSelected(true);
        showWarnings.setSelected(true);
        allowBlinkingHints.setSelected(true);
        // Same cached lookup as in JImageFrame; the tip icon comes from MileNixFrame's package.
        tipIcon = new ImageIcon((mileNixFrameClass == null? (mileNixFrameClass = classForName("se.dradedex.milenix.MileNixFrame")): mileNixFrameClass).getResource("tip.gif"));
        setTexts();
        useLayoutHints.setSelected(true);
        // From here on, any selection change calls back into this panel, which uses parent.
        // setMileNixFrame must therefore be called before the user can change a combo box.
        language.addActionListener(new JPrefsPanel_language_actionAdapter(this));
        lookAndFeel.addActionListener(new JPrefsPanel_lookAndFeel_actionAdapter(this));
        // The string argument is a placement constraint passed to ControlPanel together with each
        // component.
        add("br", rememberLabel);
        add("p", languageLabel);
        add(language);
        add("tab", lookAndFeelLabel);
        add(lookAndFeel);
        add("br", debugMode);
        skins.add(useLayoutHints);
        add("br hfill", skins);
        editing.add(autoWriteCommentsToFile);
        add("br hfill", editing);
        guides.add(showWarnings);
        guides.add(allowBlinkingHints);
        add("br hfill", guides);
    }

    void language_actionPerformed(ActionEvent e) {
        Item lang = (Item) language.getSelectedItem();
        String newLang = (String) lang.value;
        Config config = Config.getConfig();
        // Only a real change is stored. For example, picking the default item stores "default",
        // and then the parent frame reloads its texts and repacks. This needs setMileNixFrame to
        // have run.
        if (!config.getLanguage().equals(newLang)) {
            config.setLanguage(newLang);
            parent.setTexts();
            parent.pack();
        }
    }

    void lookAndFeel_actionPerformed(ActionEvent e) {
        String laf = (String) ((Item) lookAndFeel.getSelectedItem()).value;
        Config config = Config.getConfig();
        if (!config.getLookAndFeel().equals(laf)) {
            // The new class name is stored before it is applied, so it stays in Config even when
            // setLookAndFeel throws. In that case the exception text goes to the parent's status
            // bar.
            config.setLookAndFeel(laf);
            try {
                UIManager.setLookAndFeel(laf);
                // Only the parent frame's component tree is redrawn with the new look and feel.
                SwingUtilities.updateComponentTreeUI(parent);
            } catch (Exception ex) {
                parent.statusBar.setText(ex.toString());
            }
        }
    }

    public void setMileNixFrame(MileNixFrame parent) {
        this.parent = parent;
    }

    public void setTexts() {
        languageLabel.setText(Msg.getString("prefs.language"));
        lookAndFeelLabel.setText(Msg.getString("prefs.lookAndFeel"));
        debugMode.setText(Msg.getString("ui.debugMode"));
        debugMode.setToolTipText(Msg.getString("ui.debugModeToolTip"));
        useLayoutHints.setText(Msg.getString("ui.useLayoutHints"));
        useLayoutHints.setToolTipText(Msg.getString("ui.useLayoutHintsToolTip"));
        rememberLabel.setIcon(tipIcon);
        rememberLabel.setText(Msg.getString("prefs.tipLabel"));
        autoWriteCommentsToFile.setText(Msg.getString("prefs.autoWriteCommentsToFile"));
        skins.setTitle(Msg.getString("prefs.skinsBorder"));
        editing.setTitle(Msg.getString("prefs.imageEditingBorder"));
        guides.setTitle(Msg.getString("prefs.guidesBorder"));
        showWarnings.setText(Msg.getString("prefs.showWarnings"));
        allowBlinkingHints.setText(Msg.getString("prefs.allowBlinkingHints"));
    }
}
