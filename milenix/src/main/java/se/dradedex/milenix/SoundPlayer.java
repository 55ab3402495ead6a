package se.dradedex.milenix;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays short sounds through Java Sound.
 */
public class SoundPlayer {

  /**
   * Plays the audio stream (for example a WAV resource) and returns when playback has ended. The
   * stream is closed afterwards.
   */
  public static void playAudioStream(InputStream in) throws IOException, UnsupportedAudioFileException, LineUnavailableException, InterruptedException {
    try (AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
      final Clip clip = AudioSystem.getClip();
      final Object done = new Object();
      clip.addLineListener(e -> {
        if (e.getType() == LineEvent.Type.STOP) {
          synchronized (done) {
            done.notifyAll();
          }
        }
      });
      try {
        clip.open(ais);
        synchronized (done) {
          clip.start();
          done.wait(Math.max(1000, clip.getMicrosecondLength() / 1000 + 500));
        }
      } finally {
        clip.close();
      }
    }
  }
}
