/*
 * Copies the state of Swing controls between the non-private fields of a JComponentHolder and a
 * flat name-to-text property map. getProperties walks the fields from BeanBinder.getFields and
 * writes each control's value under the field's name. syncUI walks the same fields and pushes
 * matching map entries back into the controls. Nested holders are recursed into and share one
 * namespace, and types registered with registerComponentBinder are tried before the built-in
 * cases. The text written by getProperties, such as tab-joined lists and enum names, is what
 * syncUI expects to read back.
 */
package se.dradedex.util;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.ElementException;
import se.dradedex.util.annotations.Bound;

public class PropertyBinder {

  /**
   * Converts one value type to and from text. Binders are looked up by the exact runtime class of
   * a field's value, so a subclass of a registered class does not match.
   */
  public interface ComponentBinder {

    public String getValue(Object component);
    public void setValue(Object component, String value);
  }
  /**
   * Keyed by exact class and consulted before the built-in control cases in both directions.
   */
  private static Map<Class, ComponentBinder> componentBinders = new HashMap<Class, ComponentBinder>();

  static {

    // Reads any spinner value through toString but writes back only integer text, so setValue with
    // "1.5" throws NumberFormatException from the Integer constructor.
    registerComponentBinder(JSpinner.class, new ComponentBinder() {

      public String getValue(Object comp) {
        return ((JSpinner) comp).getValue().toString();
      }

      public void setValue(Object comp, String value) {
        ((JSpinner) comp).setValue(new Integer(value));
      }
    });

    // Rectangle is not a JComponent, so this binder is used only for fields marked with the Bound
    // annotation.
    registerComponentBinder(Rectangle.class, new ComponentBinder() {

      public String getValue(Object comp) {
        Rectangle r = (Rectangle) comp;
        return "x=" + r.x + " y=" + r.y + " width=" + r.width + " height=" + r.height;
      }

      // Parses the attribute text written by getValue, e.g. x=1 y=2 width=30 height=40, and
      // updates the existing Rectangle in place so the field keeps the same object. A missing key
      // reaches Integer.parseInt as null and throws NumberFormatException.
      public void setValue(Object comp, String value) {
        try {
          Properties props = AttributeTokenizer.getProperties(value);
          Rectangle r = (Rectangle) comp;
          int x = Integer.parseInt(props.getProperty("x"));
          int y = Integer.parseInt(props.getProperty("y"));
          int width = Integer.parseInt(props.getProperty("width"));
          int height = Integer.parseInt(props.getProperty("height"));
          r.setBounds(x, y, width, height);
        } catch (ElementException ex) {
          throw new RuntimeException(ex);
        }
      }
    });
  }

  /**
   * Collects into a fresh Properties; nested holders are collected this way and then merged by the
   * caller.
   */
  public static Properties getProperties(JComponentHolder jComponentHolder) {
    return getProperties(jComponentHolder, new Properties());
  }

