package se.dradedex.tags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The class <CODE>Element</CODE> represents an XML or HTML element, or a scriptlet, found in a
 * document by <CODE>Elements</CODE>: its name, its attributes, its content and the document text
 * before and after it. An element can also be built, with attributes and content elements, and
 * written out as XML with <CODE>toString()</CODE>.
 * <p>
 * The text parts are sections of the searched document, so they keep their position in it; the
 * plain getters return them as strings.
 *
 */
public class Element {

    String name;
    Section preElement;
    Section content;
    Section postElement;
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    /** The offset just past the element in the searched document */
    int postIndex;
    /** True for a "<%= %>" scriptlet */
    boolean evalScriptlet;
    /** True for a "<%! %>" scriptlet */
    boolean definitionScriptlet;
    private List<Element> contentElements;

    public Element() {
    }

    /**
     * Creates an element to be written out as XML.
     *
     * @param name
     *            the element name
     */
    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the text between the start and end tag, empty for an element closed with "/>"
     */
    public String getContent() {
        return content != null ? content.toString() : null;
    }

    /**
     * @return the document text before the element
     */
    public String getPreElement() {
        return preElement != null ? preElement.toString() : null;
    }

    /**
     * @return the document text after the element
     */
    public String getPostElement() {
        return postElement != null ? postElement.toString() : null;
    }

    public Section getContentSection() {
        return content;
    }

    public Section getPreElementSection() {
        return preElement;
    }

    public Section getPostElementSection() {
        return postElement;
    }

    public int getPostIndex() {
        return postIndex;
    }

    /**
     * The attributes in document order. An attribute written without a value maps to null.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * @return the attribute value, or <CODE>def</CODE> if the attribute is missing or has no
     *         value
     */
    public String getAttribute(String name, String def) {
        String value = attributes.get(name);
        return value != null ? value : def;
    }

    /**
     * True only for the value "true", ignoring case.
     */
    public boolean getBooleanAttribute(String name) {
        return Boolean.valueOf(attributes.get(name));
    }

    /**
     * Sets an attribute; a null value removes it.
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void setAttribute(String name, int value) {
        attributes.put(name, String.valueOf(value));
    }

    public void setAttribute(String name, boolean value) {
        attributes.put(name, String.valueOf(value));
    }

    public void setAttributes(Properties props) {
        for (String key : props.stringPropertyNames()) {
            attributes.put(key, props.getProperty(key));
        }
    }

    /**
     * Adds an element to be written inside this one by <CODE>toString()</CODE>.
     */
    public void addContentElement(Element element) {
        if (contentElements == null) {
            contentElements = new ArrayList<Element>();
        }
        contentElements.add(element);
    }

    public boolean isEvalScriptlet() {
        return evalScriptlet;
    }

    public boolean isDefinitionScriptlet() {
        return definitionScriptlet;
    }

    /**
     * Returns the element as XML, for example <CODE>&lt;share uri="/a" active="true"/&gt;</CODE>.
     * Content elements follow the start tag one per line, indented by a tab. In attribute values
     * backslashes and quotes are escaped with a backslash, the form
     * <CODE>AttributeTokenizer</CODE> reads back.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(name);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            buf.append(' ').append(e.getKey());
            if (e.getValue() != null) {
                buf.append("=\"").append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        if (contentElements == null && (content == null || content.length() == 0)) {
            return buf.append("/>").toString();
        }
        buf.append('>');
        if (content != null) {
            buf.append(content);
        }
        if (contentElements != null) {
            for (Element e : contentElements) {
                buf.append("\n\t").append(e.toString().replace("\n", "\n\t"));
            }
            buf.append('\n');
        }
        return buf.append("</").append(name).append('>').toString();
    }
}
