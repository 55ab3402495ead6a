/*
 * Deletes an album's published copy on a background thread and reports progress through a task
 * status. doInBackground reads the account profile name, remote path and album URL from the root
 * folder's properties, connects an UploadBean, deletes the remote album, and then tells a Notifier
 * when the account allows it. Every delete event from the bean checks for abort and blocks on
 * pauseMonitor while the task is paused. For that reason the pause and abort callbacks set up in
 * init must notify the monitor to release the worker thread.
 */
package se.dradedex.milenix;

import java.io.IOException;

import net.milenix.component.JProgressManager;

import se.dradedex.tags.ElementException;
import se.dradedex.util.StringUtil;

/**
 * Background task that deletes a published album from the server.
 *
 */
public class DeletePublishedAlbumTask extends TaskManager.BackgroundTask implements AlbumBeanListener {

    /**
     * Lock shared by the worker thread, which waits on it while paused, and by the pause and abort
     * callbacks, which notify it.
     */
    private final Object pauseMonitor = new Object();

    JProgressManager.TaskStatus ts = new JProgressManager.TaskStatus();
    
    private MileNixContext context;

    public DeletePublishedAlbumTask(AlbumProject ap, MileNixContext context) {
        super(ap);
        init(context);
    }

    private void init(MileNixContext context) {
        this.context = context;

        setName(StringUtil.limit(ap.getName(), 30) + " (" + Msg.get("ui.deletePublishedTaskShortName") + ")");

        ts.setMessage(getName());
        ts.setIndeterminate(true);
        // Abort marks the status aborted and cancels the task under the lock. It wakes a worker
        // only if the task has started, since no worker can be waiting before then. It removes the
        // status from the progress manager outside the lock.
        ts.onAbort(() -> {
            synchronized (pauseMonitor) {
                ts.abort();
                /**
                 * Wake up a worker thread that may be waiting while paused.
                 */
                cancel();
                if (ts.isStarted()) {
                    pauseMonitor.notifyAll();
                }
            }
            context.getFrame().progressManager.removeTask(ts);
        });
        // Runs when pause is toggled; once the status is no longer paused, notifying the monitor
        // lets updateProgress continue.
        ts.onPause(() -> {
            synchronized (pauseMonitor) {
                if (!ts.isPaused()) {
                    pauseMonitor.notifyAll();
                }
            }
        });
    }

    @Override
    protected Object doInBackground() throws Exception {
        context.getFrame().progressManager.startTask(ts);
        
        AlbumObject root = ap.getRootFolder();

        AlbumObjectProperties props = root.getProperties();
        // A missing album URL and a missing profile name both count as not published and raise an
        // InformationException for the user.
        if (!props.containsKey("albumURL"))
            throw new MileNixManager.InformationException(Msg.get("ui.notPublished"));
        String accountProfileName = (String) props.get("accountProfileName");

        if (accountProfileName == null) {
            throw new MileNixManager.InformationException(Msg.get("ui.notPublished"));
        }

        AccountProfile account = AccountManager.getInstance().findAccountByName(accountProfileName);

        // An unknown account ends the task quietly, with no error.
        if (account == null)
            return null;

        String remotePath = (String) props.get("remotePath");
        String albumURL = (String) props.get("albumURL");

        // Never delete when the remote path is missing or is the server root
        if (remotePath == null || remotePath.length() == 0 || remotePath.equals("/")) {
            // An empty remote path or "/" also ends the task without contacting the server.
            return null;
        }

        status(Msg.get("ui.connectingToServer") + " " + account.getFtpServer() + "...");

        // The bean is closed when this block exits, also when connect or deleteAlbum throws; this
        // task listens to it, so its events drive progress and abort.
        try (UploadBean uploadBean = new UploadBean()) {
            uploadBean.setEngine(context.getEngine());
            uploadBean.setAccountProperties(account);
            uploadBean.addAlbumBeanListener(this);

            // Connect
            uploadBean.connect();

            // Try deleting everything
            status(Msg.get("ui.deletingPublishedAlbum") + "...");
            uploadBean.deleteAlbum(root, remotePath);

            // Tell the profile page that the album is gone
            try {
                Notifier notifier = new Notifier(context);
                if (notifier.allowedToNotify(account)) {
                    status(Msg.get("publish.updatingProfilePage") + "...");
                    notifier.albumDeleted(account, albumURL);
                }
            } catch (IOException | ElementException ex) {
                // A failed notification is only printed, because the album is already deleted and
                // the task still reports done.
                ex.printStackTrace();
            }

            status(Msg.get("edit.doneInfo"));
        }
        return null;
    }

    @Override
    protected void done() {
        context.getFrame().progressManager.removeTask(ts);
    }

    /**
     * Not really accurate work, just to give the user some idea of progress
     * @param e
     * @param currentObjectProgress
     */
    private void updateProgress(AlbumBeanEvent e, float currentObjectProgress) {
        synchronized (pauseMonitor) {
            if (ts.isPaused()) {
                try {
                    // Blocks until a callback calls notifyAll; an interrupt also ends the wait and
                    // is otherwise ignored.
                    pauseMonitor.wait();
                } catch (InterruptedException ex) {
                }
            }
        }

        // The status stays indeterminate, so only the message naming the current item changes.
        ts.setProgress(Msg.get("ui.deleting", e.msg));
    }

    @Override
    public void status(String message) {
        ts.setSubMessage(message);
    }

    @Override
    public void imageProcessingStarted(AlbumBeanEvent e) {
        // Aborting through the event lets the bean stop deleting further items after the user
        // aborts.
        if (ts.isAborted()) {
            e.abortProcessing();
        }
        updateProgress(e, 0f);
    }

    @Override
    public void imageProcessingFinished(AlbumBeanEvent e) {
        if (ts.isAborted()) {
            e.abortProcessing();
        }
        updateProgress(e, 0f);        
    }
}
