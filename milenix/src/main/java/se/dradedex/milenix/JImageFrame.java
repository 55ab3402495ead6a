/*
 * Shows a label with a loading message until an image or a new text is set, then resizes the frame
 * to fit. jbInit builds the label and the window icon. Exceptions from it are printed rather than
 * thrown, so the frame is still created.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class JImageFrame extends JFrame {
  /**
   * Creates an image frame with the given title
   */
  public JImageFrame(String title) {
    super(title);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  public JImageFrame() {
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Cached so the class is looked up once. Icon resources are resolved relative to MileNixFrame's
   * package.
   */
  static Class mileNixFrameClass;
  
  /**
   * Turns the checked lookup failure into an unchecked error, so the lazy lookup in jbInit can be
   * written as one expression.
   */
  static Class classForName(String clsName) {
    try {
      return Class.forName(clsName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private Image image;

  JLabel imageLabel = new JLabel();

  public String getText() {
    return text;
  }

  private String text;

  private void jbInit() throws Exception {
    ImageIcon windowIcon = new ImageIcon((mileNixFrameClass == null? (mileNixFrameClass = classForName("se.dradedex.milenix.MileNixFrame")): mileNixFrameClass).getResource("smallicon.gif"));
    setIconImage(windowIcon.getImage());
    imageLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageLabel.setToolTipText("");
    imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    imageLabel.setText(Msg.getString("edit.loadingPreviewInfo"));
    getContentPane().add(imageLabel, BorderLayout.CENTER);
  }

  public void setImage(File imageFile) {
    String fileName = imageFile.getAbsolutePath();
    // ImageIcon loads the file fully before returning. Clearing the text leaves only the picture,
    // and pack sizes the frame to it.
    ImageIcon ii = new ImageIcon(fileName);
    image = ii.getImage();
    imageLabel.setIcon(ii);
    imageLabel.setText("");
    pack();
  }

  public void setText(String newText) {
    // The icon is removed so the text replaces any image shown. The text is also kept for getText.
    imageLabel.setIcon(null);
    imageLabel.setText(newText);
    text = newText;
    pack();
  }
}
