/*
 * A console window with a script area on top and an output area below. Pressing the menu shortcut
 * key with E or Enter runs the selected text, or the whole script if nothing is selected, through
 * a BeanShell interpreter. Before each run, processExpression builds a fresh variable map from the
 * main window, if there is one, and passes it to the interpreter through AlbumBean.setVars. The
 * result is printed to standard output after "==> ". Parse and evaluation errors become
 * ElementException and are shown in a dialog; an aborted operation is reported in the status bar
 * instead.
 */
package se.dradedex.milenix;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.ParseException;
import bsh.TargetError;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.io.ConsoleStream;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.WindowUtilities;

/**
 * Scripting console for evaluating BeanShell expressions.
 *
 */
public class JConsoleFrame extends JFrame
{
    JScrollPane consoleScrollPane = new JScrollPane();
    JTextArea console = new JSmartTextArea();
    JSplitPane splitPane = new JSplitPane();
    JScrollPane outputScrollPane = new JScrollPane();
    JTextArea output = new JSmartTextArea();
    /**
     * Autoflush is on, so each println reaches the output area through ConsoleStream straight
     * away.
     */
    PrintStream stream = new PrintStream(new ConsoleStream(output), true);
    MileNixFrame ui;
    Interpreter interpreter = new Interpreter();
    /**
     * Only the no-argument constructor assigns this; with the other constructor it stays null.
     */
    ClassLoader loader;

    public JConsoleFrame()
    {
        try
        {
            jbInit();

            // URLClassLoader delegates to its parent first, so a class is loaded from the plugins
            // directory only when the application's own loader cannot find it.
            loader = new URLClassLoader(new URL[]{ Config.getConfig().pluginsDir.toURL() }, getClass().getClassLoader());
            // Set again here because jbInit ran before the loader existed.
            interpreter.setClassLoader(loader);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Unlike the no-argument constructor, this one creates no plugin class loader.
     */
    public JConsoleFrame(MileNixFrame ui)
    {
        this.ui = ui;

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception
    {
        // Keep the window usable while application modal dialogs are shown
        se.dradedex.util.WindowUtilities.setApplicationModalExclusion(this);

        // Both constructors call jbInit before assigning loader, so the value passed here is still
        // null at this point.
        interpreter.setClassLoader(loader);
        // Import some packages for convenience
        NameSpace ns = interpreter.getNameSpace();

        // Lets scripts name classes from these packages without a package prefix.
        ns.importPackage("se.dradedex.milenix");
        ns.importPackage("se.dradedex.util");
        ns.importPackage("se.dradedex.component");
        ns.importPackage("net.miginfocom.swing");

        console.setText("");
        console.setTabSize(3);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setLeftComponent(consoleScrollPane);
        splitPane.setRightComponent(outputScrollPane);
        output.setColumns(100);
        output.setRows(20);

        getContentPane().add(splitPane, BorderLayout.CENTER);
        splitPane.add(consoleScrollPane, "top");
        splitPane.add(outputScrollPane, "bottom");
        outputScrollPane.getViewport().add(output, null);
        consoleScrollPane.getViewport().add(console, null);

        // Register keyboard action
        Action evalExpression = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // getSelectedText returns null when there is no selection, which is what makes
                    // the whole text the fallback.
                    String expr = console.getSelectedText();

                    if (expr == null)
                    {
                        expr = console.getText();
                    }

                    // Called before processExpression reads the engine's globals and user
                    // variables.
                    if (ui != null)
                        ui.ui2Engine();

                    // A script that returns nothing prints "==> null", because concatenating null
                    // gives the text "null".
                    System.out.println("==> " + processExpression(expr));
                }
                catch (ElementException ex)
                {
                    Debug.showCopyableError(JConsoleFrame.this, ex, Msg.get("ui.scriptingError"));
                }
                catch (OperationAbortedException ex)
                {
                    // An abort only updates the status bar and shows no dialog.
                    ui.statusBar.setText(Msg.get("ui.operationAborted"));
                }
                catch (Exception ex)
                {
                    Debug.showErrorDialog(JConsoleFrame.this, ex);
                }
            }
        };

        // The menu shortcut mask is Ctrl on most platforms and Command on macOS.
        KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

        // WHEN_FOCUSED means the shortcut works only while the script area has keyboard focus.
        console.registerKeyboardAction(evalExpression, "evalExpression", ctrlE, JComponent.WHEN_FOCUSED);

        KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

        console.registerKeyboardAction(evalExpression, "evalExpression", ctrlEnter, JComponent.WHEN_FOCUSED);

        pack();

        // pack computes a layout first; the fixed window size and a divider 100 pixels from the
        // top then replace the packed size.
        splitPane.setDividerLocation(100);
        setSize(new Dimension(640, 480));
    }

    public void setText(String text)
    {
        console.setText(text);
    }

    public String getText()
    {
        return console.getText();
    }

    public PrintStream getPrintStream()
    {
        return stream;
    }

    /**
     * Builds a new variable map on every call, so scripts see the album state at the moment they
     * run rather than at window creation.
     */
    private Object processExpression(String expr) throws ElementException
    {
        Map vars = new PrintSafeHashMap();

        // A console made without a main window has no album variables.
        if (ui != null)
        {
            ui.engine.addGlobals(vars);

            vars.put("rootFolder", ui.albumExplorer.getRootFolder());
            vars.put("currentFolder", ui.albumExplorer.getCurrentFolder());
            vars.put("selectedObjects", ui.albumExplorer.explorer.getSelectedAlbumObjects());

            Map userVariables = ui.engine.getUserVariables();

            if (userVariables != null)
            {
                // User variables are added after the built-in names, so a user variable called,
                // for example, "currentFolder" replaces the built-in one.
                vars.putAll(userVariables);
            }

            AlbumBean engine = ui.engine;
        }
        // Runs even without a main window, in which case the interpreter receives an empty map.
        AlbumBean.setVars(vars, interpreter);

        try
        {
            return interpreter.eval(expr);
        }
        catch (ParseException e)
        {
            throw new ElementException(e.getMessage() + "\n\nDetails:\n" + e.getErrorSourceFile());
        }
        catch (TargetError e)
        {
            // TargetError wraps an exception thrown by code the script called; getTarget returns
            // that exception.
            Throwable t = e.getTarget();

            if (t instanceof OperationAbortedException)
            {
                // Rethrown unwrapped so the key action's OperationAbortedException handler shows
                // the status message rather than an error dialog.
                throw (OperationAbortedException)t;
            }

            throw new ElementException("Exception caused by line " + e.getErrorLineNumber() + ": " + e.getTarget() + "\n\nDetails:\n" + e.getMessage());
        }
        catch (EvalError e)
        {
            // Catches every other EvalError; it must stay after the ParseException and TargetError
            // catches, which are narrower.
            throw new ElementException("Evaluation error on line " + e.getErrorLineNumber() + ":\n\nDetails:\n" + e.getMessage());
        }
    }
}
