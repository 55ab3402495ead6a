/*
 * Loads a local media file into a muted JavaFX MediaPlayer and grabs video frames from it as AWT
 * BufferedImages. setMedia rejects files whose extension is not in supportedtypes, then blocks the
 * calling thread until the player reports READY, HALTED or an error. createSnapshot seeks to a
 * time and renders the MediaView on the FX thread, waiting on the shared workerLatch when called
 * from another thread. State is kept per file: lastFile, error, the last snapshot in bi and the
 * time it was taken are all reset only when a different file is set.
 */
package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import se.dradedex.util.IO;

public class MediaPlayerProcessor {

    private File lastFile;
    private Media media;
    private MediaPlayer mediaPlayer;
    private MediaView mediaView;
    /**
     * Starts with a count of zero so an await before any setup returns at once; each blocking
     * operation replaces it with a fresh one-count latch that the player callbacks or the posted
     * snapshot task release.
     */
    private CountDownLatch workerLatch = new CountDownLatch(0);
    private BufferedImage bi;
    private IOException error;
    private TimeCode lastTimeFromStart;
    /**
     * Holds lower-case extensions only; the file's extension is lower-cased before lookup, so
     * "MP4" matches.
     */
    private static Set<String> supportedtypes = new HashSet<String>() {{
        add("aif");
        add("aiff");
        add("fxm");
        add("m3u8");
        add("mp4");
        add("m4a");
        add("m4v");
        add("mov");
    }};

    public void dispose() {
        if (mediaPlayer != null) {
            mediaPlayer.dispose();
        }
    }

    private MediaView getMediaView() {
        if (mediaView == null) {
            mediaView = new MediaView();
        }
        return mediaView;
    }

    /**
     * Variant for callers already on the FX thread: it does not wait for READY and registers no
     * error handler, so failures after construction are not recorded in error.
     */
    public void fxSetMedia(File inputVideo) throws IOException {
        // Setting the same file again does nothing, so the current player, cached snapshot and
        // time are kept.
        if (!inputVideo.equals(lastFile)) {
            lastFile = inputVideo;
            media = null;
            error = null;
            lastTimeFromStart = null;
            try {
                if (!supportedtypes.contains(IO.extensionOf(inputVideo).toLowerCase())) {
                    throw new IOException("Unsupported media");
                }
                media = new Media(inputVideo.toURI().toString());
                if (mediaPlayer != null) {
                    mediaPlayer.dispose();
                }
                mediaPlayer = new MediaPlayer(media);
                mediaPlayer.setMute(true);
            } catch (MediaException ex) {
                throw new IOException(ex);
            }
        }
    }

    public void setMedia(File inputVideo) throws IOException {
        if (!inputVideo.equals(lastFile)) {
            // lastFile is stored before validation, so a repeated call with a rejected file takes
            // the else branch below and rethrows the stored error instead of retrying.
            lastFile = inputVideo;
            media = null;
            error = null;
            lastTimeFromStart = null;
            try {
                if (!supportedtypes.contains(IO.extensionOf(inputVideo).toLowerCase())) {
                    throw new IOException("Unsupported media");
                }
                media = new Media(inputVideo.toURI().toString());
                if (mediaPlayer != null) {
                    mediaPlayer.dispose();
                }
                mediaPlayer = new MediaPlayer(media);
                // The handler reads workerLatch when it runs, so a later error also releases
                // whatever snapshot wait is pending at that moment.
                mediaPlayer.setOnError(() -> {
                    error = new IOException(mediaPlayer.getError());
                    workerLatch.countDown();
                });
                mediaPlayer.setMute(true);
                getMediaView().setMediaPlayer(mediaPlayer);
                workerLatch = new CountDownLatch(1);
                mediaPlayer.statusProperty().addListener((ChangeListener<MediaPlayer.Status>) (observable, oldValue, newValue) -> {
                    switch (newValue) {
                        case READY:
                            workerLatch.countDown();
                            break;
                        case HALTED:
                            error = new IOException("Halted");
                            workerLatch.countDown();
                            break;
                    }
                });
                // A player that reached READY before the listener was attached would never fire
                // it, so that case is released here to keep await from blocking.
                if (mediaPlayer.getStatus() == MediaPlayer.Status.READY) {
                    workerLatch.countDown();
                }
                try {
                    workerLatch.await();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            } catch (IOException ex) {
                this.error = ex;
                throw ex;
            } catch (MediaException ex) {
                this.error = new IOException(ex);
                // The wrapped form is kept in error, while the unchecked MediaException itself
                // propagates to the caller.
                throw ex;
            }
        } else if (error != null) {
            throw error;
        }
    }

    /**
     * False after any recorded error, including one from a failed snapshot, not only after an
     * unsupported file.
     */
    public boolean isSupported() {
        return error == null;
    }

    private BufferedImage doCreateSnapshot(MediaPlayer mp) {
        getMediaView().setMediaPlayer(mp);
        WritableImage image = mediaView.snapshot(null, null);
        // The snapshot is copied into a 3-byte BGR image sized to the media's own width and
        // height, drawn from the top-left corner.
        bi = new BufferedImage(media.getWidth(), media.getHeight(),
            BufferedImage.TYPE_3BYTE_BGR);
        BufferedImage read = SwingFXUtils.fromFXImage(image, null);
        // Return through member variable - there can be only one
        bi.getGraphics().drawImage(read, 0, 0, null);
        return bi;
    }

    public BufferedImage createSnapshot(MediaPlayer mp) throws IOException {
        // On the FX thread the snapshot is taken directly; elsewhere it is posted with runLater
        // and this thread waits for the latch.
        if (Platform.isFxApplicationThread()) {
            return doCreateSnapshot(mp);
        }

        // error is not cleared here, so an earlier error makes every later snapshot throw.
        workerLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                doCreateSnapshot(mp);
            } catch (Throwable t) {
                error = new IOException(t);
            } finally {
                workerLatch.countDown();
            }
        });
        try {
            workerLatch.await();
            if (error != null) {
                throw error;
            }

            return bi;
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Asking for the same time twice returns the cached image without seeking. The time is
     * recorded only when the snapshot succeeds.
     */
    public BufferedImage createSnapshot(TimeCode timeFromStart) throws IOException {
        if (timeFromStart.equals(lastTimeFromStart)) {
            return bi;
        } else {
            BufferedImage snapshot = null;
            try {
                mediaPlayer.seek(Duration.millis(timeFromStart.asMillis()));
                snapshot = createSnapshot(mediaPlayer);
                return snapshot;
            } finally {
                // Leaving lastTimeFromStart null after a failure makes the next request for the
                // same time seek again instead of returning a stale image.
                lastTimeFromStart = snapshot != null ? timeFromStart : null;
            }
        }
    }
}
