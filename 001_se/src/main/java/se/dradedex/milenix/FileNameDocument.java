package se.dradedex.milenix;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class FileNameDocument extends PlainDocument {

  /**
   * Disallows forbidden characters.
   */
  @Override
  public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
    // Only single-character inserts, such as typing, are checked. Longer inserted text is accepted
    // as is.
    if (text.length() == 1) {
      for (char c : Config.getConfig().getIllegalCharacters().toCharArray()) {
        if (text.indexOf(c) != -1)
          return;
      }
    }
    super.insertString(offset, text, attributes);
  }
}
