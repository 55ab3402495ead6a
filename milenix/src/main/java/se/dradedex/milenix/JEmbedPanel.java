/*
 * Shows the album's embed code in a read-only, wrapping text area, with a button that copies it to
 * the system clipboard. Whenever the panel becomes visible, update asks the engine for the code on
 * a SwingWorker background thread. When the worker finishes on the event thread, the area gets
 * either the code or the failure's message. The copy action is enabled only after a code has
 * arrived.
 */
package se.dradedex.milenix;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.util.concurrent.ExecutionException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import org.jdesktop.swingworker.SwingWorker;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.RiverLayout;

/**
 * The embed code of the current album, as the share panel shows it: the same code that the embed
 * dialog makes, read-only, made anew each time the panel is shown, with a button that copies it.
 */
public class JEmbedPanel extends JPanel
{
    private final MileNixContext context;
    private final JTextArea codeArea = new JSmartTextArea(4, 30);
    /**
     * The latest request; update checks it so that only one request runs at a time.
     */
    private SwingWorker<String, Object> codeWorker;

    Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard"))
    {
        public void actionPerformed(ActionEvent e)
        {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(codeArea.getText()), null);
        }
    };

    public JEmbedPanel(MileNixContext context)
    {
        this.context = context;
        setOpaque(false);
        codeArea.setEditable(false);
        codeArea.setLineWrap(true);
        codeArea.setWrapStyleWord(true);

        setLayout(new RiverLayout());
        add("p", new JLabel(Msg.get("ui.embedCode"), Icons.getIcon("small.embed"), JLabel.LEADING));
        add("br hfill vfill", new JScrollPane(codeArea));
        add("br", new JButton(copyToClipboardAction));

        // Stays disabled until a worker succeeds, so an empty area can't be copied.
        copyToClipboardAction.setEnabled(false);
        addHierarchyListener(e -> {
            // SHOWING_CHANGED is flagged both when the panel is shown and when it is hidden;
            // isShowing keeps only the first, so the code is rebuilt each time the panel appears.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
            {
                update();
            }
        });
    }

    private void update()
    {
        // If the panel is shown again while a request is still running, no new request is made;
        // the running one fills the area.
        if (codeWorker != null && !codeWorker.isDone())
        {
            return;
        }
        codeWorker = new SwingWorker<String, Object>()
        {
            @Override
            protected String doInBackground() throws Exception
            {
                return context.getEngine().makeEmbedCode();
            }

            @Override
            protected void done()
            {
                try
                {
                    // done runs on the event thread, so Swing components may be changed here, and
                    // get returns at once because the work has finished.
                    codeArea.setText(get());
                    copyToClipboardAction.setEnabled(true);
                }
                catch (InterruptedException ex)
                {
                }
                catch (ExecutionException ex)
                {
                    // The cause is what makeEmbedCode threw; its message takes the place of the
                    // code.
                    codeArea.setText(ex.getCause().getMessage());
                    copyToClipboardAction.setEnabled(false);
                }
            }
        };
        codeWorker.execute();
    }
}
