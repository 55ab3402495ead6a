/*
 * Plays the bundled ribbit.wav on a daemon thread, so the caller never waits and any failure is
 * only printed.
 */
package se.dradedex.milenix;

public class Frog {
  public void ribbit() {
    Thread t = new Thread("soundplayer") {
      public void run() {
        try { 
          SoundPlayer.playAudioStream(getClass().getResourceAsStream("ribbit.wav"));
        }
        catch (Exception ex) {
          ex.printStackTrace(System.err);
        }
      }
    };
    t.setPriority(Thread.MAX_PRIORITY);
    t.setDaemon(true);
    t.start();
  }
}
