package se.dradedex.util;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * This class is used to serialize objects to and from a string representation.
 * This is internally done using properties, which makes the class usable to
 * serialize objects (beans) as attributes in XML
 */
public class AttributeSerializer {

    /**
     * Requires a public no-argument constructor. Output is sorted by key and holds only values
     * that differ from a fresh instance, e.g. class="a.B" title="x". Any reflection failure is
     * rethrown as a RuntimeException.
     */
    public String toAttributeString(Object bean) {
        try {
            // Just show attributes that differ from the default attribute values
            Properties def = BeanBinder.getProperties(bean.getClass().getConstructor().newInstance());
            def.remove("class");

            // Sort by key:
            Properties props = BeanBinder.getProperties(bean);
            // The defaults have no "class" key, so the class name is always written.
            props.put("class", bean.getClass().getName());
            Map<String, String> sorted = new TreeMap<>((Map) props);

            StringBuilder buf = new StringBuilder();
            for (Map.Entry<String, String> e : sorted.entrySet()) {
                // A key missing from the defaults gives null here, so its value is always written.
                if (!e.getValue().equals(def.getProperty(e.getKey()))) {
                    buf.append(e.getKey())
                            .append("=\"")
                            .append(escapeQuotes(e.getValue()))
                            .append("\" ");
                }
            }
            return buf.toString().trim();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The template is updated from props first, then all of its properties are copied onto the
     * existing bean. Properties absent from props therefore take the template's value, not the
     * existing bean's.
     */
    public Object toBean(Properties props, Object existingBean, Object templateBean) {
        try {
            if (props != null) {
                // Make a template from the supplied properties
                BeanBinder.setProperties(templateBean, props);
            }

            // Collect all properties of the template bean
            Properties allProps = BeanBinder.getProperties(templateBean);

            // Copy them to the existing bean
            BeanBinder.setProperties(existingBean, allProps);

            return existingBean;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The template is a fresh instance, so every bound property not given in props is reset to its
     * default.
     */
    public Object toBean(Properties props, Object existingBean) {
        try {
            Object templateBean = existingBean.getClass().getConstructor().newInstance();
            return toBean(props, existingBean, templateBean);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Backslashes must be escaped before quotes, or the backslash added before a quote would be
     * doubled again. Example: a"b becomes a\"b, and a\b becomes a\\b.
     */
    private static String escapeQuotes(String s) {
        s = s.replace("\\", "\\\\");
        return s.replace("\"", "\\\"");
    }
}
