package se.dradedex.tags;

import java.io.File;
import java.util.Objects;

/**
 * A section of a document.
 */
public class Section {

  private final String doc;
  private String sec;
  private final int beginIndex;
  private final int endIndex;
  private File sourceFile;
  private boolean manipulated;
  
  /**
   * Instantiates a section out of the given beginIndex and endIndex.
   *
   * @param doc the entire document that this section belongs to
   * @param beginIndex The beginning index, inclusive.
   * @param endIndex The ending index, exclusive.
   * @param sourceFile the file the document was read from, may be null
   * @throws NullPointerException if {@code doc} is {@code null}
   */
  public Section(String doc, final int beginIndex, final int endIndex, File sourceFile) {
    if(doc == null) {
      throw new NullPointerException("Passing null doc");
    }
    
    this.doc = doc;
    // Called before validate(), so bad indexes are thrown by substring with its own message.
    this.sec = doc.substring(beginIndex, endIndex);
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    this.sourceFile = sourceFile;

    // Only the end can still fail here, when substring passed but an index is outside the
    // document's range.
    validate();
  }
  
  /**
   * Instantiates a section out of the given beginIndex and endIndex.
   *
   * @param doc the entire document that this section belongs to
   * @param beginIndex The beginning index, inclusive.
   * @param endIndex The ending index, exclusive.
   */
  public Section(String doc, final int beginIndex, final int endIndex) {
    this(doc, beginIndex, endIndex, null);
  }
  
  /**
   * A derived section has lost its original begin- and end indexes
   * @param newSec
   * @return 
   */
  public Section derive(String newSec) {
    // Keeps the original range, but the text no longer matches doc at those indexes; line and
    // column lookups still use the old begin index.
    Section derived = new Section(doc, beginIndex, endIndex, sourceFile);
    derived.sec = newSec;
    derived.manipulated = true;
    
    return derived;
  }
  
  public Section(String doc) {
    this(doc, 0, doc.length());
  }
  
  public Section(String doc, File sourceFile) {
    this(doc, 0, doc.length());
    setSourceFile(sourceFile);
  }

  public Section(String doc, int beginIndex) {
    this(doc, beginIndex, doc.length());
  }
  
  Section replaceSection(String newSection) {
    StringBuilder builder = new StringBuilder();
    builder.append(doc, 0, beginIndex);
    builder.append(newSection);
    builder.append(doc, endIndex, doc.length());
    
    // The new document keeps the old prefix and suffix, and the returned section covers just the
    // inserted text; for example, begin 5 and new text of length 3 give the range 5 to 8.
    return new Section(builder.toString(), beginIndex, beginIndex + newSection.length(), sourceFile);
  }
  
  public Section subsection(int beginIndex, int endIndex) {
    // Indexes are relative to this section, and begin may equal length to give an empty section.
    if(beginIndex < 0 || beginIndex > length()) {
      throw new StringIndexOutOfBoundsException("Section beginIndex out of range: " + beginIndex);
    }
    if(endIndex < beginIndex || endIndex > length()) {
      throw new StringIndexOutOfBoundsException("Section endIndex out of range: " + endIndex);
    }
    
    // Once derived, offsets into doc no longer hold, so the text itself is cut.
    if(manipulated) {
      return derive(sec.substring(beginIndex, endIndex));
    }
    else {
      return new Section(doc, this.beginIndex + beginIndex, this.beginIndex + endIndex, sourceFile);
    }
  }

  public Section subsection(int beginIndex) {
    return subsection(beginIndex, length());
  }

  public int getBeginIndex() {
    return beginIndex;
  }
  
  /**
   * Lines start at 1 and are counted by line feeds before begin plus index.
   */
  public int getSourceLineNumber(int index) {
    int targetIndex = beginIndex + index;
    char[] chars = doc.toCharArray();
    int line = 1;
    for (int i = 0; i < chars.length && i < targetIndex; i++) {
      if (chars[i] == '\n') {
        line++;
      }
    }
    return line;
  }

  public int getSourceColumn(int index) {
    int targetIndex = beginIndex + index;
    char[] chars = doc.toCharArray();
    int line = 1;
    int col = 1;
    // A line break sets col to 0, and the loop's col++ makes the next character column 1.
    for (int i = 0; i < chars.length && i < targetIndex; i++, col++) {
      if (chars[i] == '\n') {
        line++;
        col = 0;
      }
      else if (chars[i] == '\r') {
        // A lone carriage return also restarts the column, and CRLF counts as one line.
        col = 0;
      }
    }
    return col;
  }

  public File getSourceFile() {
    return sourceFile;
  }

  public void setSourceFile(File sourceFile) {
    this.sourceFile = sourceFile;
  }
  
  public char charAt(int index) {
    return sec.charAt(index);
  }
  
  public int indexOf(int ch, int fromIndex) {
    return sec.indexOf(ch, fromIndex);
  }
  
  public int indexOf(int ch) {
    return indexOf(ch, 0);
  }

  public int indexOf(String str, int fromIndex) {
    return sec.indexOf(str, fromIndex);
  }
  
  public int indexOf(String str) {
    return indexOf(str, 0);
  }
  
  public boolean startsWith(String prefix, int toffset) {
    return sec.startsWith(prefix, toffset);
  }

  @Override
  public String toString() {
    return sec;
  }

  @Override
  public int hashCode() {
    return sec.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Section other = (Section) obj;
    if (!Objects.equals(this.sec, other.sec)) {
      return false;
    }
    return true;
  }

  public int length() {
    return sec.length();
  }

  // <editor-fold defaultstate="collapsed" desc="Utility methods">
  /**
   * Validates the end and beginIndexes.
   */
  private void validate() {
    if(beginIndex < 0 || beginIndex > doc.length()) {
      throw new StringIndexOutOfBoundsException("Section beginIndex out of range: " + beginIndex);
    }
    if(endIndex < beginIndex || endIndex > doc.length()) {
      throw new StringIndexOutOfBoundsException("Section endIndex out of range: " + endIndex);
    }
  }

  // </editor-fold>  
}
