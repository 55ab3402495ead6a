/*
 * Swing component that cross-fades between award images in an endless loop while it is on screen.
 * The hierarchy listener starts a daemon animator thread when the component becomes showing and
 * interrupts it when it stops showing. The thread repaints every 40 ms, and each paint lowers the
 * shared volatile alpha by 0.05. After roughly twenty paints alpha drops below zero; the thread
 * then waits 2.5 s, resets alpha to 1 and advances the award index.
 */
package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * A small component showing awards.
 */
public class JAwardsBadge extends JComponent {
  /**
   * Opacity of the current award; the next award is drawn at 1 - alpha. It is written by both the
   * paint thread and the animator, and a negative value signals that a fade is done.
   */
  private volatile float alpha = 1.0f;
  private Awards awards = new Awards();
  private Thread animator;
  
  public JAwardsBadge() {
    addHierarchyListener(new HierarchyListener() {
      public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
          animate(isShowing());
        }
      }
    });
  }

  public void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics;
    // Clamped because alpha can dip below zero after the last decrement, and
    // AlphaComposite.getInstance rejects values outside 0..1.
    float clampedAlpha = alpha;
    if (clampedAlpha < 0.0f) {
      clampedAlpha = 0.0f;
    } else if (clampedAlpha > 1.0f) {
      clampedAlpha = 1.0f;
    }
    // Fade out the current award, if any
    ImageIcon award = awards.getCurrentAward();
    // Null during the first cycle, so the first award fades in over an empty background.
    if (award != null) {
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clampedAlpha));
      g.drawImage(award.getImage(),
                  (getWidth() - award.getIconWidth()) / 2,
                  (getHeight() - award.getIconHeight()) / 2,
                  null);
    }
    
    // Fade in the next award
    award = awards.getNextAward();
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f - clampedAlpha));
    g.drawImage(award.getImage(),
                (getWidth() - award.getIconWidth()) / 2,
                (getHeight() - award.getIconHeight()) / 2, null);
    // Fade speed follows the number of paints, not the clock. For example, alpha 0.02 is painted
    // and becomes -0.03, and the animator then pauses.
    alpha -= 0.05f;
  }

  private void animate(boolean animate) {
    if (animate) {
      animator = new Thread("Splash animator") {
        public void run() {
          try {
            while (true) {
              if (alpha >= 0.0f) {
                sleep(40);
                repaint();
              } else {
                // During this pause, paints clamp alpha to 0 and show the next award fully; after
                // the advance it becomes the current award at full opacity.
                sleep(2500);
                alpha = 1.0f;
                awards.nextAward();
              }
            }
          } catch (InterruptedException ex) {
            return;
          }
        }
      };
      animator.setDaemon(true);
      animator.start();
    } else {
      if (animator != null) {
        // The pending sleep throws InterruptedException, which ends the loop.
        animator.interrupt();
      }
    }
  }

  private static class Awards {
    String[] awards = {
      "aboutcom.png",
      "brothersoft.png",
      "chipde.png",
      "downloadcom.png",
      "macupdate.png",
      "trustpilot.png"
    };
    volatile int currentAward = 0;
    /**
     * Starts at 1 and rises with each switch, which makes getCurrentAward return an image after
     * the first switch.
     */
    private volatile int requestCount = 1;

    public Awards() {
      // Start with an award picked from the current time
      currentAward = (int) (System.currentTimeMillis() / 1000 % awards.length);
    }

    /**
     * The current award. Returns null until the first switch, so the first award fades in from empty.
     */
    public ImageIcon getCurrentAward() {
      if (requestCount == 1) {
        return null;
      }
      return new ImageIcon(getClass().getResource("images/awards/" + awards[currentAward]));
    }

    public ImageIcon getNextAward() {
      int i = currentAward + 1;
      if (i >= awards.length) {
        i = 0;
      }
      return new ImageIcon(getClass().getResource("images/awards/" + awards[i]));
    }

    public void nextAward() {
      int next = currentAward + 1;
      if (next >= awards.length) {
        next = 0;
      }
      currentAward = next;
      requestCount++;
    }
  }
}