  /**
   * Like getProperties(JComponentHolder, Properties), for a map of strings such as the
   * properties of a skin. Returns the map that was passed in.
   */
  public static Map<String, String> getProperties(JComponentHolder jComponentHolder, Map<String, String> map) {
    // The casts hold because getProperties stores only String keys and values.
    for (Map.Entry<Object, Object> e : getProperties(jComponentHolder).entrySet()) {
      map.put((String) e.getKey(), (String) e.getValue());
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  public static Properties getProperties(JComponentHolder jComponentHolder, Properties properties) {
    Properties props = properties;

    try {
      Class guiClass = jComponentHolder.getClass();
      Field[] fields = BeanBinder.getFields(guiClass);

      for (Field field : fields) {
        String name = field.getName();

        field.setAccessible(true);        // Needed if the field is not public
        int mods = field.getModifiers();
        // Only public and package-private fields are bound; the setAccessible call above lets
        // package-private fields of a holder in another package be read.
        if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
          continue;
        }
        Object comp = field.get(jComponentHolder);
        if (comp != null) {
          // Holders are tested first, so a holder that is also a JComponent is recursed into
          // rather than bound as a control.
          if (comp instanceof JComponentHolder) {
            if (field.getName().startsWith("this$"))
              continue;     // Don't recurse into owner (for inner classes)
            Properties prop;
            // Nested values land in the same flat namespace keyed only by field name, so when two
            // fields share a name, whichever is written last wins.
            prop = getProperties((JComponentHolder) comp);
            props.putAll(prop);
          } else if (componentBinders.containsKey(comp.getClass()) && ((comp instanceof JComponent) || (field.getAnnotation(Bound.class) != null))) {
            ComponentBinder mgr = componentBinders.get(comp.getClass());
            props.setProperty(name, mgr.getValue(comp));
          } else if (comp instanceof JComponent) {
            if (comp instanceof JTextComponent) {
              JTextComponent tc = (JTextComponent) comp;
              props.setProperty(name, tc.getText());
            } else if (comp instanceof JComboBox) {
              JComboBox jc = (JComboBox) comp;
              Object sel = jc.getSelectedItem();
              // A combo box with nothing selected writes no entry, so any value already in the
              // passed-in map stays.
              if (sel == null)
                continue;
              // Item selections are written as their value's text and enums as name(), which is
              // how syncUI compares the items.
              if (sel instanceof Item)
                sel = ((Item) sel).value.toString();
              else if (sel instanceof Enum)
                sel = ((Enum) sel).name();
              props.setProperty(name, sel.toString());
            } else if (comp instanceof PersistentChoice) {
              PersistentChoice pc = (PersistentChoice) comp;
              props.setProperty(name, pc.getChoice());
            } else if (comp instanceof JCheckBox) {
              // JCheckBox extends JToggleButton; both write "true" or "false", which syncUI reads
              // back as selected or not.
              JCheckBox cb = (JCheckBox) comp;
              props.setProperty(name, cb.isSelected() ? "true" : "false");
            } else if (comp instanceof JToggleButton) {
              JToggleButton tb = (JToggleButton) comp;
              props.setProperty(name, tb.isSelected() ? "true" : "false");
            } else if (comp instanceof JColorSelector) {
              JColorSelector cs = (JColorSelector) comp;
              props.setProperty(name, cs.getHTMLColor());
            } else if (comp instanceof JSlider) {
              JSlider js = (JSlider) comp;
              props.setProperty(name, "" + js.getValue());
            } else if (comp instanceof PersistentList) {
              PersistentList pl = (PersistentList) comp;
              // Entries are joined with tabs: a and b give a, tab, b. An empty list gives an empty
              // string, which syncUI reads back as an empty list.
              StringBuilder buf = new StringBuilder();
              List<String> entries = pl.getContent();
              for (String s : entries) {
                if (buf.length() > 0)
                  buf.append('\t');
                buf.append(s);
              }
              // A single entry that begins with "item" is read back as an attribute list, so it
              // is written as one: item1="...".
              if (entries.size() == 1 && entries.get(0).startsWith("item") && entries.get(0).indexOf('\t') == -1)
                props.setProperty(name, toAttributes(entries));
              else
                props.setProperty(name, buf.toString());
            }
          } else if (comp instanceof ButtonGroup) {
            ButtonGroup bg = (ButtonGroup) comp;
            Enumeration buttons = bg.getElements();
            // The loop does not stop at the first selected button; with no selection, no entry is
            // written.
            while (buttons.hasMoreElements()) {
              AbstractButton button = (AbstractButton) buttons.nextElement();
              if (button.isSelected()) {
                props.setProperty(name, button.getActionCommand());
              }
            }
          } else if (comp instanceof Attributizer) {
            Attributizer attr = (Attributizer) comp;
            props.setProperty(name, attr.getAttributes());
          }
        }
      }
      return props;
    } catch (IllegalAccessException ex) {
      // Only the exception's text is kept in the RuntimeException, not the exception as its cause.
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Pushes map values into the holder's controls. Values may be any objects: enums are converted
   * with name() and others with toString(), so an Integer 5 sets a slider to 5. Nested holders are
   * always visited with the same map, so one key reaches a same-named field at every level.
   */
  @SuppressWarnings("unchecked")
  public static void syncUI(Map props, JComponentHolder jComponentHolder) {
    try {
      Class guiClass = jComponentHolder.getClass();
      Field[] fields = BeanBinder.getFields(guiClass);

      for (Field field : fields) {
        String name = field.getName();
        field.setAccessible(true);        // Needed if the field is not public
        int mods = field.getModifiers();
        if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
          continue;
        }
        Object comp = field.get(jComponentHolder);
        // Fields whose names are not keys stay untouched, except holders, which are recursed into
        // regardless.
        if ((comp != null) && (props.containsKey(name) || (comp instanceof JComponentHolder))) {
          if (comp instanceof JComponentHolder) {
            if (field.getName().startsWith("this$"))
              continue;     // Don't recurse into owner (for inner classes)
            syncUI(props, (JComponentHolder) comp);
          } else {
            Object oVal = props.get(name);
            String value = (oVal instanceof Enum) ? ((Enum) oVal).name() : oVal.toString();

            if (componentBinders.containsKey(comp.getClass()) && ((comp instanceof JComponent) || (field.getAnnotation(Bound.class) != null))) {
              ComponentBinder mgr = componentBinders.get(comp.getClass());
              mgr.setValue(comp, value);
            } else if (comp instanceof JComponent) {
              if (comp instanceof JTextComponent) {
                JTextComponent tc = (JTextComponent) comp;
                tc.setText(value);
              } else if (comp instanceof JComboBox) {
                JComboBox jc = (JComboBox) comp;
                boolean setOk = false;
                // Integer items are compared as decimal text, so "5" selects the item 5. Item
                // entries are compared by their value's text and enums by name(). Other items
                // must equal the string itself. If nothing matches, the text goes to
                // setSelectedItem.
                for (int k = 0; k < jc.getItemCount(); k++) {
                  Object item = jc.getItemAt(k);
                  if (item instanceof Integer)
                    item = ((Integer) item).toString();
                  else if (item instanceof Item)
                    item = ((Item) item).value.toString();
                  else if (item instanceof Enum)
                    item = ((Enum) item).name();
                  if (item.equals(value)) {
                    jc.setSelectedIndex(k);
                    setOk = true;
                    break;
                  }
                }
                if (!setOk) {
                  // For an uneditable combo box, Swing leaves the selection unchanged when the
                  // text is not one of the items.
                  jc.setSelectedItem(value);
                }
              } else if (comp instanceof JCheckBox) {
                JCheckBox cb = (JCheckBox) comp;
                // Only the exact strings "true", "yes" and "1" select; any other text, including
                // "TRUE", clears the box.
                cb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
              } else if (comp instanceof JToggleButton) {
                JToggleButton tb = (JToggleButton) comp;
                tb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
              } else if (comp instanceof JColorSelector) {
                JColorSelector cs = (JColorSelector) comp;
                cs.setColor(value);
              } else if (comp instanceof JSlider) {
                JSlider js = (JSlider) comp;
                // Non-integer text throws NumberFormatException out of syncUI.
                js.setValue(Integer.parseInt(value));
              } else if (comp instanceof PersistentList) {
                ArrayList<String> values = new ArrayList<String>();
                // Same rule as on the write side: text that starts with "item" and holds no tab is
                // parsed as attributes item1, item2 and so on.
                if (value.startsWith("item") && value.indexOf('\t') == -1) {
                  try {
                    Properties p = AttributeTokenizer.getProperties(value);
                    // Reading stops at the first missing index, so item1 and item3 without item2
                    // give only the first entry.
                    for (int j = 1;; j++) {
                      String val = p.getProperty("item" + j);
                      if (val == null)
                        break;
                      values.add(val);
                    }
                  } catch (ElementException ex) {
                    throw new RuntimeException(ex);
                  }
                } else {
                  // StringTokenizer skips empty tokens, so a, tab, tab, b gives the list [a, b].
                  StringTokenizer tokens = new StringTokenizer(value, "\t");
                  while (tokens.hasMoreTokens()) {
                    values.add(tokens.nextToken());
                  }
                }
                ((PersistentList) comp).setContent(values);
              } else if (comp instanceof PersistentChoice) {
                ((PersistentChoice) comp).setChoice(value);
              }
            } else if (comp instanceof ButtonGroup) {
              ButtonGroup bg = (ButtonGroup) comp;
              Enumeration buttons = bg.getElements();
              while (buttons.hasMoreElements()) {
                AbstractButton button = (AbstractButton) buttons.nextElement();
                String ac = button.getActionCommand();
                // Buttons without an action command never match; with no match, the group's
                // selection is unchanged.
                if (ac != null && ac.equals(value)) {
                  bg.setSelected(button.getModel(), true);
                  break;
                }
              }
            }
          }
        }
      }
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Quotes each value and numbers from 1, e.g. [a, b] gives item1="a" item2="b", the numbering
   * that syncUI reads back.
   */
  private static String toAttributes(List<String> values) {
    StringBuilder buf;
    buf = new StringBuilder();
    boolean first = true;
    for (int i = 0; i < values.size(); i++) {
      if (!first)
        buf.append(' ');
      first = false;
      buf.append("item" + (i + 1) + "=\"" + values.get(i) + "\"");
    }
    return buf.toString();
  }

  /**
   * A null binder removes the entry for the class; either way the previous binder, or null, is
   * returned.
   */
  public static ComponentBinder registerComponentBinder(Class componentClass, PropertyBinder.ComponentBinder binder) {
    if (binder != null) {
      return componentBinders.put(componentClass, binder);
    } else {
      return componentBinders.remove(componentClass);
    }
  }
}
