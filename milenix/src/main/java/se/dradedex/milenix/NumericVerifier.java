package se.dradedex.milenix;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Refuses to let the focus leave a text field that does not hold a whole number, such as the
 * number of thumbnail columns.
 */
public class NumericVerifier extends InputVerifier {

  public boolean verify(JComponent input) {
    try {
      Integer.parseInt(((JTextComponent) input).getText().trim());
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }
}
