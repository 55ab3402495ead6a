package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

/**
 * A more "smart" variant of the jcolor chooser, this
 * class also accepts a text field to read from colors
 * and write colors back onto.
 *
 */
public class JSmartColorSelector extends JColorSelector implements KeyListener, ActionListener {
  /**
   * May be null when built without a text field; keyReleased reads it unchecked.
   */
  private JTextField tf;

  /**
   * Create a color chooser without a text field.
   */
  public JSmartColorSelector() {
    super();
  }

  /**
   * Create a color chooser with a title.
   */
  public JSmartColorSelector(String title) {
    super(title);
  }
  
  /**
   * Create a smart color chooser based on a text field. 
   */
  public JSmartColorSelector(JTextField tf) {
    super();
    setTextField(tf);
  }

  /**
   * Create a smart color chooser based on a text field and with a title.
   */
  public JSmartColorSelector(String title, JTextField tf) {
    super(title);
    setTextField(tf);
  }
  
  /**
   * Set or change the text field the color chooser
   * will interfact with.
   */
  public void setTextField(JTextField tf) {
    this.tf = tf;
    // Each call adds both listeners again, so call this once per instance with a non-null field.
    tf.addKeyListener(this);
    addActionListener(this);
  }

  public void actionPerformed(ActionEvent ae) {
    if (tf != null)
      tf.setText(getHTMLColor());
  }

  public void keyReleased(KeyEvent e) {
    // Detached while applying typed text, so any action event from setColor does not write back
    // into the field the user is editing.
    removeActionListener(this);
    try {
      setColor(tf.getText());
    } catch (Exception ex) { /* keep old color */ }
    addActionListener(this);
  }

  public void keyTyped(KeyEvent e) { /* ignore */  }

  public void keyPressed(KeyEvent e) { /* ignore */  }
  
}
