/*
 * Builds one menu item per file that ToolFileFilter accepts in the tools folder under the program
 * directory, labelled with the file name up to its last dot. Choosing an item copies the UI state
 * into the engine. It then runs the matching ".bsh" file through the engine's BeanShell support on
 * a new thread, reporting failures through dialogs or the status bar.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;

/**
 * <code>JToolsMenu</code> is a trivial swing menu component for creating a list of 
 * tools available in the tools directory.
 */
class JToolsMenu extends JMenu 
                           implements ActionListener {
  private Vector names;
  MileNixFrame ui;

  File toolsDir;

  public JToolsMenu(MileNixFrame ui) {
    super();
    this.ui = ui;
    init();
  }
  
  public void actionPerformed(final ActionEvent e) {
    // Runs on the calling thread before the worker starts, so the script sees the current UI
    // settings.
    ui.ui2Engine();
    new Thread("ScriptingThread") {
          public void run() {
            try {
                ui.engine.init();
                // The action command is the item label, so the path is the label plus ".bsh". If
                // that file no longer exists, nothing runs.
                File cmdFile = new File(toolsDir, e.getActionCommand()+".bsh");
                if (cmdFile.exists()) {
                  ui.engine.processBeanShellFile(cmdFile);
                }
            } catch (ElementException ex) {
                Debug.showCopyableError(ui, ex, Msg.getString("ui.scriptingError"));
            } catch(OperationAbortedException ex) {
                ui.statusBar.setText(Msg.getString("ui.operationAborted"));
            } catch(Exception ex) {
                Debug.showErrorDialog(ui, ex);
            }
          }
        }.start();
  }
  
  private void init() {
    names = new Vector();
  	toolsDir = new File(Config.getConfig().progDir, "tools");
	  File tools[] = toolsDir.listFiles(new ToolFileFilter());
	  // listFiles returns null when the folder is absent or unreadable. The menu then stays empty.
	  if (tools == null) {
	  	System.err.println("Cannot install tools. Full path to tools directory is: " + toolsDir.getAbsolutePath());
	    return;
    }
  	for (int i = 0; i < tools.length; i++) {
  		// The name is cut at the last dot: "a.b.bsh" becomes "a.b", and the action then looks for
  		// "a.b.bsh".
  		String name = tools[i].getName().substring(0, tools[i].getName().lastIndexOf('.'));
  		names.add(name);
  	}
    rebuildMenu();
  }
    
  protected void rebuildMenu() {
    this.removeAll();
    JMenuItem item;
    for (int i = 0; i < names.size(); i++) {
	  	item = new JMenuItem((String)names.get(i));
  	  item.addActionListener(this);
      this.add(item);
    }
  }
}
