/*
 * Copies string values into a bean through its public setters by reflection, and provides the
 * helpers that this copy and argument parsing need. setProperties sorts the setters with
 * orderByCallOrder, gets each property name with lowerInitial, converts the text to the setter's
 * parameter type and invokes the setter. For setters marked @Bean it gathers the dotted sub-keys
 * with getPrefixedVariables and recurses into the nested bean. parseArgsOptions turns command-line
 * arguments into Properties, which is a Map and so can be passed straight to setProperties.
 */
package se.dradedex.util;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import net.milenix.util.Parameters;

import se.dradedex.milenix.MileNix;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.CallOrder;
import se.dradedex.util.annotations.Unbound;

/**
 * Only static helpers are declared, so nothing here carries instance state.
 */
public class BeanBinderBase {

    /**
     * Binds data from the supplied map to the bean's properties.
     *
     * @param bean The bean which should be populated
     * @param props Replacement for the bean properties
     */
    public static void setProperties(Object bean, Map props) throws BeanBinderException {
        Class beanClass = bean.getClass();
        // Setters run in CallOrder order, so a setter can rely on properties with a lower order
        // value having been set first.
        Method[] methods = orderByCallOrder(beanClass.getMethods());
        for (Method method : methods) {
            String metName = method.getName();
            // The length check skips a method named just "set", which would leave an empty name
            // for lowerInitial.
            if (metName.startsWith("set") && metName.length() > 3) {
                if (!method.isAnnotationPresent(Unbound.class)) {
                    // For example, "setMaxWidth" reads the key "maxWidth".
                    String property = lowerInitial(metName.substring(3));
                    String sval = "";
                    try {
                        // A @Bean setter never reads a plain value. It only runs when keys such as
                        // "font.size" exist: the current nested bean comes from the matching
                        // getter, is filled with "size", and is passed back to the setter.
                        if (method.isAnnotationPresent(Bean.class)) {
                            Properties prefixed = getPrefixedVariables(props, property + ".");
                            if (!prefixed.isEmpty()) {
                                Method getter = beanClass.getMethod("get" + upperInitial(property));
                                Object nestedBean = getter.invoke(bean);
                                setProperties(nestedBean, prefixed);
                                method.invoke(bean, nestedBean);
                            }
                            continue;
                        }
                        // The lower-initial key wins. Only when it is absent is the key without
                        // the first letter lowered tried, so "MaxWidth" also reaches setMaxWidth.
                        Object val = props.get(property);
                        sval = val != null ? val.toString() : null;
                        if (sval == null) {
                            val = props.get(metName.substring(3));
                            sval = val != null ? val.toString() : null;
                        }
                        if (sval != null) {
                            Class[] types = method.getParameterTypes();
                            // Setters that do not take exactly one argument are ignored.
                            if (types.length == 1) {
                                Class type = types[0];
                                val = null;
                                if (type.equals(String.class)) {
                                    val = sval;
                                } else if (type.equals(boolean.class)) {
                                    // Any text other than exactly "false" gives true, so "", "no"
                                    // and "FALSE" all set true.
                                    val = !sval.equals("false");
                                } else if (type.equals(int.class)) {
                                    val = Integer.valueOf(sval);
                                } else if (type.equals(float.class)) {
                                    val = Float.valueOf(sval);
                                } else if (type.equals(double.class)) {
                                    val = Double.valueOf(sval);
                                } else if (type.equals(java.util.List.class)) {
                                    // StringTokenizer drops empty tokens, so "a,,b" becomes [a, b]
                                    // and "" becomes an empty list.
                                    LinkedList<String> list = new LinkedList<String>();
                                    StringTokenizer tokens = new StringTokenizer(sval, ",");
                                    while (tokens.hasMoreElements()) {
                                        list.add(tokens.nextToken());
                                    }
                                    val = list;
                                } else if (type.equals(Color.class)) {
                                    val = Colors.getHTMLColor(sval);
                                } else if (type.isEnum()) {
                                    // An unknown constant name throws IllegalArgumentException,
                                    // which the catch below absorbs, so the setter is left unset.
                                    val = Enum.valueOf(type, sval);
                                } else if (Parameters.class.isAssignableFrom(type)) {
                                    val = StringUtil.stringToParameters(sval);
                                } else if (Map.class.isAssignableFrom(type)) {
                                    val = StringUtil.stringToMap(sval);
                                } else if (Set.class.isAssignableFrom(type)) {
                                    val = StringUtil.stringToSet(sval);
                                }
                                // A parameter type with no conversion branch leaves val null, and
                                // such setters are silently not called.
                                if (val != null) {
                                    method.invoke(bean, val);
                                }
                            }
                        }
                    } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException | InvocationTargetException | BeanBinderException ex) {
                        // Parse failures such as a bad number or enum name are reported only when
                        // FINE logging is enabled; in every case the loop moves on to the next
                        // setter.
                        if (MileNix.logger.isLoggable(Level.FINE)) {
                            System.err.println("Invalid value for property " + property + ": " + sval);
                        }
                    }
                }
            }
        }
    }

    protected static Method[] orderByCallOrder(Method[] methods) {
        Arrays.sort(methods, (m1, m2) -> {
            CallOrder co1 = m1.getAnnotation(CallOrder.class);
            CallOrder co2 = m2.getAnnotation(CallOrder.class);
            int callOrder1 = co1 != null ? co1.value() : 10;
            int callOrder2 = co2 != null ? co2.value() : 10;
            return callOrder1 - callOrder2;
        });
        return methods;
    }

    /**
     * "getWidth" gives "width". Any other name loses two letters, so "isVisible" gives "visible".
     */
    protected static String propertyName(String metName) {
        return metName.startsWith("get") ? lowerInitial(metName.substring(3)) : lowerInitial(metName.substring(2));
    }

    /**
     * Requires a non-empty string, because charAt(0) is read.
     */
    protected static String lowerInitial(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    protected static String upperInitial(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * With prefix "font.", the key "font.size" is stored as "size" and keys without the prefix are
     * skipped. Each value is stored as its toString().
     */
    protected static Properties getPrefixedVariables(Map<String, Object> props, String prefix) {
        Properties theMap = new Properties();
        for (Map.Entry<String, Object> item : props.entrySet()) {
            String name = item.getKey();
            if (name.startsWith(prefix)) {
                String unprefixedName = name.substring(prefix.length());
                theMap.put(unprefixedName, item.getValue().toString());
            }
        }
        return theMap;
    }

    /**
     * Each "-name" takes the next argument as its value unless that argument also starts with '-',
     * in which case the name gets "". For example, {"-v", "-o", "out.txt", "file"} gives v="" and
     * o="out.txt". "file" is dropped because no option name is pending.
     */
    public static Properties parseArgsOptions(String[] args) {
        Properties props = new Properties();
        String name = null;
        for (int i = 0; i < args.length;) {
            if (name == null) {
                // A non-option argument seen while no name is pending is skipped.
                if (args[i].charAt(0) == '-') {
                    name = args[i].substring(1);
                }
                ++i;
                continue;
            }

            // The index is not advanced here, so the next pass reads this '-' argument as a new
            // option name.
            if (args[i].charAt(0) == '-') {
                props.put(name, "");
            } else {
                props.put(name, args[i]);
                ++i;
            }
            name = null;
        }
        // A trailing option with no value still gets recorded, as "".
        if (name != null) {
            props.put(name, "");
        }
        return props;
    }
}
