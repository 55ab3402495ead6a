/*
 * A menu with one item for each script in the configured chained tools directory, listed in sorted
 * order. Choosing an item pushes the main window's UI into the engine on the event thread. It then
 * starts a daemon thread that initializes the engine and runs the file as a BeanShell script.
 * Script errors, aborts and other exceptions each get their own message.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * This menu will read all scripts in the tools directory and add them
 * to a menu to be executed from the main menu.
 *
 */
class JExternalToolsMenu extends JMenu
{
    private MileNixFrame ui;
    ChainedDirectory toolsDir;

    public JExternalToolsMenu(MileNixFrame ui)
    {
        this.ui = ui;

        init();
    }

    private void init()
    {
        // Keep a copy of this around for faster access
        toolsDir = Config.getConfig().chainedToolsDir;
        // Sorting is turned on before rebuildMenu lists the files, so the menu items follow the
        // sorted order.
        toolsDir.setSortFileList(true);

        rebuildMenu();
    }

    protected void rebuildMenu()
    {
        // Clears the old items so that rebuilding does not add duplicates.
        removeAll();

        File[] tools = toolsDir.listFiles(new ToolFileFilter());

        for (File f : tools)
        {
            add(new ToolAction(f));
        }
    }

    class ToolAction extends AbstractAction
    {
        protected final File toolFile;

        public ToolAction(File toolFile)
        {
            // The menu label is the file's base name; the full path appears as the tooltip.
            super(IO.baseName(toolFile));

            this.toolFile = toolFile;

            putValue(SHORT_DESCRIPTION, toolFile.getAbsolutePath());
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // If this fails, a dialog is shown but the script is still started below.
                ui.ui2Engine();
            }
            catch (BeanBinderException ex)
            {
                Debug.showStackTraceDialog(JExternalToolsMenu.this, ex);
            }

            // Running the script on its own thread keeps the event thread free while the script
            // runs.
            new Thread("ScriptingThread")
            {
                // Make the scripting thread a daemon thread so that
                // it does not keep the JVM from exiting.
                {
                    setDaemon(true);
                }

                @Override
                public void run()
                {
                    try
                    {
                        ui.engine.init();

                        // The file may have been removed after the menu was built; the engine is
                        // still initialized, but no script runs.
                        if (toolFile.exists())
                        {
                            ui.engine.processBeanShellFile(toolFile);
                        }
                    }
                    catch (ElementException ex)
                    {
                        Debug.showCopyableError(ui, ex, Msg.get("ui.scriptingError"));
                    }
                    catch (OperationAbortedException ex)
                    {
                        ui.statusBar.setText(Msg.get("ui.operationAborted"));
                    }
                    catch (Exception ex)
                    {
                        Debug.showStackTraceDialog(ui, ex);
                    }
                }
            }.start();
        }
    }
}
