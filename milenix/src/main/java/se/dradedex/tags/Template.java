package se.dradedex.tags;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * A Template with corresponding object mapping. <p>
 * 
 * 
 * Key names can be dot separated (example $section.name).
 * 
 * Currently supported value types are primitive wrappers, File, Date and Strings. 
 * 
 * If the key cannot be substituted from the object mapping, the key is returned
 * as is (prefixed with the key prefix) 
 */
public class Template {
  private List data = new LinkedList();
  final char keyPrefix;
  final int sizeHint;

  private File file;
  private Section section;

  /**
   * Convenience constructor. Constructs a Template from a File
   */
  public Template(File file) throws IOException {
    this(new Section(IO.readTextFile(file), file));
  }
  
  /**
   * Additional constructor. Constructs a Template from a Section
   */
  public Template(Section section) {
    this(section.toString());
    this.section = section;
    file = section.getSourceFile();
  }
  
  public File getFile() {
    return file;
  }
  
  public Template(String text) {
    this(text, '$');
  }

  public Template(String text, char keyPrefix) {
    this.keyPrefix = keyPrefix;
    
    sizeHint = text.length();

    int index = 0;
    int lastIndex = 0;
    // Each prefix adds the text before it and then a key, so data alternates String and Key and
    // always ends with a String.
    while((index = text.indexOf(keyPrefix, index)) >= 0) {
      data.add(text.substring(lastIndex, index));
      index++;
      // A prefix with no name after it gives an empty key, which is printed back as the bare
      // prefix.
      int keyLength = getKeyLength(text, index);
      data.add(new Key(text.substring(index, index + keyLength)));
      index += keyLength;
      lastIndex = index;
    }
    
    data.add(text.substring(lastIndex));
  }

  private int getKeyLength(String s, int index) {
    int i;
    for(i = index; i < s.length(); i++) {
      char c = s.charAt(i);
      // A dot belongs to the key only when an identifier character follows it, so the dot ending
      // "$a.b." is left as text.
      if(c == keyPrefix || !Character.isJavaIdentifierPart(c) && 
              (c != '.' || i +1 >= s.length() || s.charAt(i+1) == keyPrefix
                      || !Character.isJavaIdentifierPart(s.charAt(i+1)))) {
        break;
      }
    }
    
    return i - index;
  }

  private static boolean isPrimitive(Class c) {
    if(c.isPrimitive()) {
      return true;
    }
    else if(c == Byte.class
            || c == Short.class
            || c == Integer.class
            || c == Long.class
            || c == Float.class
            || c == Double.class
            || c == Boolean.class
            || c == Character.class) {
      return true;
    }

    return false;
  }

  /**
   * returns true if the specified object can be printed
   * @param o
   */
  public static boolean isPrintable(Object o) {
    // Throws NullPointerException on null; toString checks for null before calling this.
    return o instanceof String
            || isPrimitive(o.getClass())
            || o instanceof File
            || o instanceof Date;
  }

  /**
   * Returns the string version of this template, based on the specified mapping.
   * Also, changes the Section thats underpinning this template (if it was
   * instantiated from a section) to derive a new section with replaced
   * placeholders.
   * 
   * @param mapping
   * @return replaced template
   */
  public Section toSection(Map<String, Object> mapping) {
    String result = toString(mapping);
    // Replaces the stored section, so each call builds on the text from the previous one. A
    // template made from plain text starts a section of its own.
    section = section == null ? new Section(result) : section.replaceSection(result);
    
    return section;
  }

  /**
   * Returns the string version of this template, based on the specified mapping.
   * @param mapping
   * @return replaced template
   */
  public String toString(Map<String, Object> mapping) {
    // Text with no keys is returned as it is, without copying.
    if(data.size() == 1 && data.get(0) instanceof String) {
      return (String)data.get(0);
    }

    StringBuilder buf = new StringBuilder(sizeHint);
    
      for (Iterator it = data.iterator(); it.hasNext();) {
        Object o  = it.next();
        if (o instanceof String) {
          buf.append((String) o);
        } else {
          Key key = (Key) o;
          // The full dotted name is one map key; dots do not look into nested objects.
          Object value = mapping.get(key.name);
          if (value != null && isPrintable(value)) {
            buf.append(mapping.get(key.name));
          } else {
            buf.append(keyPrefix);
            buf.append(key.name);
          }
        }
      }
    return buf.toString();
  }
  
  static class Key {
    String name;
    
    public Key(String name) {
      this.name = name;
    }
  }
}
