/*
 * Splits a text once into literal parts and named keys marked by a prefix character ($ by
 * default). It then builds strings by substituting values from a map. Keys missing from the map
 * are written back as the prefix plus the name.
 */
package se.dradedex.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Template {

  private List data = new LinkedList();
  final char keyPrefix;
  final int sizeHint;

  public Template(String text) {
    this(text, '$');
  }

  public Template(String text, char keyPrefix) {
    int index = 0;
    int lastIndex = 0;

    this.keyPrefix = keyPrefix;
    sizeHint = text.length();
    // For "Hello $user.name!" the list becomes "Hello ", key user.name, "!"; literals sit on both
    // sides of every key, so the list alternates and ends with a literal.
    while ((index = text.indexOf(keyPrefix, index)) >= 0) {
      data.add(text.substring(lastIndex, index));
      index++;
      int keyLength = getKeyLength(text, index);
      data.add(new Key(text.substring(index, index + keyLength)));
      index += keyLength;
      lastIndex = index;
    }
    data.add(text.substring(lastIndex));
  }

  private int getKeyLength(String s, int index) {
    int i;
    for (i = index; i < s.length(); i++) {
      char c = s.charAt(i);
      // A key ends at the prefix or at a non-identifier character, except that a dot followed by
      // an identifier character continues it, so in "$a.b." the key is a.b and the final dot is
      // literal.
      if (c == keyPrefix || !Character.isJavaIdentifierPart(c) &&
          !((c == '.') && (i + 1 < s.length()) && s.charAt(i + 1) != keyPrefix
              && Character.isJavaIdentifierPart(s.charAt(i + 1)))) {
        break;
      }
    }
    return i - index;
  }

  public String toString(Map mapping) {
    Object o;
    // With no keys found, the single literal is returned as it is.
    if ((data.size() == 1) && ((data.get(0)) instanceof String)) {
      return (String) data.get(0);
    } else {
      StringBuilder buf = new StringBuilder(sizeHint);
      for (Iterator it = data.iterator(); it.hasNext();) {
        o = it.next();
        if (o instanceof String) {
          buf.append((String) o);
        } else {
          Key key = (Key) o;
          // containsKey is used rather than a null check, so a key mapped to null prints "null"
          // while an absent key keeps its placeholder text.
          if (mapping.containsKey(key.name)) {
            buf.append(mapping.get(key.name));
          } else {
            buf.append(keyPrefix);
            buf.append(key.name);
          }
        }
      }
      return buf.toString();
    }
  }

  static class Key {

    String name;

    public Key(String name) {
      this.name = name;
    }
  }
}
