/*
 * Shows the progress of an upload or delete run while listening for upload events. The first
 * progress event that arrives while the dialog is hidden and not aborted opens it on a daemon
 * thread. Later events update the directory, message, progress bar and estimated time left. The
 * abort button or closing the window sets a flag, and the next event is then marked aborted for
 * the sender to see. Showing the dialog centres it on its owner, clears every field and restarts
 * the stopwatch.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.DeleteEvent;
import se.dradedex.milenix.event.UploadEvent;
import se.dradedex.util.Stopwatch;

public class JUploadProgressDialog extends JDialog implements se.dradedex.milenix.event.UploadListener
{

    JPanel contentPanel = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel mainPanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JButton abortButton = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    JLabel directory = new JLabel();
    JProgressBar progressBar = new JProgressBar();
    JLabel file = new JLabel();
    JLabel timeLeft = new JLabel();
    /**
     * Restarted on every show. The time-left estimate is based on the elapsed milliseconds.
     */
    Stopwatch timer = new Stopwatch();
    /**
     * Volatile because it is set from the button and window handlers and read by whichever thread
     * delivers upload events.
     */
    volatile boolean abort = false;
    /**
     * True while a thread has been started to show the dialog and has not yet returned.
     */
    private final AtomicBoolean showing = new AtomicBoolean(false);
    /**
     * Holds the latest event message so that bytesTransferred can append a byte count to it.
     */
    String lastMsg = "";

    /**
     * Any exception from building the components is only printed, so a dialog is still created.
     */
    public JUploadProgressDialog(JPublishWizard owner, String title, boolean modal)
    {
        super(owner, title, modal);
        try
        {
            jbInit();
            pack();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception
    {
        contentPanel.setLayout(borderLayout1);
        abortButton.setText(Msg.get("abort"));
        abortButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                abortButton_actionPerformed(e);
            }
        });
        buttonPanel.setLayout(flowLayout1);
        mainPanel.setLayout(new RiverLayout());
        directory.setText(Msg.get("upload.processingInfo"));
        file.setText(Msg.get("upload.fileLabel"));
        timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo"));
        progressBar.setString(Msg.get("upload.countLabel"));
        contentPanel.setPreferredSize(new Dimension(300, 151));
        addWindowListener(new WindowAdapter()
        {

            @Override
            public void windowClosing(WindowEvent e)
            {
                this_windowClosing(e);
            }
        });
        getContentPane().add(contentPanel);
        contentPanel.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add("br", directory);
        mainPanel.add("br", file);
        mainPanel.add("br hfill", progressBar);
        mainPanel.add("br", timeLeft);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(abortButton, null);
    }

    /**
     * Zero-pads one-digit values, so 7 becomes "07" and 42 stays "42".
     */
    private static String twoDigits(int x)
    {
        if (x < 10)
            return "0" + x;
        else
            return "" + x;
    }

    /**
     * Hours are not padded. For example, 3725 s gives 1 h, 2 min and 5 s, which prints as
     * "1:02:05".
     */
    public static String timerFormat(int secs)
    {
        int hours = secs / 3600;
        int minutes = (secs % 3600) / 60;
        int seconds = secs % 60;
        return "" + hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
    }

    public void fileProcessingProgress(UploadEvent e)
    {
        // The compare-and-set lets only one show thread run at a time. The abort check stops an
        // aborted dialog from reopening, since showing it would clear the flag.
        if (!isVisible() && !abort && showing.compareAndSet(false, true))
        {
            new Thread()
            {

                {
                    setDaemon(true);
                }

                @Override
                public void run()
                {
                    //used instead of EventQ so it won't block listener call
                    try
                    {
                        setVisible(true);
                    }
                    finally
                    {
                        // Cleared in finally so a later event can open the dialog again once this
                        // call returns, even if it threw.
                        showing.set(false);
                    }
                }
            }.start();
        }
        // Every event received after an abort is marked, but its text is still displayed.
        if (abort)
        {
            e.abortProcessing();
        }
        directory.setText(Msg.get("upload.processingInfo") + " " + e.directory);
        file.setText(e.msg);
        lastMsg = e.msg;
        // Delete events report file counts and carry zero bytes, so they drive the bar by count.
        // All other events drive it by bytes.
        if (e instanceof DeleteEvent)
        {
            DeleteEvent de = (DeleteEvent) e;
            progressBar.setMaximum(de.fileSum);
            progressBar.setValue(de.fileNum);
            progressBar.setString(Msg.get("upload.processingInfo2", de.fileNum,
                    de.fileSum));
        }
        else
        {
            JTransferProgressDialog.setProgress(progressBar, e.processedBytes, e.totalBytes);
            progressBar.setString(Msg.get("publish.progressInfo", formatAsMB(e.processedBytes),
                    formatAsMB(e.totalBytes)));
            long elapsed = timer.getMillis();
            // Skipping zero avoids dividing by zero. For example, 25 of 100 bytes done after 10000
            // ms projects 40000 ms in total, which leaves 30 s, shown as "0:00:30".
            if (e.processedBytes > 0)
            {
                long totalMillis = (e.totalBytes * elapsed)
                        / e.processedBytes;
                int secsLeft = (int) (totalMillis - elapsed) / 1000;
                timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo") + " " +
                        timerFormat(secsLeft));
            }
        }
    }

    /**
     * Start and finish events are shown exactly like progress events.
     */
    public void fileProcessingStarted(UploadEvent e)
    {
        fileProcessingProgress(e);
    }

    public void fileProcessingFinished(UploadEvent e)
    {
        fileProcessingProgress(e);
    }

    /**
     * Errors are ignored and the dialog stays as it is.
     */
    public void errorOccured(Throwable t, File file)
    {
    }

    public void bytesTransferred(long count)
    {
        file.setText(lastMsg + " " + count + " " + Msg.get("upload.bytesInfo"));
    }

    public void byteRead(int i)
    {
    }
    /**
     * Prints up to two decimals and drops trailing zeros.
     */
    private DecimalFormat twoDec = new DecimalFormat("0.##");

    /**
     * After this the dialog stays hidden, because the abort check in fileProcessingProgress blocks
     * it from showing again.
     */
    void abortButton_actionPerformed(ActionEvent e)
    {
        abort = true;
        setVisible(false);
        dispose();
    }

    /**
     * Centring example: an owner at (100,100) sized 800x600 and a 300x151 dialog give (350,324),
     * using integer division.
     */
    public void setVisible(boolean show)
    {
        if (show)
        {
            Dimension parentSize = getOwner().getSize();
            Dimension mySize = getSize();
            Point loc = getOwner().getLocation();
            setLocation(loc.x + (parentSize.width - mySize.width) / 2,
                    loc.y + (parentSize.height - mySize.height) / 2);
            directory.setText(Msg.get("upload.comparingFilesInfo"));
            progressBar.setStringPainted(true);
            file.setText(" ");
            progressBar.setString(" ");
            timeLeft.setText(" ");
            progressBar.setValue(0);
            timer.reset();
            timer.start();
            abort = false;
        }
        super.setVisible(show);
    }

    /**
     * Only sets the flag. Hiding is left to the dialog's default close behaviour.
     */
    void this_windowClosing(WindowEvent e)
    {
        abort = true;
    }

    /**
     * For example, 1572864 bytes is 1536 KB, which is 1.5 MB and prints as "1.5".
     */
    protected String formatAsMB(long bytes)
    {
        double kilobytes = bytes / 1024.0;
        double megaBytes = kilobytes / 1024.0;
        return twoDec.format(megaBytes);
    }
}
