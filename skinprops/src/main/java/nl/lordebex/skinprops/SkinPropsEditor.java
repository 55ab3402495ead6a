/*
 * Opens a window that shows the current skin's properties as a form, lets the user edit them and
 * writes them back on Save. Field initializers read the skin directory name, the account profile
 * name and the skin properties from the shared context. loadSkinProps fills gaps in a copy of the
 * properties through importVariables and pushes them into the form with PropertyBinder.syncUI.
 * Save reads the form back into the skin's own property map, drops empty strings, saves and closes
 * the window, while Cancel or closing the window discards the edits. One date string, fixed at
 * construction, serves the defaults, the now button and its hover text.
 */
package nl.lordebex.skinprops;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

import net.miginfocom.swing.MigLayout;

import se.dradedex.milenix.Frog;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrameIcons;
import se.dradedex.milenix.SkinProperties;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.ManagesImport;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;

/**
 * Use to view and edit the skin.properties file.
 *
 */
public class SkinPropsEditor extends JFrame {
    final static String APP_NAME = "Skin Properties Editor";
    
    final static String VERSION = "2.0";
    final static String AUTHOR = "Jane Doe and John Roe";

    /**
     * Used as the suffix of the About dialog's title.
     */
    final String SIMPLE_NAME = getClass().getSimpleName();
    
    private MileNixContext context = MileNixContext.getInstance();
    
    /**
     * Field initializers run top to bottom, so skin, accountProfileName, dateFormatterFactory and now must stay
     * above contentPanel, whose construction and import code read them.
     */
    private String skin = context.getSkinDir().getName();    
    /**
     * Read by importVariables to derive a default username.
     */
    private String accountProfileName = context.getEngine().getAccountProfileName();
    
    /**
     * Read as a copy when loading; its own map is written into and then saved by saveSkinProps.
     */
    private SkinProperties skinProperties = context.getEngine().getSkinProperties();
    
    private Date currentDate = new Date();
    /**
     * The yyyy-MM-dd pattern is shared by now and both date fields, matching the (YYYY-MM-DD)
     * hints in the form.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private DefaultFormatterFactory dateFormatterFactory = new DefaultFormatterFactory(new DateFormatter(formatter));
    
    /**
     * Computed once, so a window left open past midnight still offers the earlier day.
     */
    private String now = formatter.format(currentDate);
    
    /**
     *  The skin properties form.
     */
    public class JContentPanel extends JPanel implements JComponentHolder, ManagesImport {

        public JTextField title = new JTextField("", 40);
        public JTextField supportForum = new JTextField("", 40);
        public JTextField author = new JTextField("", 40);
        public JTextField skinFamily = new JTextField("", 40);

        public JCheckBox autoWidgetInjection = new JCheckBox();
        public JCheckBox compatibilityMode = new JCheckBox();
        public JCheckBox fullSiteSupport = new JCheckBox();
        public JCheckBox fullVideoSupport = new JCheckBox();
        public JCheckBox makeWebLocationSlides = new JCheckBox();
        public JCheckBox makeDeepJSONData = new JCheckBox();
        public JCheckBox separateThemeImage = new JCheckBox();
        public JCheckBox editableThemeImageSize = new JCheckBox();
        public JCheckBox separateDescription = new JCheckBox();

        JTextField themeImageSizeName = new JTextField(20);
        
        public JTextField company = new JTextField("", 40);

        /**
         * The anonymous subclass's initializer gives the area 5 rows and 40 columns and wraps long
         * lines at word boundaries.
         */
        public JTextArea description = new JTextArea() {
	        {
		        setRows(5);
                        setColumns(40);
                        setLineWrap(true);
                        setWrapStyleWord(true);
                        setFont(new Font("Tahoma", Font.PLAIN, 11));
	        }
        };

        public JScrollPane spDescription = new JScrollPane() {
	        {
		        setViewportView(description);
	        }
        };

        public JTextField homePage = new JTextField("", 40);
        public JTextField requiredMilenixVersion = new JTextField("", 40);
        public JTextField requiredJavaVersion = new JTextField("", 40);
        public JTextField username = new JTextField("", 40);
        public JTextField version = new JTextField("", 40);

