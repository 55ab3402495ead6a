/*
 * Shows the current folder's absolute path in a read-only field with a matte line below it.
 * Double-clicking the field, or choosing the show-in-filesystem entry from its popup menu, opens
 * that folder through BrowserLauncher and reports an IOException in an error dialog. The popup's
 * close entry goes through the explorer's own address-bar menu item and action rather than hiding
 * the panel directly.
 */
package se.dradedex.explorer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

public class JAddressBar extends JPanel {
    private MileNixExplorer context;
    private JTextField address = new JTextField();
    private JPopupMenu menu = new JPopupMenu();
    
    /**
     * Unchecks the explorer's address-bar menu item first, so that addressBarAction, run with this
     * same event, sees the item as cleared.
     */
    private Action closeAction = new AbstractAction(Msg.get("close")) {
        public void actionPerformed(ActionEvent e) {
            context.addressBarMenuItem.setSelected(false);
            context.addressBarAction.actionPerformed(e);
        }
    };
    
    private Action showInFilesystemAction = new AbstractAction(Msg.get("edit.showInFilesystem")) {
        public void actionPerformed(ActionEvent e) {
            try {
                // Reads the folder from the explorer at the moment of the click, not from the text
                // shown in the field.
                BrowserLauncher.openLocal(context.getCurrentFolder().getFile());
            } catch(IOException ex) {
                Debug.showErrorDialog(context, ex);
            }
        }
    };
    
    public JAddressBar(MileNixExplorer context) {
        this.context = context;
        init();
    }
    
    private void init() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MileNixColor.border));
        address.setEditable(false);
        
        address.addMouseListener(new MouseAdapter(){
            // The popup check is made on both press and release because platforms differ on which
            // of the two events is the popup trigger.
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
            
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
            
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    try {
                        BrowserLauncher.openLocal(context.getCurrentFolder().getFile());
                    } catch(IOException ex) {
                        Debug.showErrorDialog(context, ex);
                    }
                }
            }
        });
        
        add(address);
        
        menu.add(showInFilesystemAction);
        menu.add(closeAction);
    }
    
    /**
     * A folder whose name is empty gets a blank field instead of its path.
     */
    public void setFolder(AlbumObject folder) {
        if (folder.getName().length() > 0) {
            address.setText(folder.getFile().getAbsolutePath());
        } else {
            address.setText("");
        }
    }
}
