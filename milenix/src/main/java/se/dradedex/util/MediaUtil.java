/*
 * Loads JavaFX Media and waits for a throwaway MediaPlayer to report ready or an error, so that
 * duration and error state are filled in before the media is returned.
 */
package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.TimeCode;

public class MediaUtil {
  Media media;

  private MediaUtil() {
  }

  public static Media loadMedia(final String mediaURI) throws MediaException, IOException {
    return new MediaUtil().doLoadMedia(mediaURI);
  }

  public static Media loadMedia(final File mediaFile) throws MediaException, IOException {
    return loadMedia(mediaFile.toURI().toString());
  }

  /**
   * Returns null when the duration is unknown or loading fails.
   */
  public static TimeCode getDuration(final File mediaFile) {
    try {
      Media media = loadMedia(mediaFile);
      Duration d = media.getDuration();
      if (d == Duration.UNKNOWN)
        return null; 
      return new TimeCode(d.toMillis());
    } catch (MediaException|IOException e) {
      return null;
    } 
  }

  private Media doLoadMedia(final String mediaURI) throws MediaException, IOException {
    JavaFXInit.ensureInitialzed();
    CountDownLatch latch = new CountDownLatch(1);
    media = new Media(mediaURI);
    MediaPlayer player = new MediaPlayer(media);
    player.setOnReady(() -> latch.countDown());
    player.setOnError(() -> latch.countDown());
    try {
      // Waits at most three seconds. A timeout alone is not an error, so the media may come back
      // with an unknown duration, which getDuration turns into null.
      latch.await(3000L, TimeUnit.MILLISECONDS);
      if (media.getError() != null)
        throw media.getError(); 
      player.dispose();
      return media;
    } catch (InterruptedException ex) {
      // Only interruption reaches this branch.
      throw new IOException("Timeout reading media from " + mediaURI);
    } 
  }
}
