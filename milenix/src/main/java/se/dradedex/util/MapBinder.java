/*
 * Copies values between the fields of a Swing form and a flat name-to-value map, in both
 * directions. getMap reads each non-private, non-protected field of a JComponentHolder by
 * reflection and stores its current value under the field's name. syncUI walks the same fields and
 * pushes map values back into the components. Nested holders are recursed into and share the
 * parent's single namespace. A static registry of per-class ComponentBinder converters, filled at
 * class load with JSpinner and Rectangle entries, takes priority over the built-in per-type
 * handling.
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

public class MapBinder {
    /**
     * Keyed by exact runtime class, because lookups use comp.getClass(). A binder registered for a
     * superclass is therefore not used for its subclasses.
     */
    private static Map<Class, ComponentBinder> componentBinders = new HashMap<Class, ComponentBinder>();

    static {
        // The JSpinner binder reads the model value and writes back by parsing the value's text as
        // an Integer. Text that is not an integer throws NumberFormatException.
        registerComponentBinder(JSpinner.class, new ComponentBinder() {
            @Override
            public Object getValue(Object comp) {
                return ((JSpinner) comp).getValue();
            }

            @Override
            public void setValue(Object comp, Object value) {
                ((JSpinner) comp).setValue(new Integer(value.toString()));
            }
        });
        // A Rectangle is not a JComponent, so this binder only applies to fields annotated with
        // @Bound. It writes a form such as "x=1 y=2 width=3 height=4".
        registerComponentBinder(Rectangle.class, new ComponentBinder() {
            @Override
            public Object getValue(Object comp) {
                Rectangle r = (Rectangle) comp;
                return "x=" + r.x + " y=" + r.y + " width=" + r.width + " height=" + r.height;
            }

            @Override
            public void setValue(Object comp, Object value) {
                try {
                    // The text is parsed back into named properties. A missing key passes null to
                    // parseInt, which throws NumberFormatException.
                    Properties props = AttributeTokenizer.getProperties(value.toString());
                    Rectangle r = (Rectangle) comp;
                    int x = Integer.parseInt(props.getProperty("x"));
                    int y = Integer.parseInt(props.getProperty("y"));
                    int width = Integer.parseInt(props.getProperty("width"));
                    int height = Integer.parseInt(props.getProperty("height"));
                    // Mutates the Rectangle the field already holds instead of replacing the
                    // field's object.
                    r.setBounds(x, y, width, height);
                } catch (ElementException ex) {
                    // Wrapped unchecked because setValue in ComponentBinder declares no checked
                    // exceptions.
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    /**
     * Converter pair for one component class. syncUI hands setValue the toString form of whatever
     * is in the map, so setValue must accept the text of getValue's result.
     */
    public interface ComponentBinder {
        public Object getValue(Object comp);

        public void setValue(Object comp, Object value);
    }

    /**
     * Adds or replaces the binder for a class, or removes it when binder is null. Returns the
     * binder previously registered for that class, or null if there was none.
     */
    public static ComponentBinder registerComponentBinder(Class componentClass, ComponentBinder binder) {
        if (binder != null) {
            return componentBinders.put(componentClass, binder);
        } else {
            return componentBinders.remove(componentClass);
        }
    }

    public static Map<String, Object> getMap(JComponentHolder jComponentHolder) {
        return getMap(jComponentHolder, new HashMap<String, Object>());
    }

    /**
     * Fills and returns the map that was passed in, not a copy. Keys are field names, so a nested
     * holder's field with the same name as an earlier one overwrites it in the map.
     */
    public static Map<String, Object> getMap(JComponentHolder jComponentHolder, Map<String, Object> existing) {
        Map<String, Object> map = existing;
        try {
            Class guiClass = jComponentHolder.getClass();
            Field[] fields = BeanBinder.getFields(guiClass);
            for (Field field : fields) {
                String name = field.getName();
                // Lets field.get read package-private fields of holder classes that sit in other
                // packages.
                field.setAccessible(true);
                int mods = field.getModifiers();
                if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
                    continue;
                }
                Object comp = field.get(jComponentHolder);
                if (comp != null) {
                    if (comp instanceof JComponentHolder) {
                        // Fields whose names start with "this$" are the synthetic reference an
                        // inner class holds to its enclosing instance. Following one would recurse
                        // back into the outer holder.
                        if (!field.getName().startsWith("this$")) {
                            // The nested holder is read into a fresh map, then merged, so all of
                            // its keys land flat in the same namespace.
                            Map<String, Object> subMap = getMap((JComponentHolder) comp);
                            map.putAll(subMap);
                        }
                    } else {
                        // A registered binder wins over the built-in chain below. It applies only
                        // when the field holds a JComponent or carries @Bound.
                        if (componentBinders.containsKey(comp.getClass())
                                && (comp instanceof JComponent || field.getAnnotation(Bound.class) != null)) {
                            ComponentBinder mgr = componentBinders.get(comp.getClass());
                            map.put(name, mgr.getValue(comp));
                        } else {
                            if (comp instanceof JComponent) {
                                // Order matters here: JCheckBox extends JToggleButton, so it must
                                // be tested first. Any other JComponent type gets no key at all.
                                if (comp instanceof JTextComponent) {
                                    JTextComponent tc = (JTextComponent) comp;
                                    map.put(name, tc.getText());
                                } else if (comp instanceof JComboBox) {
                                    JComboBox jc = (JComboBox) comp;
                                    Object sel = jc.getSelectedItem();
                                    // With no selection the key is left out. An Item is stored as
                                    // its value's text, which syncUI compares against.
                                    if (sel != null) {
                                        if (sel instanceof Item) {
                                            sel = ((Item) sel).value.toString();
                                        }
                                        map.put(name, sel);
                                    }
                                } else if (comp instanceof JCheckBox) {
                                    JCheckBox cb = (JCheckBox) comp;
                                    // Stored as a Boolean. Its toString "true" is one of the
                                    // strings syncUI accepts as selected.
                                    map.put(name, cb.isSelected());
                                } else if (comp instanceof JToggleButton) {
                                    JToggleButton tb = (JToggleButton) comp;
                                    map.put(name, tb.isSelected());
                                } else if (comp instanceof JColorSelector) {
                                    JColorSelector cs = (JColorSelector) comp;
                                    map.put(name, cs.getHTMLColor());
                                } else if (comp instanceof JSlider) {
                                    JSlider js = (JSlider) comp;
                                    map.put(name, js.getValue());
                                } else if (comp instanceof PersistentList) {
                                    // Entries are joined with tabs, so ["a","b"] becomes "a\tb",
                                    // and an empty list becomes "".
                                    StringBuilder buf = new StringBuilder();
                                    List<String> content = ((PersistentList) comp).getContent();
                                    for (String s : content) {
                                        if (buf.length() > 0) {
                                            buf.append('\t');
                                        }
                                        buf.append(s);
                                    }
                                    // A single entry that begins with "item" is read back as an
                                    // attribute list, so it is written as one: item1="...".
                                    if (content.size() == 1 && content.get(0).startsWith("item") && content.get(0).indexOf('\t') == -1) {
                                        // For example, ["item x"] becomes item1="item x", which
                                        // syncUI's "item" branch reads back as one entry.
                                        map.put(name, toAttributes(content));
                                    } else {
                                        map.put(name, buf.toString());
                                    }
                                }
                            } else if (comp instanceof ButtonGroup) {
                                ButtonGroup bg = (ButtonGroup) comp;
                                // Stores the action command of the selected button. A group with
                                // no selected button gives no key.
                                Enumeration buttons = bg.getElements();
                                while (buttons.hasMoreElements()) {
                                    AbstractButton button = (AbstractButton) buttons.nextElement();
                                    if (button.isSelected()) {
                                        map.put(name, button.getActionCommand());
                                    }
                                }
                            } else if (comp instanceof Attributizer) {
                                Attributizer attr = (Attributizer) comp;
                                // The attribute value is stored as returned, with no conversion.
                                map.put(name, attr.getAttributes());
                            }
                        }
                    }
                }
            }
            return map;
        } catch (IllegalAccessException ex) {
            // The checked exception is rethrown unchecked, and only its message text is kept.
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Inverse of getMap: for each qualifying field whose name is a key in props, sets the
     * component from that key's value. Fields without a key are left untouched. Nested holders are
     * always entered, with the same props map.
     */
    public static void syncUI(Map<String, Object> props, JComponentHolder jComponentHolder) {
        try {
            Class guiClass = jComponentHolder.getClass();
            Field[] fields = BeanBinder.getFields(guiClass);
            for (Field field : fields) {
                String name = field.getName();
                field.setAccessible(true);
                int mods = field.getModifiers();
                if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
                    continue;
                }
                Object comp = field.get(jComponentHolder);
                if (comp == null) {
                    continue;
                }
                // A holder is recursed into even when its own name is absent, because its inner
                // fields may still have keys.
                if (!props.containsKey(name) && !(comp instanceof JComponentHolder)) {
                    continue;
                }
                if (comp instanceof JComponentHolder) {
                    if (!field.getName().startsWith("this$")) {
                        syncUI(props, (JComponentHolder) comp);
                    }
                } else {
                    // Every stored value is handled as text, so Boolean true arrives as "true" and
                    // Integer 42 as "42".
                    String value = props.get(name).toString();
                    if (componentBinders.containsKey(comp.getClass())
                            && (comp instanceof JComponent || field.getAnnotation(Bound.class) != null)) {
                        ComponentBinder mgr = componentBinders.get(comp.getClass());
                        // The binder receives the string form, not the object that getMap stored.
                        mgr.setValue(comp, value);
                    } else {
                        if (comp instanceof JComponent) {
                            if (comp instanceof JTextComponent) {
                                JTextComponent tc = (JTextComponent) comp;
                                tc.setText(value);
                            } else if (comp instanceof JComboBox) {
                                JComboBox jc = (JComboBox) comp;
                                boolean setOk = false;
                                // Integer items and Item values are compared by their text, since
                                // stored values come back as strings. If nothing matches, the raw
                                // string is set, which an editable combo box shows as typed.
                                for (int k = 0; k < jc.getItemCount(); k++) {
                                    Object item = jc.getItemAt(k);
                                    if (item instanceof Integer) {
                                        item = ((Integer) item).toString();
                                    } else if (item instanceof Item) {
                                        item = ((Item) item).value.toString();
                                    }
                                    if (item.equals(value)) {
                                        jc.setSelectedIndex(k);
                                        setOk = true;
                                        break;
                                    }
                                }
                                if (!setOk) {
                                    jc.setSelectedItem(value);
                                }
                            } else if (comp instanceof JCheckBox) {
                                JCheckBox cb = (JCheckBox) comp;
                                // Only "true", "yes" and "1" select the box, matched
                                // case-sensitively. Any other text, such as "TRUE", clears it.
                                cb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
                            } else if (comp instanceof JToggleButton) {
                                JToggleButton tb = (JToggleButton) comp;
                                tb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
                            } else if (comp instanceof JColorSelector) {
                                JColorSelector cs = (JColorSelector) comp;
                                cs.setColor(value);
                            } else if (comp instanceof JSlider) {
                                JSlider js = (JSlider) comp;
                                // Non-numeric text throws NumberFormatException.
                                js.setValue(Integer.parseInt(value));
                            } else if (comp instanceof PersistentList) {
                                ArrayList<String> values = new ArrayList<String>();
                                // Reverses the single-entry attribute form written by getMap. Keys
                                // item1, item2 and so on are read in order until the first missing
                                // number, so a gap such as item1 and item3 yields only the first
                                // entry.
                                if (value.startsWith("item") && value.indexOf('\t') == -1) {
                                    try {
                                        Properties p = AttributeTokenizer.getProperties(value);
                                        for (int j = 1;; j++) {
                                            String val = p.getProperty("item" + j);
                                            if (val == null) {
                                                break;
                                            }
                                            values.add(val);
                                        }
                                    } catch (ElementException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                } else {
                                    // StringTokenizer drops empty tokens, so "a\t\tb" gives
                                    // ["a","b"] and "" gives an empty list.
                                    StringTokenizer tokens = new StringTokenizer(value, "\t");
                                    while (tokens.hasMoreTokens()) {
                                        values.add(tokens.nextToken());
                                    }
                                }
                                ((PersistentList) comp).setContent(values);
                            }
                        } else if (comp instanceof ButtonGroup) {
                            ButtonGroup bg = (ButtonGroup) comp;
                            Enumeration buttons = bg.getElements();
                            while (buttons.hasMoreElements()) {
                                AbstractButton button = (AbstractButton) buttons.nextElement();
                                String ac = button.getActionCommand();
                                // Selects the first button whose action command equals the value.
                                // With no match, the group's selection stays as it was.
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
     * Builds space-separated quoted attributes numbered from 1, such as ["x","y"] giving item1="x"
     * item2="y". The values are inserted as they are.
     */
    private static String toAttributes(List<String> values) {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < values.size(); i++) {
            if (!first) {
                buf.append(' ');
            }
            first = false;
            buf.append("item" + (i + 1) + "=\"" + values.get(i) + "\"");
        }
        return buf.toString();
    }
}
