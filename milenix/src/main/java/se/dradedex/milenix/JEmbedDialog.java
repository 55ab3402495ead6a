/*
 * A non-modal dialog that creates and shows the code for embedding an album, with editable width
 * and height fields. On open, it fills its fields from the engine and runs the update action once.
 * Update pushes the main window's UI into the engine and the dialog's fields onto the engine, then
 * calls makeEmbedCode on a SwingWorker thread. done() runs on the event thread, shows the code
 * already selected and enables copying. The spinner and a disabled Update button mark a running
 * task, and Close cancels any unfinished worker.
 */
package se.dradedex.milenix;

import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.swingworker.SwingWorker;

import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;

/**
 * Dialog for showing the code needed to embed an album.
 *
 */
@SuppressWarnings("serial")
public class JEmbedDialog extends JSmartDialog
{
    /**
     * Stays disabled until the first piece of code has been created.
     */
    Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // Passing null as the clipboard owner means the dialog is not told when other content
            // replaces its text.
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

            // Copy data to clipboard
            clipboard.setContents(new StringSelection(codeArea.getText()), null);
        }
    };
    Action closeAction = new AbstractAction(Msg.get("close"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // Cancel running task
            if ((codeWorker != null) && (!codeWorker.isDone()))
            {
                // cancel(true) interrupts the worker thread; done() still runs and returns early
                // through isCancelled.
                codeWorker.cancel(true);
            }
            setVisible(false);
        }
    };
    @SuppressWarnings("unchecked")
    Action updateAction = new AbstractAction(Msg.get("edit.update"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // get the configuration
            final Config config = Config.getConfig();

            spinner.workStarted();
            // Disabled so that a second update cannot start while one is running.
            updateAction.setEnabled(false);

            codeWorker = new SwingWorker<String, Object>()
            {
                @Override
                protected String doInBackground() throws Exception
                {
                    // doInBackground runs off the event thread, so the engine calls here do not
                    // freeze the dialog.
                    window.ui2Engine();

                    AlbumBean engine = window.getEngine();

                    // Transfer settings from our UI
                    BeanBinder.setProperties(engine, JEmbedDialog.this);

                    return engine.makeEmbedCode();
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void done()
                {
                    try
                    {
                        // The spinner is reset and Update is re-enabled before the cancel check,
                        // so a cancelled run still leaves the dialog usable.
                        spinner.workDone();
                        updateAction.setEnabled(true);

                        if (isCancelled())
                        {
                            return;
                        }

                        // get rethrows any exception from doInBackground, wrapped in an
                        // ExecutionException.
                        String code = get();

                        codeArea.setText(code);
                        codeArea.selectAll();
                        copyToClipboardAction.setEnabled(true);
                    }
                    catch (InterruptedException ex)
                    {
                        // Ignore
                    }
                    catch (ExecutionException ex)
                    {
                        try
                        {
                            // Rethrowing the cause lets the catch blocks below choose a dialog by
                            // the cause's type.
                            throw ex.getCause();
                        }
                        catch (ElementException elex)
                        {
                            // An ElementException is shown with its full stack trace.
                            Debug.showStackTraceDialog(window, ex.getCause());
                        }
                        catch (Throwable e)
                        {
                            // Find the root exception
                            Throwable t = e;

                            // Walks down to the innermost cause; for example, a wrapper around an
                            // IOException shows the IOException.
                            while (t.getCause() != null)
                            {
                                t = t.getCause();
                            }

                            Debug.showErrorDialog(window, t);
                        }
                    }
                }
            };
            codeWorker.execute();
        }
    };
    MileNixFrame window;
    JLabel embedInfo = new JLabel(Msg.get("ui.embedInfo"));
    JLabel albumWidthLabel = new JLabel(Msg.get("ui.albumWidth"));
    JTextField albumWidth = new JSmartTextField(4);
    JLabel albumHeightLabel = new JLabel(Msg.get("ui.albumHeight"));
    JTextField albumHeight = new JSmartTextField(4);
    JLabel embedCodeLabel = new JLabel(Msg.get("ui.embedCode"));
    JProgressSpinner spinner = new JProgressSpinner();
    JTextArea codeArea = new JSmartTextArea(8, 50);
    /**
     * Holds the most recent worker; each update replaces it, and Close cancels only this one.
     */
    SwingWorker codeWorker;

    public JEmbedDialog(MileNixFrame window) throws HeadlessException
    {
        // The false argument makes the dialog non-modal, so the main window stays usable while it
        // is open.
        super(window, Msg.get("ui.embedAlbum"), false);

        this.window = window;

        init();
    }

    private void init()
    {
        embedInfo.setIcon(Icons.getIcon("small.embed"));

        // Let the default focus traversal keys move focus out of the code area
        codeArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        codeArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

        // Disable content editing
        codeArea.setEditable(false);

        // Make lines wrap
        codeArea.setLineWrap(true);
        // Wraps at word boundaries instead of in the middle of a word.
        codeArea.setWrapStyleWord(true);

        // Do the layout
        setLayout(new RiverLayout());

        // The string passed with each component is its RiverLayout constraint.
        add("p", embedInfo);

        add("p", albumWidthLabel);
        add("", albumWidth);

        add("tab", albumHeightLabel);
        add("", albumHeight);
        add("tab", new JButton(updateAction));
        add("", spinner);

        add("p", embedCodeLabel);
        add("br hfill vfill", new JScrollPane(codeArea));

        registerActions(copyToClipboardAction, closeAction);

        pack();

        // Hide our progress spinner
        spinner.setHidden(true);

        // Transfer settings from the MileNix bean
        AlbumBean engine = window.getEngine();

        // Fills this dialog's fields from the engine, so the first update starts from the engine's
        // current values.
        BeanBinder.getProperties(engine, this);

        copyToClipboardAction.setEnabled(false);
        // Creates the code right away; the event is null because the action does not read it.
        updateAction.actionPerformed(null);
    }
}
