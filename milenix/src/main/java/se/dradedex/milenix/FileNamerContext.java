/*
 * Tracks the names already handed out in one folder, plus a counter starting at 1, so that namers
 * can suggest unique names.
 */
package se.dradedex.milenix;

import java.util.HashSet;
import java.util.Set;

import se.dradedex.util.IO;

public class FileNamerContext {
  private final AlbumObject folder;
  private int counter = 1;
  private Set<String> names = new HashSet<String>();

  public FileNamerContext(AlbumObject folder) {
    this.folder = folder;
  }

  public boolean nameExists(String name) {
    return names.contains(name);
  }

  public int nextValue() {
    return counter++;
  }

  public String addName(String name) {
    String base = IO.baseName(name);
    String ext = IO.extensionOf(name);
    String finalName = name;
    int i = 1;
    // A taken name gets "-1", "-2" and so on before its extension. With "a.jpg" and "a-1.jpg"
    // taken, "a.jpg" becomes "a-2.jpg".
    while (nameExists(finalName))
      finalName = base+'-'+(i++)+'.'+ext;
    names.add(finalName);
    return finalName;
  }

  public AlbumObject getFolder() {
    return folder;
  }
}
