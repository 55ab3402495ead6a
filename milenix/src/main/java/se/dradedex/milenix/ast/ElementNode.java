package se.dradedex.milenix.ast;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;

/**
 *
 * An ASTNode that contains attributes.
 */
public abstract class ElementNode extends GroupNode {

    private final Map<String, Object> attributes = new HashMap<>();

    protected Element element;

    /**
     * Attribute values that are a scriptlet or expression-language element become nodes, evaluated
     * lazily. Plain values are stored as strings. A null value stays null, and a scriptlet is
     * preferred over EL.
     */
    public ElementNode(Element elem) throws ElementException {
        super(elem.getContentSection());
        this.element = elem;
        for (Map.Entry<String, String> attr : elem.getAttributes().entrySet()) {
            String value = attr.getValue();
            if (value != null) {
                Element e = Elements.getScriptlet(section.derive(value));
                ASTNode newNode;
                if (e == null) {
                    e = Elements.getExpressionLanguage(section.derive(value));
                    if (e == null) {
                        attributes.put(attr.getKey(), value);
                        continue;
                    } else {
                        newNode = new ExpressionLanguageNode(e.getContentSection());
                    }
                } else {
                    newNode = new ScriptletNode(e);
                }
                // Text before and after the embedded element is kept, so "a${x}b" evaluates to a,
                // then x, then b.
                GroupNode g = new GroupNode();
                g.add(new TextNode(e.getPreElementSection()));
                g.add(newNode);
                g.add(new TextNode(e.getPostElementSection()));
                // The bare node is used when the surrounding texts were empty and dropped by add.
                attributes.put(attr.getKey(), g.getMemberCount() == 1 ? newNode : g);
            } else {
                attributes.put(attr.getKey(), value);
            }
        }
    }

    /**
     * Gets a proxy class for accessing the attributes for this element in the
     * current evaluation context.
     * 
     * @param ev	the current evaluator context
     * @return the attributes proxy class
     */
    public Attributes getAttributes(ASTEvaluator ev) {
        // A new proxy is made per call and bound to the given evaluator, so attribute expressions
        // run in that evaluator's scope.
        return new Attributes(ev);
    }

    /**
     * A proxy class for easy access to an ASTNode's attributes.
     */
    public class Attributes {

        private ASTEvaluator ev;

        public Attributes(ASTEvaluator ev) {
            this.ev = ev;
        }

        /**
         * Returns true if this set of attributes contains a mapping for the
         * specified key.
         *
         * @param key
         * @return true if this set contains the key, false otherwise
         */
        public boolean containsKey(String key) {
            return attributes.containsKey(key);
        }

        /**
         * Returns the value of the attribute with the specified key. If no
         * attribuite exists with that key, null is returned.
         *
         * @param key
         * @return the attribute value, or null
         * @throws ScriptException if the expression for the attribute generates
         * errors
         * @throws ElementException if the expression generates an exception
         */
        public String get(String key) throws ScriptException, ElementException {
            Object val;
            // Node-valued attributes are evaluated on every call, with magic markers removed.
            if ((val = attributes.get(key)) instanceof ASTNode) {
                return ((ASTNode)val).evalToString(ev);
            } else {
                return (String)val;
            }
        }

        /**
         * Returns the value of the attribute with the specified key. If no
         * attribuite exists with that key, the default value is returned.
         *
         * @param key
         * @param def
         * @return the attribute value, or the default value
         * @throws ScriptException if the expression for the attribute generates
         * errors
         * @throws ElementException if the expression generates an exception
         */
        public String getOrDefault(String key, String def) throws ScriptException, ElementException {
            String s = get(key);
            return s != null ? s : def;
        }

        /**
         * Returns the value of the attribute with the specified key. If no
         * attribuite exists with that key, the default value is returned.
         *
         * @param key
         * @param def
         * @return the attribute value, or the default value
         * @throws ScriptException if the expression for the attribute generates
         * errors
         * @throws ElementException if the expression generates an exception
         */
        public boolean getOrDefault(String key, boolean def) throws ScriptException, ElementException {
            String s = get(key);
            // Any text other than "true", ignoring case, gives false.
            return s != null ? Boolean.valueOf(s) : def;
        }

        /**
         * Returns the value of the attribute with the specified key. If no
         * attribute exists with that key, the default value is returned.
         *
         * @param key
         * @param def
         * @return the attribute value, or the default value
         * @throws ScriptException if the expression for the attribute generates
         * errors
         * @throws ElementException if the expression generates an exception
         */
        @SuppressWarnings("unchecked")
        public <T extends Number> T getOrDefault(String key, T def) throws ScriptException, ElementException {
            // The default's runtime type selects the parser. A malformed string throws
            // NumberFormatException, and types other than these four are rejected.
            String s = get(key);
            if (s == null) {
                return def;
            }
            if (def instanceof Integer) {
                return (T)Integer.valueOf(s);
            } else if (def instanceof Double) {
                return (T)Double.valueOf(s);
            } else if (def instanceof Float) {
                return (T)Float.valueOf(s);
            } else if (def instanceof Short) {
                return (T)Short.valueOf(s);
            }
            throw new IllegalArgumentException("Can't handle type " + def.getClass());
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        if (!attributes.isEmpty()) {
            s = s + " " + attributes;
        }
        return s;
    }
}
