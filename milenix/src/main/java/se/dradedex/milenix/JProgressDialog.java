/*
 * Shows the progress of album generation as an AlbumBeanListener and lets the user pause, resume
 * or abort it. Processing callbacks arrive through imageProcessingStarted and
 * imageProcessingFinished. They read the abort flag to call abortProcessing, and they push every
 * label and progress bar change onto the Swing event thread with invokeLater. Pausing works by
 * making imageProcessingStarted wait on engineMonitor while the pause toggle is selected;
 * resuming, aborting and closing the window clear the toggle and call notifyAll to release it. The
 * finished flag, set by setDialogToFinishedState, makes the callbacks return at once;
 * updateStateAndSetVisible(true) clears it and the abort flag, resets the stopwatch and the
 * display, and then shows the dialog.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Text;

public class JProgressDialog extends JDialog implements AlbumBeanListener {
    private JPanel thePanel = new JPanel();
    private JPanel mainPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JLabel directory = new JLabel();
    /**
     * Pins the preferred width to 280 pixels but keeps the default height, so pack gives the bar
     * the same width whatever string it paints.
     */
    private JProgressBar progressBar = new JProgressBar() {
        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            dim.width = 280;
            return dim;
        }
    };
    /**
     * Selected means paused: initComponents gives the selected state a play icon and a tooltip
     * offering to continue.
     */
    private JPlainToggleButton pauseButton = new JPlainToggleButton(
            Icons.getIcon("small.pause"), Icons.getIcon("small.pause1"));
    private JButton abortButton = new JPlainButton(Icons.getIcon("small.abort"), Icons.getIcon("small.abort1"));
    private JButton viewAlbumButton = new JButton();
    private JButton publishButton;
    private JButton openFolderButton;
    private JLabel file = new JLabel();
    private JLabel timeInfo = new JLabel();
    /**
     * Feeds both the remaining-time estimate and the final elapsed time; it is stopped while
     * paused, so paused time counts in neither.
     */
    private Stopwatch timer = new Stopwatch();
    /**
     * Set by the abort button, Escape or closing the window; the processing callbacks read it and
     * call abortProcessing on the event they receive.
     */
    boolean abort = false;
    /**
     * True once setDialogToFinishedState has run; after that the processing callbacks return at
     * once, abort no longer wakes the monitor, and the publish button also closes the dialog.
     */
    private boolean finished = false;
    private Window parent;
    /**
     * Lock shared by the processing callbacks and the pause and abort handlers; the thread calling
     * imageProcessingStarted waits on it while paused.
     */
    private Object engineMonitor = new Object();

    @Text("ui.openFolder")
    Action openFolderAction = new AbstractAction() {
        {
            putValue(SMALL_ICON, Icons.getIcon("big.folder"));
        }

        // Opens the engine's interpreted output directory in the desktop's file browser through
        // BrowserLauncher.
        public void actionPerformed(ActionEvent e) {
            try {
                BrowserLauncher.openLocal(getFrame().engine.getInterpretedOutputDirectory());
            } catch (IOException ex) {
            }
        }
    };

    public JProgressDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        this.parent = parent;
        init();
    }

    public JProgressDialog(Dialog parent, String title, boolean modal) {
        super(parent, title, modal);
        this.parent = parent;
        init();
    }

    /**
     * With abortOnly true, the pause button and the bottom view, folder and publish buttons are
     * left out, so abort is the only control; this constructor builds the components directly
     * instead of going through init.
     */
    public JProgressDialog(Dialog parent, String title, boolean modal, boolean abortOnly) {
        super(parent, title, modal);
        this.parent = parent;
        try {
            initComponents(abortOnly);
            setResizable(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void init() {
        try {
            initComponents(false);
            setResizable(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * getFrame must already return the main frame here, because the publish and view-album buttons
     * take their actions from it.
     */
    private void initComponents(boolean abortOnly) throws Exception {
        Msg.maintainTranslated(this);
        thePanel.setLayout(new BorderLayout());
        // Both buttons are created even when abortOnly is true, so setDialogToFinishedState and
        // updateStateAndSetVisible can enable them in either layout.
        publishButton = new JButton(getFrame().actions.publishAction);
        publishButton.setIcon(Icons.getIcon("big.publish"));
        openFolderButton = new JButton(openFolderAction);
        if (!abortOnly) {
            viewAlbumButton.setAction(getFrame().actions.viewAlbumAction);
            // Once the run is finished, publishing also closes this dialog; before that a click
            // only runs the publish action.
            publishButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    if (finished) {
                        dispose();
                    }
                }
            });
            getRootPane().setDefaultButton(viewAlbumButton);
            pauseButton.setSelectedIcon(Icons.getIcon("small.play"));
            pauseButton.setRolloverSelectedIcon(Icons.getIcon("small.play1"));
            pauseButton.setToolTipText(Msg.get("progress.pause"));
            pauseButton.setSelectedToolTipText(Msg.get("ui.continue"));
            pauseButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pauseButton_actionPerformed(e);
                }
            });
        }
        abortButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                abortPerformed(e);
            }
        });
        abortButton.setToolTipText(Msg.get("abort"));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        mainPanel.setLayout(new RiverLayout());
        directory.setText(Msg.get("progress.processingInfo"));
        file.setText(Msg.get("progress.fileInfo"));
        timeInfo.setText(Msg.get("progress.estimatedTimeLeftInfo"));
        // Closing the window aborts unfinished processing; JDialog's default close operation still
        // hides the window.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e){
                this_windowClosing(e);
            }
        });
        getContentPane().add(thePanel);
        thePanel.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(directory, null);
        mainPanel.add("br", file);
        mainPanel.add("br", Box.createRigidArea(new Dimension(4, 4)));

        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(progressBar, BorderLayout.CENTER);
        JPanel progressControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        progressControls.add(Box.createRigidArea(new Dimension(4, 4)));
        if (!abortOnly) {
            progressControls.add(pauseButton);
        }
        progressControls.add(abortButton);
        progressPanel.add(progressControls, BorderLayout.EAST);
        mainPanel.add("br hfill", progressPanel);
        
        mainPanel.add("br", Box.createRigidArea(new Dimension(4, 4)));
        mainPanel.add("br", timeInfo);
        thePanel.add(buttonPanel, BorderLayout.SOUTH);
        if (!abortOnly) {
            buttonPanel.add(viewAlbumButton);
            buttonPanel.add(openFolderButton);
            buttonPanel.add(publishButton);
        }
        // Escape anywhere in the focused dialog acts like the abort button: it sets the abort flag
        // and hides the dialog.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = getLayeredPane();
        Action closeAction = new AbstractAction("close") {
            public void actionPerformed(ActionEvent e) {
                abortPerformed(null);
            }
        };
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        setLocationRelativeTo(parent);
    }

    private static String twoDigits(int x) {
        if (x < 10) {
            return "0" + x;
        } else {
            return "" + x;
        }
    }

    /**
     * Hours are not padded, for example 3725 seconds gives 1, then 125 / 60 = 2, then 5, so the
     * result is "1:02:05".
     */
    private static String timerFormat(int secs) {
        int hours = secs / 3600;
        int minutes = (secs % 3600) / 60;
        int seconds = secs % 60;
        return "" + hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
    }

    public void imageProcessingStarted(final AlbumBeanEvent e) {
        if (finished) {
            return;
        }
        synchronized (engineMonitor) {
            // While paused, this blocks the calling thread until pauseButton_actionPerformed,
            // abortPerformed or this_windowClosing calls notifyAll, so generation stalls here.
            if (pauseButton.isSelected()) {
                try {
                    engineMonitor.wait();
                } catch (InterruptedException ex) {
                }
                // After waking, a dialog that is hidden but was not aborted is shown again, with
                // its state reset by updateStateAndSetVisible.
                if (!isVisible() && !abort) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {  // Otherwise, modal dialog is never rendered
                            updateStateAndSetVisible(true);
                        }
                    });
                }
            }
        }
        // Checked after any pause, so an abort made while paused reaches the engine on this same
        // event.
        if (abort) {
            e.abortProcessing();
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Any pause blocks above until the stopwatch is restarted, so it is idle only on
                // the first event after a reset; this branch therefore sets up the labels and the
                // bar's scale once per run.
                if (!timer.isRunning()) {
                    timer.start();
                    /* it's the first time this is called. */
                    directory.setText(Msg.get("progress.processingInfo"));
                    directory.setVisible(true);
                    file.setText(e.msg);
                    file.setVisible(true);
                    // In indeterminate mode the bar shows no count, so its value, maximum and
                    // string are left untouched.
                    if (!progressBar.isIndeterminate()) {
                        progressBar.setValue(e.processedFiles);
                        progressBar.setMaximum(e.totalFiles);
                        progressBar.setStringPainted(true);
                        progressBar.setString(
                                Msg.get("progress.processingInfo2", e.processedFiles, e.totalFiles));
                    }
                }
                directory.setText(Msg.get("progress.processingInfo") + " " + e.directory);
                file.setText(e.msg);
            }
        });
    }

    public void imageProcessingFinished(final AlbumBeanEvent e) {
        if (finished) {
            return;
        }
        if (abort) {
            e.abortProcessing();
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final int processedImages = e.processedFiles;
                // Only a growing count is applied, so repeated or late events never move the bar
                // backwards; it also guarantees processedImages is at least 1, because the bar's
                // value never drops below its minimum of 0, so the estimate cannot divide by zero.
                if (progressBar.getValue() < processedImages) {
                    if (!progressBar.isIndeterminate()) {
                        progressBar.setValue(processedImages);
                        progressBar.setMaximum(e.totalFiles);
                        progressBar.setStringPainted(true);
                        progressBar.setString(
                                Msg.get("progress.processingInfo2",
                                        processedImages, e.totalFiles));
                    }
                    if (processedImages < e.totalFiles) {
                        /* estimate time left */
                        long elapsed = timer.getMillis();
                        // The estimate scales elapsed time by total over done, for example 20 of
                        // 100 files after 40000 ms gives 100 * 40000 / 20 = 200000 ms, leaving 160
                        // s, shown as 0:02:40. The long cast keeps the file count times
                        // milliseconds from overflowing int.
                        long totalMillis = ((long) e.totalFiles * elapsed) / (long) processedImages;
                        int secsLeft = (int) (totalMillis - elapsed) / 1000;
                        timeInfo.setText(
                                Msg.get("progress.estimatedTimeLeftInfo") + " " + timerFormat(secsLeft));
                    }
                }
            }
        });
    }

    /**
     * Switches to the completed state: fills the bar, enables publish and open folder, shows the
     * total elapsed time and brings the dialog to the front.
     */
    void setDialogToFinishedState() {
        final JDialog theDialog = this;
        if (finished) {
            // Already finished
            return;
        }
        finished = true;
        progressBar.setIndeterminate(false);
        progressBar.setValue(progressBar.getMaximum());
        progressBar.setString(Msg.get("progress.processingInfo2", progressBar.getMaximum(), progressBar.getMaximum()));
        pauseButton.setEnabled(false);
        viewAlbumButton.setAction(getFrame().actions.viewAlbumAction);
        publishButton.setEnabled(true);
        openFolderButton.setEnabled(true);
        directory.setText(" ");
        file.setText(Msg.get("ui.albumGenerationDone"));
        timer.stop();
        // The stopwatch is stopped first so the figure is final, for example 95000 ms gives 95 s,
        // shown as 0:01:35.
        long secsElapsed = timer.getMillis() / 1000;
        timeInfo.setText(Msg.get("progress.timeElapsedInfo") + " "
                + timerFormat((int) secsElapsed));

        if (Platform.isMac()) {
            if (!theDialog.isFocused()) {
                // Hide and then show the dialog in order to pull it to the
                // front.
                theDialog.setVisible(false);
                theDialog.setVisible(true);
            }
        } else {
            // Bring the dialog to the front.
            theDialog.toFront();
            theDialog.requestFocusInWindow();
        }
    }

    public void errorOccured(Throwable t, File f) {
    }

    /**
     * Runs for the abort button and for Escape, which passes null. It hides the dialog; while
     * unfinished it also clears the pause and wakes any thread waiting in imageProcessingStarted,
     * so that thread sees the flag and calls abortProcessing.
     */
    void abortPerformed(ActionEvent e) {
        synchronized (engineMonitor) {
            abort = true;
            updateStateAndSetVisible(false);
            if (!finished) {
                pauseButton.setSelected(false);
                engineMonitor.notifyAll();
            }
        }
    }

    /**
     * Stopping the stopwatch while paused keeps idle time out of the estimate; on resume it
     * restarts and wakes the waiting callback.
     */
    synchronized void pauseButton_actionPerformed(ActionEvent e) {
        synchronized (engineMonitor) {
            if (pauseButton.isSelected()) {
                timer.stop();
            } else {
                timer.start();
                engineMonitor.notifyAll();
            }
        }
    }

    public void setIndeterminate(boolean b) {
        progressBar.setIndeterminate(b);
    }

    private MileNixFrame getFrame() {
        return MileNixContext.getInstance().getFrame();
    }

    /**
     * Showing first clears everything from the previous run and disables publish and open folder
     * until setDialogToFinishedState enables them again; hiding only hides. For a modal dialog,
     * setVisible(true) blocks until the dialog is hidden.
     */
    public void updateStateAndSetVisible(boolean visible) {
        if (visible) {
            /* Dialog is becoming visible */
            pauseButton.setSelected(false);
            pauseButton.setEnabled(true);
            publishButton.setEnabled(false);
            openFolderButton.setEnabled(false);
            directory.setText(" ");
            file.setText(" ");
            timeInfo.setText(" ");
            progressBar.setValue(0);
            progressBar.setString("");
            timer.reset();
            abort = false;
            finished = false;
            abortButton.setToolTipText(Msg.get("abort"));
            buttonPanel.invalidate();
            pack();
            setVisible(visible);
        } else {
            setVisible(visible);
        }
    }

    /**
     * Releases a paused callback with the abort flag set, as abortPerformed does, but only while
     * unfinished and without hiding the dialog itself.
     */
    void this_windowClosing(WindowEvent e) {
        if (!finished) {
            synchronized (engineMonitor) {
                abort = true;
                pauseButton.setSelected(false);
                engineMonitor.notifyAll();
            }
        }
    }

}