        /**
         * Both date fields share one factory and so parse and format with the same pattern.
         */
        public JFormattedTextField creationDate = new JFormattedTextField(dateFormatterFactory);
        public JFormattedTextField lastModifiedDate = new JFormattedTextField(dateFormatterFactory);

        private JButton saveButton = new JButton("Save") {
	        {
                        // The save runs before dispose; a failed write is only printed, and the
                        // window closes anyway.
                        addActionListener(evt -> {
                            saveSkinProps();
                            SkinPropsEditor.this.dispose();
                        });
	        }
        };

        private JButton cancelButton = new JButton("Cancel") {			
	        {
                        addActionListener(evt -> SkinPropsEditor.this.dispose());                        
	        }
        };
        
        private JButton nowButton = new JButton("now!") {
                {
                    addActionListener(evt -> {
                       // Sets the field's text, not its value; the text is parsed like any typed
                       // entry.
                       JContentPanel.this.lastModifiedDate.setText(now);
                    });
                    // Hovering shows the date a click would insert, and leaving restores the
                    // button's label.
                    addMouseListener(new MouseAdapter(){

                        @Override
                        public void mouseEntered(MouseEvent evt){
                            setText(now);
                        }

                        @Override
                        public void mouseExited(MouseEvent evt){
                            setText("now!");
                        }
                        
                    });
                }
            };
       
        public JContentPanel() {			
	        // set the layout for the form
                setLayout(new MigLayout("wrap 2"));
                
                 add(new JLabel("title"));
                 add(title);
                 add(new JLabel("skinFamily"));
                 add(skinFamily);
                 add(new JLabel("version"));
                 add(version);
                 add(new JLabel("author"));
                 add(author);
                 add(new JLabel("creationDate"));
                 add(creationDate, "split 2");
                 add(new JLabel("(YYYY-MM-DD)"));
                 add(new JLabel("lastModifiedDate"));
                 add(lastModifiedDate, "split 3");
                 add(new JLabel("(YYYY-MM-DD)"));
                 add(nowButton);
                 
                 add(new JLabel("autoWidgetInjection"));
                 add(autoWidgetInjection);
                 add(new JLabel("compatibilityMode"));
                 add(compatibilityMode);
                 add(new JLabel("fullSiteSupport"));
                 add(fullSiteSupport);
                 add(new JLabel("fullVideoSupport"));
                 add(fullVideoSupport);
                 add(new JLabel("makeWebLocationSlides"));
                 add(makeWebLocationSlides);
                 add(new JLabel("makeDeepJSONData"));
                 add(makeDeepJSONData);                 
                 add(new JLabel("separateDescription"));
                 add(separateDescription);
                 add(new JLabel("separateThemeImage"));
                 add(separateThemeImage);
                 add(new JLabel("editableThemeImageSize"));
                 add(editableThemeImageSize);
                 
                 add(new JLabel("themeImageSizeName"));
                 add(themeImageSizeName);
                  
                 add(new JLabel("requiredMilenixVersion"));
                 add(requiredMilenixVersion);
                 add(new JLabel("requiredJavaVersion"));
                 add(requiredJavaVersion);                 
                 add(new JLabel("company"));
                 add(company);
                 add(new JLabel("username"));
                 add(username);
                 add(new JLabel("homePage"));
                 add(homePage);
                 add(new JLabel("supportForum"));
                 add(supportForum);
                 add(new JLabel("description"));                 
                 add(spDescription);
                 
                 // Puts Save in the second column of a row below the description, with split 2
                 // letting Cancel share that right-aligned cell.
                 add(saveButton, "cell 1 24, split 2, align right");
                 add(cancelButton);
        }
        
        @Override
        public void importVariables(Map<String, Object> skinVariables) { 
            // Each default is added only when the key is absent, so a stored value, even an empty
            // one, is kept.
            if(!skinVariables.containsKey("title"))
                skinVariables.put("title", skin);            
            if(!skinVariables.containsKey("creationDate"))
                skinVariables.put("creationDate", now);
            if(!skinVariables.containsKey("lastModifiedDate"))
                skinVariables.put("lastModifiedDate", now);
            // The username is the text after the last "- " in the profile name, e.g. "Team -
            // alice" gives lastIndexOf 5, substring from 7, "alice"; a name without "- " is used
            // whole, and an empty one leaves username unset.
            if(!skinVariables.containsKey("username") && !accountProfileName.isEmpty())
                skinVariables.put("username", accountProfileName.contains("- ") ? accountProfileName.substring(accountProfileName.lastIndexOf("- ")+2) : accountProfileName);
            if(!skinVariables.containsKey("requiredJavaVersion"))
                skinVariables.put("requiredJavaVersion", "1.5");
        }      
    }

