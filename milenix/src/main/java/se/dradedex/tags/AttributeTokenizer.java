package se.dradedex.tags;

import java.util.Properties;

/**
 * The class <CODE>AttributeTokenizer</CODE> reads the name and the attributes of an element, or
 * a plain list of attributes such as <CODE>x=1 y="a b"</CODE>, one token at a time.
 * <p>
 * Values may be double quoted, single quoted or bare. Inside a quoted value a backslash before
 * the quote character or before another backslash escapes it, the form that
 * <CODE>AttributeSerializer</CODE> writes; other backslashes are kept as they are. An attribute
 * without "=" has no value.
 *
 */
public class AttributeTokenizer {

    private final String s;
    private int pos;

    /**
     * @param s
     *            the string holding the attributes
     * @param pos
     *            the offset of the first name, e.g. just past the '<' of a tag
     */
    public AttributeTokenizer(String s, int pos) {
        this.s = s;
        this.pos = pos;
    }

    private void skipWhitespace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    /**
     * A name ends at whitespace, '=', '>' or '/', so "br/>" gives "br" and "ja:if test" gives
     * "ja:if".
     */
    public String nextName() {
        skipWhitespace();
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (Character.isWhitespace(c) || c == '=' || c == '>' || c == '/') {
                break;
            }
            pos++;
        }
        return s.substring(start, pos);
    }

    /**
     * Returns the value that follows the last name, or null when no '=' follows it.
     *
     * @exception ElementException
     *                if a quoted value has no closing quote
     */
    public String nextValue() throws ElementException {
        skipWhitespace();
        if (pos >= s.length() || s.charAt(pos) != '=') {
            return null;
        }
        pos++;
        skipWhitespace();
        if (pos >= s.length()) {
            return "";
        }
        char quote = s.charAt(pos);
        if (quote == '"' || quote == '\'') {
            int start = pos;
            StringBuilder buf = new StringBuilder();
            for (pos++; pos < s.length(); pos++) {
                char c = s.charAt(pos);
                if (c == quote) {
                    pos++;
                    return buf.toString();
                }
                if (c == '\\' && pos + 1 < s.length() && (s.charAt(pos + 1) == quote || s.charAt(pos + 1) == '\\')) {
                    c = s.charAt(++pos);
                }
                buf.append(c);
            }
            throw new ElementException("Attribute value not terminated", new Section(s, start));
        }
        // A bare value ends at whitespace, '>' or "/>".
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (Character.isWhitespace(c) || c == '>' || (c == '/' && s.startsWith("/>", pos))) {
                break;
            }
            pos++;
        }
        return s.substring(start, pos);
    }

    /**
     * True if another attribute name follows, that is the next character after any whitespace is
     * not the end of the string, '>' or '/'.
     */
    public boolean hasMoreTokens() {
        skipWhitespace();
        if (pos >= s.length()) {
            return false;
        }
        char c = s.charAt(pos);
        return c != '>' && c != '/';
    }

    /**
     * The current offset in the string; after the last attribute of a tag it is the offset of
     * its '/' or '>'.
     */
    public int getPosition() {
        return pos;
    }

    /**
     * Reads a list of attributes, such as <CODE>x="1" y="2"</CODE>, into properties. An attribute
     * without a value gets the empty string.
     *
     * @param s
     *            the attribute list
     * @return the attributes as properties
     * @exception ElementException
     *                if a quoted value has no closing quote
     */
    public static Properties getProperties(String s) throws ElementException {
        Properties props = new Properties();
        AttributeTokenizer at = new AttributeTokenizer(s, 0);
        while (at.hasMoreTokens()) {
            String name = at.nextName();
            String value = at.nextValue();
            props.setProperty(name, value != null ? value : "");
        }
        return props;
    }
}
