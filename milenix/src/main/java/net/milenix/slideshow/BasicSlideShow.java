/*
 * Displays album objects one at a time in an undecorated, black-backed window sized to the screen,
 * with a see-through row of star labels and a flag label laid over the image. Keyboard and mouse
 * listeners installed by jbInit call forward, backward, first and last. Each of these moves
 * currentIndex and calls showImage, which loads the picture through the slide cache and refreshes
 * the rating and flag. Rating and flag keys write straight to the current album object. Space
 * starts a daemon Player thread that advances every five seconds and shares currentIndex and the
 * player field with the UI code.
 */
package net.milenix.slideshow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import se.dradedex.explorer.ImageCache;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.util.Platform;
import se.dradedex.util.VersionNumber;

/**
 * Shows a slideshow using a JFrame in full screen mode.
 */

class BasicSlideShow extends JFrame implements SlideShow {
  BorderLayout borderLayout1 = new BorderLayout();
  List<AlbumObject> albumObjects;
  int currentIndex;
  Image previousImage, currentImage, nextImage;
  JLabel imageLabel = new JLabel();
  JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
  JLabel stars[] = new JLabel[5];
  JLabel flagLabel = new JLabel();
  /**
   * Field initializers run after the super call, so this reads the bounds of the screen chosen in
   * the constructor; the same size feeds the cache and the frame size set in jbInit.
   */
  Dimension screenSize = getGraphicsConfiguration().getBounds().getSize();
  ImageCache slideCache = new ImageCache(4, screenSize);
  private Player player;

