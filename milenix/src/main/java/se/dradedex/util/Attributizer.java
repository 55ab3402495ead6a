/*
 * Turns the properties that PropertyBinder reports for a target into one key=value string, with
 * commas, spaces and double quotes each switched on or off by a flag.
 */
package se.dradedex.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Attributizer {
	JComponentHolder target;
	boolean commas = true;
	boolean spaces = true;
	boolean quotes = false;

	public Attributizer() {}

	public Attributizer(JComponentHolder target) {
		this.target = target;
	}

	public Attributizer(boolean commas, boolean spaces, boolean quotes) {
		this.commas = commas;
		this.spaces = spaces;
		this.quotes = quotes;
	}

	public void setTarget(JComponentHolder target) {
		this.target = target;
	}

	public String getAttributes() {
		// With no target the result is an empty string.
		if (target == null) return "";
		StringBuilder buf = new StringBuilder();

		Properties props = PropertyBinder.getProperties(target);
		Iterator it = props.entrySet().iterator();
		boolean first = true;
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			// A separator goes only before the second and later entries, so with the default flags
			// two entries give a=1, b=2.
			if (!first) {
				if (commas) buf.append(',');
				if (spaces) buf.append(' ');
			}
			first = false;
			buf.append(e.getKey() + "=");
			if (quotes) buf.append('"');
			buf.append(e.getValue());
			if (quotes) buf.append('"');
		}
		return buf.toString();
	}
}
