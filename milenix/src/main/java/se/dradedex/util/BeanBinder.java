package se.dradedex.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;

import se.dradedex.component.JColorSelector;
import se.dradedex.util.annotations.Unbound;

/**
 * This class extract properties from a bean and binds them to an object with
 * similar properties as the bean.
 *
 * Binding is done by giving the component fields names matching the
 * related bean's properties.
 */
public class BeanBinder {

  /**
   * Prints the properties of a bean and the components of a component holder.
   * This does not perform any data transfer, it only gives information of the
   * matching possible to do.
   */
  public static void debug(Object bean, Object jComponentHolder) throws Exception {

    // cycle through the methods
    Class beanClass = bean.getClass();
    // getMethods lists only public methods, inherited ones included, so getClass and the like also
    // show up in the printout.
    Method[] methods = beanClass.getMethods();
    System.out.println("Properties of bean:");
    for (int i = 0; i < methods.length; i++) {
      String name = methods[i].getName();
      // Any name starting with "get" or "is" is listed, whatever its parameters, so "getClass"
      // prints as "Class" and "is" alone prints as an empty line.
      if (name.startsWith("get") || name.startsWith("is")) {
        String property;
        if (name.startsWith("get")) {
          property = name.substring(3);
        } else {
          property = name.substring(2);
        }
        System.out.println(property);
      }
    }

    // cycle through the components
    System.out.println("GUI componnents:");
    Class guiClass = jComponentHolder.getClass();
    // For a JComponentHolder the fields come from the whole holder hierarchy; otherwise only from
    // the class itself.
    Field[] fields = getFields(guiClass);
    for (int i = 0; i < fields.length; i++) {
      String name = fields[i].getName();
      fields[i].setAccessible(true);
      int mods = fields[i].getModifiers();
      // Only package-private and public fields count as bindable; private and protected components
      // are ignored everywhere in this class.
      if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
        Object comp = fields[i].get(jComponentHolder);
        if (comp instanceof JComponent) {
          System.out.println(name + " " + comp.getClass().getName());
        }
      }
    }

  }

  /**
   * Transferes data from a bean to UI components having a similar name.
   *
   * @param bean the bean to get data from
   * @param holders the objects that contain the Swing components
   * @throws Exception
   */
  public static void getProperties(Object bean, Object[] holders) throws Exception {
    for (int i = 0; i < holders.length; i++) {
      getProperties(bean, holders[i]);
    }
  }

  /** Depth of getProperties(bean, holder) calls in progress */
  private static int synchingUI = 0;

  /**
   * Tells whether components are being filled from a bean right now, so that change listeners
   * of the components can leave the bean alone.
   */
  public static boolean isSynchingUI() {
    return synchingUI > 0;
  }

  /**
   * Transferes data from a bean to UI components having a similar name.
   *
   * @param bean the bean to get data from
   * @param jComponentHolder the object that contains the Swing components
   */
  public static void getProperties(Object bean, Object jComponentHolder) {
    synchingUI++;
    try {
      syncUI(bean, jComponentHolder);
    } finally {
      synchingUI--;
    }
  }

  private static void syncUI(Object bean, Object jComponentHolder) {
    // Only reflection failures are wrapped; a ClassCastException from a mismatched getter type
    // passes straight through.
    try {
      // cycle through the methods
      Class beanClass = bean.getClass();
      Method[] methods = beanClass.getMethods();

      // cycle through the components
      Class guiClass = jComponentHolder.getClass();
      Field[] fields = getFields(guiClass);
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        String getName = "get" + name;
        String isName = "is" + name;
        fields[i].setAccessible(true);
        int mods = fields[i].getModifiers();
        // setAccessible is still needed for package-private fields, because this class may live in
        // another package than the holder.
        if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
          Object comp = fields[i].get(jComponentHolder);
          if (comp instanceof JComponent || comp instanceof ButtonGroup) {
            for (int j = 0; j < methods.length; j++) {
              String metName = methods[j].getName();
              // Matching ignores case, so a field "name" binds to getName, getNAME or isName
              // alike; every matching getter is applied in turn.
              if (metName.equalsIgnoreCase(getName) || metName.equalsIgnoreCase(isName)) {
                // The getter is invoked with no arguments; a matching getter that takes parameters
                // fails here with IllegalArgumentException, which is not caught.
                Object ret = methods[j].invoke(bean, (Object[]) new String[]{});
                if (ret == null)
                  ret = "";
                if (comp instanceof JTextField) {
                  JTextField jt = (JTextField) comp;
                  jt.setText(ret.toString());
                } else if (comp instanceof JComboBox) {
                  JComboBox jc = (JComboBox) comp;
                  boolean setOk = false;
                  // An exact equals match among the items is preferred, and the index is set only
                  // when it changes, so no extra change events fire.
                  for (int k = 0; k < jc.getItemCount(); k++) {
                    Object item = jc.getItemAt(k);
                    if (item.equals(ret)) {
                      if (jc.getSelectedIndex() != k) {
                        jc.setSelectedIndex(k);
                      }
                      setOk = true;
                      break;
                    }
                  }
                  if (!setOk) {
                    // No item equals the value, so it is handed to setSelectedItem as is, which
                    // shows it in an editable combo box.
                    jc.setSelectedItem(ret);
                  }
                } else if (comp instanceof JSlider) {
                  JSlider js = (JSlider) comp;
                  // The getter must return an Integer or Integer-compatible value; a String such
                  // as "" from a null getter fails the cast.
                  js.setValue((Integer) ret);
                } else if (comp instanceof JCheckBox) {
                  ((JCheckBox) comp).setSelected("true".equals(ret.toString()));
                } else if (comp instanceof JColorSelector) {
                  JColorSelector cs = (JColorSelector) comp;
                  if (ret instanceof Color)
                    cs.setColor((Color) ret);
                  else
                    cs.setColor(ret.toString());
                } else if (comp instanceof ButtonGroup) {
                  ButtonGroup bg = (ButtonGroup) comp;
                  for (Enumeration buttons = bg.getElements(); buttons.hasMoreElements();) {
                    AbstractButton button = (AbstractButton) buttons.nextElement();
                    String ac = button.getActionCommand();
                    // Buttons are matched by action command against the value's string form; with
                    // no match the current selection is kept.
                    if (ac != null && ac.equals(ret.toString())) {
                      bg.setSelected(button.getModel(), true);
                      break;
                    }
                  }
                } else if (comp instanceof PersistentList) {
                  ((PersistentList) comp).setContent((List) ret);
                } else if (comp instanceof PersistentChoice) {
                  ((PersistentChoice) comp).setChoice((String) ret);
                }

              }
            }
          }
        }
      }
    } catch (IllegalAccessException ex) {
      // BeanBinderException is unchecked, so callers of this overload need no throws clause.
      throw new BeanBinderException(ex);
    } catch (InvocationTargetException ex) {
      throw new BeanBinderException(ex);
    }
  }

  /**
   * Converts a bean into a properties object.
   *
   * @param bean the bean to convert
   * @return the properties
   */
  public static Properties getProperties(Object bean) throws Exception {
    return getProperties(bean, false, new Properties());
  }

  /**
   * Converts a bean into a given properties object. This assumes that string
   * representations of the Java Properties format conforms to values of the
   * bean.
   *
   * @param bean the bean to convert
   * @param existing existing Properties to use for the Properties object that
   * will be return
   * @return a Properties object containing the extracted properties (same as
   * existing - just so you know)
   */
  public static Properties getProperties(Object bean, Properties existing) throws Exception {
    return getProperties(bean, false, existing);
  }

  /**
   * Converts a bean into a properties object.
   *
   * @param bean the bean to convert
   * @param nullProperties whether to have nulls as empty "" as values
   * @return the Properties object
   * @throws Exception
   */
  public static Properties getProperties(Object bean, boolean nullProperties) throws Exception {
    return getProperties(bean, nullProperties, new Properties());
  }

  /**
   * Converts a bean into a given properties object. This assumes that string
   * representations of the Java Properties format conforms to values of the
   * bean.
   *
   * @param bean the bean to convert
   * @param nullProperties whether to have nulls as empty "" as values
   * @param existing existing Properties to use for the Properties object that
   * will be return
   * @return a Properties object containing the extracted properties (same as
   * existing - just so you know)
   */
  public static Properties getProperties(Object bean, boolean nullProperties,
                                         Properties existing) throws Exception {

    // cycle through the methods
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    // The caller's Properties object is filled in place and returned, so keys already present are
    // overwritten, not cleared.
    Properties props = existing;
    for (int j = 0; j < methods.length; j++) {

      String metName = methods[j].getName();
      // Only no-argument getters without @Unbound are read; getClass also qualifies, but Class
      // overrides toString, so a "class" key is stored too.
      if ((metName.startsWith("get") || metName.startsWith("is"))
          && methods[j].getParameterTypes().length == 0
          && methods[j].getAnnotation(Unbound.class) == null) {
        Object ret = methods[j].invoke(bean, (Object[]) new String[]{});
        // With nullProperties a null becomes "", so the key is written; otherwise the key is
        // skipped and any existing value stays.
        if (ret == null && nullProperties) {
          ret = "";
        }
        if (ret == null) {
          continue;
        }

        // check so propterty can be converted into a string
        if (!ret.getClass().getMethod("toString").getDeclaringClass().equals(Object.class)) {

          if (ret instanceof List) {

            // transfer the list elements as a comma "," seperated string
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for (Object o : (List) ret) {
              if (!first) {
                buf.append(',');
              }
              // Elements are joined with no escaping, so an element containing a comma splits into
              // two elements when read back by setProperties.
              buf.append(o.toString());
              first = false;
            }
            ret = buf;
          } else if (ret instanceof Color) {

            // store colors in HTML format: "#rrggbb", or "#aarrggbb" for a translucent color
            ret = Colors.toHTMLColor((Color) ret);
          } else if (ret instanceof Enum) {
            // store enums as the name of the enum
            ret = ((Enum) ret).name();
          }

          // store property
          if (ret != null) {
            if (metName.startsWith("get")) {
              // Keys take a lowercased initial: getFooBar stores "fooBar", isVisible stores
              // "visible".
              props.setProperty(lowerInitial(metName.substring(3)), ret.toString());
            } else {
              props.setProperty(lowerInitial(metName.substring(2)), ret.toString());
            }
          }
        }

      }

    }
    return props;

  }

  /**
   * Converts a bean into a map of its property values, as they are (not as strings). Properties
   * whose value is null, and getters marked Unbound, are left out.
   *
   * @param bean the bean to convert
   * @return the property map
   */
  public static Map<String, Object> getMap(Object bean) throws Exception {
    Map<String, Object> map = new HashMap<String, Object>();
    for (Method method : bean.getClass().getMethods()) {
      String metName = method.getName();
      if ((metName.startsWith("get") || metName.startsWith("is"))
          && metName.length() > (metName.startsWith("get") ? 3 : 2)
          && method.getParameterTypes().length == 0
          && method.getAnnotation(Unbound.class) == null) {
        Object ret = method.invoke(bean);
        if (ret != null) {
          map.put(lowerInitial(metName.substring(metName.startsWith("get") ? 3 : 2)), ret);
        }
      }
    }
    return map;
  }

  /**
   * Lowercases only the first character; an empty string throws StringIndexOutOfBoundsException.
   */
  private static String lowerInitial(String s) {
    return "" + Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Pushes properties to a bean.
   *
   * @param bean the bean to update
   * @param props a map containing the properties to insert (same format as
   * <code>getProperties()</code>)
   * @throws se.dradedex.util.BeanBinderException if the properties are messed
   * up or the bean does not provide correct setters
   */
  public static void setProperties(Object bean, Map props)
      throws BeanBinderException {

    // cycle through the methods
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    for (int j = 0; j < methods.length; j++) {

      // check whether this method has been tagged to not receive properties
      String metName = methods[j].getName();
      if (metName.startsWith("set") && metName.length() > 3 && methods[j].getAnnotation(Unbound.class) == null) {

        // extract property value
        String property = lowerInitial(metName.substring(3));
        Object val = props.get(property);
        String sval = val != null ? val.toString() : null;
        // Falls back to the key with its capital kept (setFoo looks up "foo", then "Foo"), so both
        // key styles are accepted.
        if (sval == null) {
          val = props.get(metName.substring(3));
          sval = val != null ? val.toString() : null;
        }
        if (sval == null) {
          continue;
        }

        // try to assign value
        Class types[] = methods[j].getParameterTypes();
        if (types.length == 1) {
          String type = types[0].getName();
          val = null;
          try {
            if (type.equals("java.lang.String")) {
              val = sval;
            } else if (type.equals("boolean")) {
              // Any text except exactly "false" counts as true, including "" and "False".
              val = new Boolean(!sval.equals("false"));
            } else if (type.equals("int")) {
              val = new Integer(sval);
            } else if (type.equals("float")) {
              val = new Float(sval);
            } else if (type.equals("double")) {
              val = new Double(sval);
            } else if (type.equals("java.util.List")) {
              List<String> list = new LinkedList<String>();
              // StringTokenizer drops empty tokens, so "a,,b" gives [a, b] and "" gives an empty
              // list.
              StringTokenizer tokens = new StringTokenizer(sval, ",");
              while (tokens.hasMoreElements()) {
                list.add(tokens.nextToken());
              }
              val = list;
            } else if (type.equals("java.awt.Color")) {
              val = Colors.getHTMLColor(sval);
            } else if (types[0].isEnum()) {
              val = Enum.valueOf(types[0], sval);
            }
            // Setters of other types, or those with no matching property, are left alone without
            // error.
            if (val != null) {
              methods[j].invoke(bean, new Object[]{val});
            }
          } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // Any parse or invoke failure stops the whole transfer; setters already called keep
            // their new values.
            throw new BeanBinderException("Invalid value for property " + property + ": " + sval,
                                          ex);
          }
        }
      }

    }

  }

  /**
   * Sets all the properties in the object array. See <code>setProperties()</code>
   * for more info.
   *
   * @param bean the bean to update
   * @param source the source of the properties
   */
  public static void setProperties(Object bean, Object[] source) {
    for (int i = 0; i < source.length; i++) {
      // Each element takes the Object overload, so every holder is treated as a component holder,
      // even if it is a Map.
      setProperties(bean, source[i]);
    }
  }

  /**
   * Pushes properties to a bean.
   *
   * @param bean the bean to update
   * @param jComponentHolder the object that contains the Swing components
   * @throws se.dradedex.util.BeanBinderException if transfer fails
   */
  public static void setProperties(Object bean, Object jComponentHolder) throws BeanBinderException {
    try {

      // extract components
      HashMap components = new HashMap();
      Class beanClass = bean.getClass();
      Method[] methods = beanClass.getMethods();
      Class guiClass = jComponentHolder.getClass();
      Field[] fields = getFields(guiClass);
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        fields[i].setAccessible(true);
        int mods = fields[i].getModifiers();
        if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
          Object comp = fields[i].get(jComponentHolder);
          if (comp instanceof JComponent || comp instanceof ButtonGroup) {
            // Keys are the exact field names; lookup below is case-sensitive, unlike
            // getProperties.
            components.put(name, comp);
          }
        }
      }

      // transfer data
      for (int j = 0; j < methods.length; j++) {

        // check whether this method has been tagged to not receive properties
        String metName = methods[j].getName();
        if (metName.startsWith("set") && methods[j].getAnnotation(Unbound.class) == null) {

          // derive the property name from the setter
          char[] chars = metName.substring(3).toCharArray();
          if (chars.length > 0) {
            chars[0] = Character.toLowerCase(chars[0]);
          }
          String name = new String(chars);
          Object comp = components.get(name);
          if (comp != null) {
            Class types[] = methods[j].getParameterTypes();
            if (types.length == 1) {
              String type = types[0].getName();
              Object val = null;
              try {
                if (type.equals("java.lang.String")) {
                  if (comp instanceof JTextField) {
                    val = ((JTextField) comp).getText();
                  } else if (comp instanceof JComboBox) {
                    Object sel = ((JComboBox) comp).getSelectedItem();
                    if (sel != null && sel instanceof Item) {
                      val = ((Item) sel).value.toString();
                    } else {
                      val = sel != null ? sel.toString() : null;
                    }
                  } else if (comp instanceof ButtonGroup) {
                    // getSelection is null when no button in the group is selected; the property
                    // then keeps its value.
                    ButtonModel sel = ((ButtonGroup) comp).getSelection();
                    val = sel != null ? sel.getActionCommand() : null;
                  }
                } else if (type.equals("boolean") && comp instanceof JCheckBox) {
                  val = new Boolean(((JCheckBox) comp).isSelected());
                } else if (type.equals("java.awt.Color") && comp instanceof JColorSelector) {
                  val = ((JColorSelector) comp).getColor();
                } else if (type.equals("boolean") && comp instanceof ButtonGroup) {
                  // The boolean is true only when the selected button's action command is exactly
                  // "true". With no button selected the property keeps its value.
                  ButtonModel sel = ((ButtonGroup) comp).getSelection();
                  val = sel != null ? new Boolean("true".equals(sel.getActionCommand())) : null;
                } else if (type.equals("int") && comp instanceof JTextField) {
                  // Non-numeric text, including an empty field, throws NumberFormatException,
                  // caught below so the property keeps its old value.
                  val = new Integer(((JTextField) comp).getText());
                } else if (type.equals("int") && comp instanceof JSlider) {
                  val = new Integer(((JSlider) comp).getValue());
                } else if (type.equals("int") && comp instanceof JComboBox) {
                  Object sel = ((JComboBox) comp).getSelectedItem();
                  if (sel != null && sel instanceof Item) {
                    val = new Integer(((Item) sel).value.toString());
                  } else {
                    val = sel != null ? new Integer(sel.toString()) : null;
                  }
                } else if (types[0].isEnum() && comp instanceof JComboBox) {
                  // The selected item is passed as is, so the combo box must hold constants of the
                  // setter's enum type.
                  val = ((JComboBox) comp).getSelectedItem();
                } else if (comp instanceof PersistentList) {
                  val = ((PersistentList) comp).getContent();
                } else if (comp instanceof PersistentChoice) {
                  val = ((PersistentChoice) comp).getChoice();
                }
                if (val != null) {
                  methods[j].invoke(bean, new Object[]{val});
                }
              } catch (InvocationTargetException ex) {
                // The component is cast to JComponent; for a ButtonGroup this cast throws
                // ClassCastException instead.
                throw new BeanBinderException("Setting " + name + " caused:" + ex.getTargetException(),
                                              ex.getTargetException(),
                                              (JComponent) comp);
              } catch (NumberFormatException ex) {
                // non-numeric input leaves the property unchanged
              }
            }
          }
        }

      }

    } catch (IllegalAccessException ex) {
      // Fields are made accessible and setters come from getMethods, so access failures are not
      // expected here.
      throw new RuntimeException(ex.toString()); // should not occur
    }

  }

  /**
   * Indexes command line arguments based on preceding -, assuming that a
   * argument preceding this one is parameter and the other parameters are
   * values. When no value is assigned to a parameter then empty string is
   * assigned.
   *
   * Example: <code>-p1 value20 -p2 -p3 -p4 value41</code> will assign the
   * following properties:
   * <ul><li>p1 - value20
   * <li>p2 - empty string
   * <li>p3 - empty string
   * <li>p4 - value41
   * </ul>
   *
   * @param args the arguments in to the application
   * @return a Properties object containing the parameters
   */
  public static Properties parseArgsOptions(String[] args) {

    Properties props = new Properties();

    // scan arguments
    String name = null;
    int i = 0;
    while (i < args.length) {
      if (name == null) {

        // scan for next parameter
        if (args[i].charAt(0) == '-') {
          // An argument with no leading dash while no name is pending is skipped. An empty
          // argument throws at charAt(0).
          name = args[i].substring(1);
        }
        i++;
      } else {

        // consider next argument if value or not
        if (args[i].charAt(0) == '-') {
          // The dash argument is not consumed, so the next iteration reads it as the next
          // parameter name.
          props.put(name, "");
        } else {
          props.put(name, args[i]);
          i++;
        }
        name = null;
      }
    }
    if (name != null) {
      // A trailing parameter with no value still gets an entry, mapped to "".
      props.put(name, "");
    }
    return props;

  }

  static final Field[] getFields(Class guiClass) {
    Class parent = guiClass.getSuperclass();
    // Only JComponentHolder classes merge inherited fields; others return just their own declared
    // fields.
    if (parent != null && JComponentHolder.class.isAssignableFrom(guiClass)) {
      Map fields = new HashMap();
      for (; guiClass != null && JComponentHolder.class.isAssignableFrom(guiClass); guiClass = guiClass.getSuperclass()) {
        Field[] f = guiClass.getDeclaredFields();
        for (int i = 0; i < f.length; i++) {
          // The walk starts at the subclass, so a field redeclared there hides the same-named
          // superclass field.
          if (!fields.containsKey(f[i].getName())) {
            fields.put(f[i].getName(), f[i]);
          }
        }
      }
      // The array order follows HashMap iteration order, not declaration order.
      return (Field[]) fields.values().toArray(new Field[0]);
    } else {
      return guiClass.getDeclaredFields();
    }
  }

}
