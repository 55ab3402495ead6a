/*
 * Evaluates an expression-language section to text by splitting it on "|" into alternatives and
 * appending the first alternative that resolves to a non-empty string. A dotted alternative is
 * resolved as a resource bundle key or by walking Map entries and bean getters. A plain name is
 * resolved as a public field of the evaluator's "using" object, a quoted literal, or an evaluator
 * variable.
 */
package se.dradedex.milenix.ast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.StringTokenizer;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.util.SmartResourceBundle;

public class ExpressionLanguageNode extends ASTNode {

    private Section section;

    public ExpressionLanguageNode(Section section) {
        super(section);
        this.section = section;
    }

    @Override
    protected void doEval(ASTEvaluator evaluator, StringBuilder out) throws ScriptException, ElementException {
        // With a|b|"none", a is tried first, then b, and the literal none is used only if both
        // give null or empty; if nothing resolves, nothing is appended.
        for (String expr : section.toString().split("\\|")) {
            String res = handleExpressionLanguage(expr, evaluator);
            if (res != null && res.length() > 0) {
                out.append(res);
                break;
            }
        }
    }

    private String handleExpressionLanguage(String expr, ASTEvaluator evaluator) throws ElementException, ScriptException {
        try {
            Object o = null;

            // Handle bundle.key and property paths
            if (expr.indexOf('.') != -1) {

                StringTokenizer tokens = new StringTokenizer(expr, ".");
                String token = tokens.nextToken();
                String next = tokens.nextToken();

                // Get var specified by token
                o = evaluator.getVar(token);

                if (o instanceof SmartResourceBundle) {
                    // For a bundle, everything after the first dot is the key, so "texts.a.b"
                    // looks up "a.b" instead of walking further.
                    String key = expr.substring(expr.indexOf('.') + 1);
                    return ((SmartResourceBundle)o).getString(key);
                }

                while (true) {
                    // Each remaining token is one step: Maps are indexed by the token, and other
                    // non-null objects are asked for a matching getter; once a step gives null,
                    // later steps leave it null.
                    if (o instanceof Map) {
                        o = ((Map)o).get(next);
                    } else if (o != null) {
                        o = invokeGetter(o, next);
                    }
                    if (!tokens.hasMoreTokens()) {
                        break;
                    }
                    next = tokens.nextToken();
                }
            } else {
                if (evaluator.getUsing() != null) {
                    try {
                        Field f = evaluator.getUsing().getClass().getField(expr);
                        o = f.get(evaluator.getUsing());
                    } catch (NoSuchFieldException ex) {
                        o = evaluator.getVar(expr);
                    }
                } else {
                        // When there is no using object, an expression that starts or ends with a
                        // double quote is returned as a literal with its first and last characters
                        // removed.
                        if (expr.charAt(0) == '"'
                                || expr.charAt(expr.length() - 1) == '"') {
                            return expr.substring(1, expr.length() - 1);
                        }
                        o = evaluator.getVar(expr);
                }
            }

            if (o == null) {
                return null;
            }
            // Whole-number doubles become longs so 3.0 prints as "3", while 2.5 stays "2.5".
            if (o instanceof Double) {
                double d = ((Double)o);
                if (d == (long)d) {
                    o = (long)d;
                }
            }
            return o.toString();
        } catch (IllegalAccessException |
                IllegalArgumentException |
                NoSuchMethodException |
                SecurityException |
                InvocationTargetException ex) {
            throw new ElementException(ex.toString());
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    private String upperInitial(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Looks up a public no-argument getter, trying "get" then "is" with the name's first letter
     * upper-cased (e.g. "title" gives getTitle, then isTitle); if neither exists, the exception
     * from the "get" lookup is rethrown.
     */
    private Object invokeGetter(Object bean, String name) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
        Class beanClass = bean.getClass();
        Method m = null;
        try {
            m = beanClass.getMethod("get" + upperInitial(name), (Class<?>[])null);
        } catch (NoSuchMethodException ex) {
            try {
                m = beanClass.getMethod("is" + upperInitial(name), (Class<?>[])null);
            } catch (NoSuchMethodException ex2) {
                throw ex;
            }
        }
        return m.invoke(bean, (Object[])null);
    }
}
