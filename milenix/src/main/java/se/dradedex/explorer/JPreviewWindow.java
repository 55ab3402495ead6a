/*
 * Shows a BrowserPanel in a frame for previewing, with File and View menus. Their actions close
 * the window, bring the main frame forward, toggle the browser's full screen, and open the page
 * source or the developer tools. The constructor builds the menus, and the panel arrives later
 * through installBrowserPanel. Every action and setVisible(true) dereference browserPanel, so the
 * panel must be installed before the window is shown or a shortcut fires.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.HeadlessException;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JRememberedFrame;
import net.milenix.component.RememberedName;

import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrameIcons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Platform;

@RememberedName("Preview window")
public class JPreviewWindow extends JRememberedFrame {
    /**
     * Null until installBrowserPanel is called.
     */
    private BrowserPanel browserPanel;
    private final JMenuBar menuBar = new JMenuBar();
    private final JMenu fileMenu = new JMenu(Msg.get("ui.fileMenu"));
    private final JMenu viewMenu = new JMenu(Msg.get("ui.view"));
    private final JMenu developerMenu = new JMenu(Msg.get("ui.developer"));

    public JPreviewWindow() throws HeadlessException {
        super(Msg.get("ui.preview"));
        init();
        }
    
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        // The focus request is queued with invokeLater so it runs after the events that realize
        // the shown window.
        if(b)
            SwingUtilities.invokeLater(() -> {
                browserPanel.requestFocus();
                });
        }
    
    private final Action fullScreenAction = new AbstractAction(Msg.get("ui.enterFullScreen")){
        {
        // F11 with no modifiers.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
        }
        public void actionPerformed(ActionEvent e) {
            // The action reads the current state and sets the opposite, so one action both enters
            // and leaves full screen.
            browserPanel.getBrowserPane().getBrowser().setFullScreen(
              !browserPanel.getBrowserPane().getBrowser().isFullScreen());
            }
        };
    private final Action viewSourceAction = new AbstractAction(Msg.get("ui.viewSource")){
        {
        // The platform menu shortcut key plus Shift plus U.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U, 
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()|KeyEvent.SHIFT_DOWN_MASK ));
        }
        public void actionPerformed(ActionEvent e) {
            browserPanel.getBrowserPane().getBrowser().viewSource();
            }
        };
    private final Action developerToolsAction = new AbstractAction(Msg.get("ui.developerTools")){
        {
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, 
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()|KeyEvent.SHIFT_DOWN_MASK ));
        }
        public void actionPerformed(ActionEvent e) {
            browserPanel.getBrowserPane().getBrowser().openDeveloperTools();
            }
        };
    private final Action closeWinAction = new AbstractAction(Msg.get("ui.closeWindow")){
        {
        // The false argument makes the binding fire on key press, not on release.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, 
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
        }
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            }
        };
    private final Action showMainWindow = new AbstractAction(Msg.get("ui.showMainWindow")){
        {
        // F12 with no modifiers.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12,0));
        }
        public void actionPerformed(ActionEvent e) {
            // Reaches the main frame through the context singleton, not through a field of this
            // window.
            MileNixContext.getInstance().getFrame().toFront();
            }
        };
    
    private void init(){
        setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
        // The popup setting is a static default, so it affects popups created afterwards anywhere
        // in the application; on Mac it is left unchanged.
        if(!Platform.isMac())
            JPopupMenu.setDefaultLightWeightPopupEnabled(false); // Lets heavyweight components be covered by popup menus
        fileMenu.add(closeWinAction);
        viewMenu.add(showMainWindow);
        viewMenu.add(fullScreenAction);
        developerMenu.add(viewSourceAction);
        developerMenu.add(developerToolsAction);
        // Developer items appear as a submenu nested inside View.
        viewMenu.add(developerMenu);
        menuBar.add(fileMenu);
        menuBar.add(viewMenu);
        setJMenuBar(menuBar);
        // Keeps this window usable while application-modal dialogs are open elsewhere.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    }
    
    void installBrowserPanel(BrowserPanel browserPanel){
        this.browserPanel = browserPanel;
        // The panel is added only while the content pane is empty. Later calls just replace the
        // field that the actions use.
        if(getContentPane().getComponentCount() == 0){
            getContentPane().add(browserPanel, BorderLayout.CENTER);
            // Lays out the newly added component, which matters if the window is already showing.
            validate();
            }
        }
    
    static class LargeFontMenuItem extends MenuItem {

        public LargeFontMenuItem(String label) throws HeadlessException {
            super(label);
            // A throwaway Swing JMenuItem supplies the current look-and-feel's menu font for this
            // AWT item.
            setFont(new JMenuItem().getFont());
            setFont(getFont().deriveFont(getFont().getSize()+2));
            }
        }
    
    static class LargeFontMenu extends Menu {

        public LargeFontMenu(String label) throws HeadlessException {
            super(label);
            // Like LargeFontMenuItem, this borrows the Swing menu font for an AWT menu.
            setFont(new JMenu().getFont());
            setFont(getFont().deriveFont(getFont().getSize()+2));
            }
        }
}
