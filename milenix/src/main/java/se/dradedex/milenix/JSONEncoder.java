/*
 * Turns a value tree into indented JSON text. Numbers, booleans, strings, dates, enums and colors
 * become scalars, maps and lists become objects and arrays, and any other object becomes an object
 * of its bean properties. Nested values are written recursively, indented two more spaces per
 * level.
 */
package se.dradedex.milenix;

import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Color;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.Colors;

class JSONEncoder {
    public String serialize(Object o) throws IOException {
	StringBuilder buf = new StringBuilder();
	serialize(o, buf, "");
	return buf.toString();
    }

    private void serialize(Object o, StringBuilder buf, String indent) throws IOException {
	String s = null;

	if (o == null) {
	    // A null value is written as the quoted text null.
	    s = "\"null\"";
	} else if (o instanceof Number || o instanceof Boolean) {
	    s = o.toString();
	} else if (o instanceof String || o instanceof Date) {
	    // Strings and dates are escaped by Jsoner; a date uses its toString text.
	    s = "\"" + Jsoner.escape(o.toString()) + "\"";
	} else if (o instanceof Enum<?>) {
	    s = "\"" + ((Enum)o).name() + "\"";
	} else if (o instanceof Color) {
	    // Colors are written as the RGBA hex text from Colors.
	    s = "\""+Colors.toRGBAHexColor((Color) o)+"\"";
	}

	if (s != null) {
	    buf.append(s);
	} else if (o instanceof Map) {
	    // Example: an empty map ends as an opening brace, a newline and a closing brace, because
	    // the check below finds no comma and drops only the newline.
	    buf.append("{\n");

	    for (Map.Entry e : ((Map<?, ?>) o).entrySet()) {
		buf.append(indent + "  ");
		buf.append('"').append(e.getKey().toString()).append('"').append(": ");
		serialize(e.getValue(), buf, indent + "  ");
		buf.append(",\n");
	    }
	    // Drop the trailing ",\n", or only the newline when nothing was written
	    if (buf.charAt(buf.length() - 2) == ',') {
		buf.delete(buf.length() - 2, buf.length());
	    } else {
		buf.delete(buf.length() - 1, buf.length());
	    }
	    buf.append('\n').append(indent).append('}');
	} else if (o instanceof List) {
	    buf.append("[\n");
	    for (Object item : (List<?>) o) {
		buf.append(indent + "  ");
		serialize(item, buf, indent + "  ");
		buf.append(",\n");
	    }
	    if (buf.charAt(buf.length() - 2) == ',') {
		buf.delete(buf.length() - 2, buf.length());
	    } else {
		buf.delete(buf.length() - 1, buf.length());
	    }
	    buf.append('\n').append(indent).append(']');
	} else {
	    // If no default instance can be built, the object is written as its quoted toString,
	    // without escaping; any other exception, including one from reading properties, is
	    // rethrown as IOException.
	    try {
		// A public no-argument constructor supplies the defaults. class is removed from them, so
		// the class name is never equal to a default and is always written.
		Map<String, Object> def = BeanBinder.getMap(o.getClass().getConstructor().newInstance());
		def.remove("class");
		Map<String, Object> props = BeanBinder.getMap(o);
		props.put("class", o.getClass().getName());

		buf.append("{\n");
		for (Map.Entry<String, Object> e : props.entrySet()) {
		    // Properties whose value equals the default instance's value are left out.
		    if (e.getValue().equals(def.get(e.getKey())))
			continue;
		    buf.append(indent + "  ");
		    buf.append('"').append(e.getKey().toString()).append('"').append(": ");
		    serialize(e.getValue(), buf, indent + "  ");
		    buf.append(",\n");
		}
		if (buf.charAt(buf.length() - 2) == ',') {
		    buf.delete(buf.length() - 2, buf.length());
		} else {
		    buf.delete(buf.length() - 1, buf.length());
		}
		buf.append('\n').append(indent).append('}');
	    } catch (ReflectiveOperationException ex) {
		// Could not find default constructor, only simple object serialization
		buf.append('"').append(o.toString()).append('"');
	    } catch (Exception ex) {
		throw new IOException(ex);
	    }
	}
    }
}