  /**
   * Construct the slideshow with a selected image
   *
   * @param albumObjects List of all album objects
   * @param start The object to begin slideshow on
   */
  BasicSlideShow(List albumObjects, AlbumObject start) {
    // Opens on the same graphics configuration as the main application frame, so the slideshow
    // covers the screen that window is on.
    super(MileNixContext.getInstance().getFrame().getGraphicsConfiguration());
    try {
      this.albumObjects = albumObjects;
      jbInit();
      if (!Platform.isMac() ||
          new VersionNumber(System.getProperty("java.specification.version")).compareTo(new VersionNumber("1.7")) < 0 ) {
        // Full-screen mode is skipped on Mac with Java 1.7 or later
        getGraphicsConfiguration().getDevice().setFullScreenWindow(this);
      }
      // Matches the start object by identity, not equals; a null or absent start leaves
      // currentIndex at 0 and shows the first item.
      for (int i = 0; i < albumObjects.size(); i++) {
        AlbumObject ao = (AlbumObject) albumObjects.get(i);
        if (ao == start) {
          currentIndex = i;
          showImage(currentIndex);
          return;
        }
      }
      // No image object selected, begin from the start
      showImage(0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  void showImage(int index) {
    try {
      // Restarts a running Player's five-second countdown, so a manual step gets a full interval
      // before the next automatic one.
      if (player != null) {
        player.reset();
      }
      AlbumObject ao = albumObjects.get(index);
      ImageIcon icon = new ImageIcon(slideCache.getImage(ao)); // For waiting
      currentImage = icon.getImage();
      imageLabel.setIcon(icon);
      showRating(ao.getRating());
      showFlag(ao.getFlag());

      // Only a following item is preloaded; on the last index nothing is requested.
      if (index < albumObjects.size()-1) {
              // Preload next image
        slideCache.preload(albumObjects.get(index + 1));
      }
    } catch (IOException ex) {
      ex.printStackTrace(System.err);
    }
  }


  void forward() {
    if (currentIndex < albumObjects.size() - 1) {
      showImage(++currentIndex);
    }
    else {
      // Past the last item, the first press blanks the image, stars and flag, and a second press
      // closes the show; with three items at index 2, one forward clears the screen and the next
      // one quits.
      if (imageLabel.getIcon() == null) {
        quit();
      }
      imageLabel.setIcon(null);
      showRating(0);
      showFlag(Flag.NoFlag);
    }
  }


  void backward() {
    if (currentIndex > 0) {
      showImage(--currentIndex);
    }
  }


  void first() {
    currentIndex = 0;
    showImage(currentIndex);
  }


  void last() {
    currentIndex = albumObjects.size() - 1;
    showImage(currentIndex);
  }
  
  /**
   * Interrupting without setting the reset flag makes Player leave its loop; full-screen mode is
   * released before the window and cache are disposed.
   */
  private void quit() {
    if (player != null) {
      player.interrupt();
      player = null;
    }
    getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
    setVisible(false);
    slideCache.dispose();
    dispose();
  }
  
  /**
   * Space either ends the running player or starts a fresh one, so at most one Player is held in
   * the field at a time.
   */
  private void togglePlay() {
    if (player != null) {
      player.interrupt();
      player = null;
    } else {
      player = new Player();
      player.start();
    }
  }
  

  void jbInit() throws Exception {
    this.setUndecorated(true);
    Container c = getContentPane();
    c.setBackground(Color.black);
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
          case KeyEvent.VK_RIGHT:
          case KeyEvent.VK_ENTER:
          case KeyEvent.VK_PAGE_DOWN:
          case KeyEvent.VK_DOWN:
            forward();
            break;
          case KeyEvent.VK_LEFT:
          case KeyEvent.VK_BACK_SPACE:
          case KeyEvent.VK_PAGE_UP:
          case KeyEvent.VK_UP:
            backward();
            break;
          case KeyEvent.VK_HOME:
            first();
            break;
          case KeyEvent.VK_END:
            last();
            break;
          case KeyEvent.VK_ESCAPE:
            quit();
            break;
          case KeyEvent.VK_SPACE:
            togglePlay();
            break;
          case KeyEvent.VK_H:
            statusPanel.setVisible(!statusPanel.isVisible());
            break;
          case KeyEvent.VK_0:
          case KeyEvent.VK_1:
          case KeyEvent.VK_2:
          case KeyEvent.VK_3:
          case KeyEvent.VK_4:
          case KeyEvent.VK_5:
          case KeyEvent.VK_NUMPAD0:
          case KeyEvent.VK_NUMPAD1:
          case KeyEvent.VK_NUMPAD2:
          case KeyEvent.VK_NUMPAD3:
          case KeyEvent.VK_NUMPAD4:
          case KeyEvent.VK_NUMPAD5:
            // The key character minus '0' gives the rating, so pressing 3 or numpad 3 stores and
            // shows three stars; only 0 to 5 reach here, matching the five star labels.
            setRating(e.getKeyChar() - '0');
            break;
          case KeyEvent.VK_6:
          case KeyEvent.VK_NUMPAD6:
            setFlag(Flag.Select);
            break;
          case KeyEvent.VK_7:
          case KeyEvent.VK_NUMPAD7:
            setFlag(Flag.Second);
            break;
          case KeyEvent.VK_8:
          case KeyEvent.VK_NUMPAD8:
            setFlag(Flag.Review);
            break;
          case KeyEvent.VK_9:
          case KeyEvent.VK_NUMPAD9:
            setFlag(Flag.Approved);
            break;
        }
      }
    });
    this.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          forward();
        } else if (e.getButton() == MouseEvent.BUTTON3) {
          backward();
        }
      }
    });
    imageLabel.setAlignmentX(0.5f);
    imageLabel.setAlignmentY(0.5f);
    // OverlayLayout stacks both children centred on the screen; the status panel is added first
    // and drawn on top, and being non-opaque it lets the image show around the stars.
    c.setLayout(new OverlayLayout(c));
    statusPanel.setOpaque(false);
    // All stars start hidden; showRating later reveals the first rating of them.
    for (int i = 0; i < stars.length; i++) {
      stars[i] = new JLabel(Icons.getIcon("big.star"));
      statusPanel.add(stars[i]);
      stars[i].setVisible(false);
    }
    statusPanel.add(flagLabel);
    c.add(statusPanel);
    c.add(imageLabel);
    setSize(screenSize);
  }

  
  private void setRating(int rating) {
    AlbumObject ao = albumObjects.get(currentIndex);
    ao.setRating(rating);
    showRating(rating);
  }
 
  private void setFlag(Flag flag) {
    AlbumObject ao = albumObjects.get(currentIndex);
    ao.setFlag(flag);
    showFlag(flag);
  }
  
  /**
   * Rating must lie between 0 and stars.length; for rating 2, stars 0 and 1 are shown and stars 2
   * to 4 hidden.
   */
  private void showRating(int rating) {
    for (int i = 0; i < rating; i++) {
      stars[i].setVisible(true);
    }
    for (int i = rating; i < stars.length; i++) {
      stars[i].setVisible(false);
    }
  }
 
  
  private void showFlag(Flag flag) {
    if (flag == Flag.NoFlag) {
      flagLabel.setVisible(false);
    } else {
      flagLabel.setIcon(flag.getIcon(48, false));
      flagLabel.setToolTipText(flag.toString());
      flagLabel.setVisible(true);
    }    
  }

  /**
   * The image and full-screen mode are already set up by the constructor, so starting only makes
   * the frame visible.
   */
  public void start() {
    setVisible(true);
  }
  
  /**
   * Runs on its own daemon thread, so it does not keep the JVM alive, and it calls showImage and
   * changes currentIndex from outside the event thread.
   */
  class Player extends Thread {
    private boolean resetFlag = false;
    
    public Player() {
      super("player");
      setDaemon(true);
    }
    
    public void reset() {
      resetFlag = true;
      this.interrupt();
    }
    
    public void run() {
      synchronized (this) {
        while (true) {
          try {
            // The thread's own monitor is held only so wait can be called; no code notifies it, so
            // each step happens after a five-second timeout or an interrupt.
            wait(5000);
            if (currentIndex < albumObjects.size() - 1) {
              showImage(++currentIndex);
            } else {
              // Reaching the last item clears the outer player field, so the next space press
              // starts a new Player.
              player = null;
              break;
            }
          } catch (InterruptedException ex) {
            // An interrupt from reset only restarts the wait; any other interrupt, as from quit or
            // togglePlay, ends the thread.
            if (resetFlag) {
              resetFlag = false;
            } else {
              break;
            }
          }
        }
      }
      System.out.println("Player quitting");
    }
    
  }
  
}
