/*
 * Builds the video player's JavaFX pane around one MediaPlayer, with a play button that toggles by
 * the player's status, a seek slider scaled 0 to 100 of the total duration, and a snapshot button
 * that hands the current time to the VideoPlayer. Two listeners link slider and player both ways,
 * each gated on isValueChanging so they do not drive each other.
 */
package se.dradedex.milenix.videoplayer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TimeCode;

/**
 * The video player's view: the video with a bar below it that plays and pauses, seeks, and takes
 * the current frame as the album object's representing image.
 */
class MediaControl extends BorderPane {
  private final MediaView mediaView;

  MediaControl(VideoPlayer player, MediaPlayer mediaPlayer) {
    mediaView = new MediaView(mediaPlayer);
    mediaView.setPreserveRatio(true);
    setCenter(mediaView);
    setStyle("-fx-background-color: black;");

    Button playButton = new Button(Msg.get("ui.play"));
    playButton.setOnAction(e -> {
      if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
        mediaPlayer.pause();
      } else {
        mediaPlayer.play();
      }
    });

    Slider timeSlider = new Slider();
    HBox.setHgrow(timeSlider, Priority.ALWAYS);
    // The slider follows the playing time unless the user is dragging it.
    mediaPlayer.currentTimeProperty().addListener((o, oldTime, newTime) -> {
      Duration total = mediaPlayer.getTotalDuration();
      // Maps time to percent, so 30 s of a 120 s video gives 25; the total check skips updates
      // while the duration is unknown or zero, avoiding a division by zero.
      if (!timeSlider.isValueChanging() && total != null && total.toMillis() > 0) {
        timeSlider.setValue(100 * newTime.toMillis() / total.toMillis());
      }
    });
    timeSlider.valueProperty().addListener((o, oldValue, newValue) -> {
      Duration total = mediaPlayer.getTotalDuration();
      // Values set by the time listener leave isValueChanging false, so they cause no seek. While
      // the user drags, a value of 50 on a 120 s video seeks to 60 s.
      if (timeSlider.isValueChanging() && total != null) {
        mediaPlayer.seek(total.multiply(newValue.doubleValue() / 100));
      }
    });

    Button snapshotButton = new Button(Msg.get("videoPlayer.snapshot"));
    snapshotButton.setOnAction(e -> player.createSnapshot(new TimeCode(mediaPlayer.getCurrentTime().toMillis())));

    HBox bar = new HBox(8, playButton, timeSlider, snapshotButton);
    bar.setAlignment(Pos.CENTER);
    bar.setPadding(new Insets(5, 10, 5, 10));
    setBottom(bar);
  }

  MediaView getMediaView() {
    return mediaView;
  }
}
