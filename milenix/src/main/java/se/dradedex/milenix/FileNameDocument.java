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
    // Typed characters, and text inserted into a field that already holds text, such as a paste,
    // are checked. Text inserted into an empty field, as setText does with a stored name, is
    // accepted as is, since names on disk may hold these characters.
    if (text.length() == 1 || getLength() > 0) {
      for (char c : Config.getConfig().getIllegalCharacters().toCharArray()) {
        if (text.indexOf(c) != -1)
          return;
      }
    }
    super.insertString(offset, text, attributes);
  }
}
