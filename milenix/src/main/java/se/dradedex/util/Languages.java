/*
 * Builds a sorted combo box model of languages from the .properties files found in a texts
 * directory.
 */
package se.dradedex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;

public class Languages {
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static DefaultComboBoxModel<Item> modelFrom(final File textsDir) {
    File[] files = textsDir.listFiles(file -> file.getName().endsWith(".properties"));
    ArrayList<Item> items = new ArrayList<>();
    for (File f : files) {
      String name = f.getName();
      int i = name.indexOf('_');
      String iso2Lang;
      String iso2Country = "";
      // A name without an underscore counts as English.
      if (i == -1) {
        iso2Lang = "en";
      } else {
        // The text between the first underscore and the last dot is split;
        // "texts_sv_SE.properties" gives language sv and country SE. A third token is ignored.
        String[] tokens = name.substring(i + 1, name.lastIndexOf('.')).split("_");
        iso2Lang = tokens[0];
        if (tokens.length == 2)
          iso2Country = tokens[1]; 
      } 
      items.add(new Item(iso2Lang, LanguageMapper.getFullName(iso2Lang) + " (" + (new Locale(iso2Lang, iso2Country)).getDisplayName() + ")"));
    } 
    // Entries are sorted by their item value, case-insensitively.
    Collections.sort(items, (o1, o2) -> ((String)o1.item).compareToIgnoreCase((String)o2.item));
    DefaultComboBoxModel<Item> m = new DefaultComboBoxModel<>();
    for (Item item : items)
      m.addElement(item); 
    return m;
  }
}
