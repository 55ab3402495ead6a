/*
 * Opens an album object's media file in a JavaFX window and lets the user save the current frame
 * as that object's representing image. When built off the FX thread, the constructor hands init to
 * runLater and blocks on a latch until the player reaches READY, HALTED or an error, or until five
 * seconds pass; any error stored in lastError is then rethrown. The status listener sizes and
 * shows the window on READY, and the hidden, halted and error paths dispose both the player and
 * the processor. createSnapshot saves a JPEG on the Swing thread while flashing the scene and
 * playing a shutter sound.
 */
package se.dradedex.milenix.videoplayer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MediaPlayerProcessor;
import se.dradedex.milenix.TimeCode;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;

public class VideoPlayer {
  
  Stage stage;
  AlbumObject ao;
  /**
   * Written by the init failure handler, the HALTED branch or the error handler, and read by the
   * constructor once the latch opens.
   */
  private Throwable lastError;
  private MediaPlayer mediaPlayer;
  
  MediaPlayerProcessor mediaPlayerProcessor = new MediaPlayerProcessor();

  public VideoPlayer(AlbumObject ao) throws IOException {
    this.ao = ao;
    // On the FX thread init runs inline, so the constructor neither waits for READY nor checks
    // lastError.
    if(Platform.isFxApplicationThread()) {
      init();
    }
    else {
      // A fresh latch per construction, counted down once by whichever outcome comes first.
      latch = new CountDownLatch(1);
      Platform.runLater(() -> {
        try {
          init();
        }
        catch (IOException | RuntimeException ex) {
          // The player is still null if init failed before creating it.
          if(mediaPlayer != null) {
            mediaPlayer.dispose();
          }
          mediaPlayerProcessor.dispose();
          lastError = ex;
          latch.countDown();
        }
      });

      try {
        // If nothing counts down within five seconds, the constructor returns normally with no
        // error.
        latch.await(5000, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {}

      if(lastError != null) {
        // Media errors are wrapped so callers see an IOException for unplayable files.
        if(lastError instanceof MediaException) {
          throw new IOException(lastError);
        }
        else if(lastError instanceof IOException) {
          throw (IOException)lastError;
        }
        else {
          throw new RuntimeException(lastError);
        }
      }
    }
  }

  private CountDownLatch latch = new CountDownLatch(1);

  private void init() throws IOException {
    // Keeps the FX runtime alive after the last window closes, so later players can still be
    // opened.
    Platform.setImplicitExit(false);
    
    mediaPlayerProcessor.fxSetMedia(ao.getFile());

    stage = new Stage(StageStyle.DECORATED);
    stage.setTitle(ao.getName());

    Media media = new Media(ao.getFile().toURI().toString());
    mediaPlayer = new MediaPlayer(media);

    MediaControl mediaControl = new MediaControl(this, mediaPlayer);

    Scene scene = new Scene(mediaControl, 800, 500);

    stage.setScene(scene);

    mediaPlayer.statusProperty().addListener((observable, oldValue, newValue) -> {
      if(newValue == MediaPlayer.Status.READY) {
        latch.countDown();
        Rectangle2D r = Screen.getPrimary().getVisualBounds();
        // Fits the video into 90% of the screen's visual bounds; for example, 1920 by 1040 bounds
        // give a 1728 by 936 box.
        Dimension dim = GraphicsUtilities.fitWithinBounds(media.getWidth(), media.getHeight(), new Dimension((int)(r.getWidth() * 0.9), (int)(r.getHeight() * 0.9)));
        stage.setWidth(dim.width);
        stage.setHeight(dim.height);
        stage.centerOnScreen();
        // Closing the window frees both the player and the processor after a successful open.
        stage.setOnHidden(eh -> {
          mediaPlayer.dispose();
          mediaPlayerProcessor.dispose();
        });

        stage.show();
      }
      else if(newValue == MediaPlayer.Status.HALTED) {
        lastError = mediaPlayer.getError();
        latch.countDown();
        MileNix.logger.fine(mediaPlayer.getError().toString());
        mediaPlayer.dispose();
        mediaPlayerProcessor.dispose();
      }
    });

    // The view's fit size tracks the stage, so resizing the window rescales the video.
    mediaControl.getMediaView().fitWidthProperty().bind(stage.widthProperty());
    mediaControl.getMediaView().fitHeightProperty().bind(stage.heightProperty());

    // Can fire alongside the HALTED status; a repeated countDown on an opened latch has no effect.
    mediaPlayer.setOnError(() -> {
      lastError = mediaPlayer.getError();
      mediaPlayer.stop();
      latch.countDown();
      MileNix.logger.fine(mediaPlayer.getError().toString());
      // A window already open keeps its stopped player until it is closed.
      if(!stage.isShowing()) {
        mediaPlayer.dispose();
        mediaPlayerProcessor.dispose();
      }
    });
  }

  void createSnapshot(TimeCode time) {
    // Capture and save run on the Swing thread, and a failed save is shown to the user as a
    // dialog.
    SwingUtilities.invokeLater(() -> {
      try {
        BufferedImage snapshot = mediaPlayerProcessor.createSnapshot(mediaPlayer);
        File repFile = ao.getRepresentingImageFile();
        FileFilters.saveJPEG(snapshot, repFile, MileNixContext.getInstance().getEngine());
        ao.updateRepresentingIcon();
      }
      catch (IOException ex) {
        Debug.showFriendlyErrorDialog(null, ex);
      }
    });
    
    // Visual effect
    ColorAdjust colorAdjust = new ColorAdjust();

    // Add the effect to the scene root
    stage.getScene().getRoot().setEffect(colorAdjust);

    // Animate the brightness property
    Timeline flashTimeline = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(colorAdjust.brightnessProperty(), 1, Interpolator.LINEAR)),
            new KeyFrame(Duration.seconds(1), new KeyValue(colorAdjust.brightnessProperty(), 0, Interpolator.LINEAR))
    );

    // Removes the effect once the one-second fade from full brightness ends, leaving the scene
    // unaltered.
    flashTimeline.setOnFinished(e -> stage.getScene().getRoot().setEffect(null));

    // Play the animation
    flashTimeline.play();
    
    AudioClip shutterSound = new AudioClip(getClass().getResource("camera-shutter-click-03.wav").toExternalForm());
    shutterSound.play();
  }
}