    /**
     * This is created after all outer fields are set, because its initializers use dateFormatterFactory, now and
     * skin.
     */
    JContentPanel contentPanel = new JContentPanel();

    private JMenuBar buildMenu() {
        JMenuBar menubar = new JMenuBar();
        JMenuItem aboutMenuItem = new JMenuItem("About");
        aboutMenuItem.addActionListener(evt -> {
            new Frog().ribbit();
            String aboutText = "<html><b>"
                        + APP_NAME + "<br>" 
                        + "version: " + VERSION + "<br>" 
                        + "author: " + AUTHOR 
                        + "</b></html>";
            JOptionPane.showMessageDialog(SkinPropsEditor.this.rootPane, 
                        aboutText,
                        "About: " + SIMPLE_NAME, 
                        JOptionPane.INFORMATION_MESSAGE, 
                        Icons.get("dor-32-gradient", 64));
        });                    
        menubar.add(aboutMenuItem);
        return menubar;
    }

    private void loadSkinProps() {
        // The fallbacks of importVariables go into a copy, so Cancel leaves the skin's properties
        // as they were.
        Map<String, Object> props = new HashMap<>(skinProperties.getProperties());
        // Defaults must be merged before syncUI so they appear in the form.
        contentPanel.importVariables(props);
        PropertyBinder.syncUI(props, contentPanel);
        // The loaded dates become the fields' values, so a malformed edit reverts to them.
        for (JFormattedTextField date : new JFormattedTextField[] { contentPanel.creationDate, contentPanel.lastModifiedDate }) {
            try {
                // commitEdit parses each field's text into its value, so a later malformed edit
                // falls back to the loaded date instead of to nothing.
                date.commitEdit();
            } catch (ParseException ex) {
                // a stored date that does not parse stays as plain text
            }
        }
    }

    private void saveSkinProps() {
        // This is the map skinProperties saves, so the form values and the removals below land in
        // what gets written.
        Map<String, String> props = skinProperties.getProperties();
        PropertyBinder.getProperties(contentPanel, props);

        // remove empty entries
        for(String key : new HashSet<>(props.keySet())) {
            // Only exact empty strings are removed, so a key cleared in the form disappears from
            // the file; whitespace-only values stay.
            if ("".equals(props.get(key))) {
                props.remove(key);
            }
        }

        // A failed write is reported only on standard output, with no dialog.
        try {
            skinProperties.save();
            System.out.println(new Date() + " skin.properties saved succesfully.");
        } catch (IOException ex) {
            System.out.println(ex + " - failed to write skin.properties");
        }    
    }
  
    /** 
     * Creates new form SkinPropsEditor
     */
    public SkinPropsEditor() {
       
        // For a skin directory named "blue" the title reads "blue - Skin Properties Editor".
        setTitle(skin + " - " + APP_NAME);
        // On macOS the window icons are not set; other platforms get the mileNix frame icons.
        if (!Platform.isMac()) {
            setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
        }
        setLocationByPlatform(true);
        // Closing the window disposes it like Cancel, discarding edits without ending the program.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setJMenuBar(buildMenu());
        
        // The form is filled before it is added, packed and shown.
        loadSkinProps();
        
        getContentPane().add(contentPanel);
                            
        pack();
        
        ContextHelp help = ContextHelp.getInstance();
        help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
        help.add(contentPanel, "http://milenix.net/api/se/dradedex/milenix/SkinProperties.html");
        
        setVisible(true);
        
        // Moves the caret back to the start, so the description's first line is what is shown.
        contentPanel.description.setCaretPosition(0);
        // Initial focus goes to Cancel rather than a text field; the request is made after
        // setVisible because focus can only move within a shown window.
        contentPanel.cancelButton.requestFocusInWindow();
    }
}
