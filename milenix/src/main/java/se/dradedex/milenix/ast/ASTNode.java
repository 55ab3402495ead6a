package se.dradedex.milenix.ast;

import java.util.HashSet;
import java.util.Set;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.Category;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;

/**
 * Base of the template syntax tree. Every node records its offset in the source document and
 * writes its output through eval.
 */
public abstract class ASTNode {

    /**
     * The offset from the beginning of the AST document
     */
    private final int offset;

    protected Section section;

    public ASTNode(Section section) {
        this.offset = section.getBeginIndex();
        this.section = section;
    }

    public ASTNode(int offset) {
        this.offset = offset;
    }

    /**
     * Output is wrapped in magic form-feed markers before and after the node's text. evalToString
     * removes them, so callers that want plain text must use it.
     */
    public final void eval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
        out.append(magic);
        doEval(ev, out);
        out.append(magic);
    }

    protected abstract void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException;

    public String evalToString(ASTEvaluator ev) throws ScriptException, ElementException {
        StringBuilder out = new StringBuilder();
        eval(ev, out);
        // Nested nodes each add their own markers, so every one of them is stripped here, not just
        // the outer pair.
        return stripMagicChars(out.toString());
    }

    /**
     * The offset of this group from the beginning of the document.
     *
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

    public Section getSection() {
        return section;
    }

    /**
     * Removes "<%-- ... --%>" blocks. Text after an unterminated comment start is dropped.
     */
    protected static String stripJSPComments(String doc) {
        // Strip JSP comments
        int cStart = doc.indexOf("<%--");
        if (cStart == -1) {
            return doc;
        }
        StringBuilder buf = new StringBuilder();
        while (true) {
            // Found comment start
            buf.append(doc.substring(0, cStart));
            doc = doc.substring(cStart);
            // Look for comment end
            int cEnd = doc.indexOf("--%>");
            if (cEnd == -1) {
                // No comment end - return document
                return buf.toString();
            } else {
                // Found comment end - Remove comment and look for next comment
                doc = magicString + doc.substring(cEnd + 4) + magicString;
                cStart = doc.indexOf("<%--");
                if (cStart == -1) {
                    buf.append(doc);
                    return buf.toString();
                }
            }
        }
    }

    /**
     * Parses a comma-separated list of Category names, allowing spaces around commas. Null gives
     * an empty set, and unknown names are skipped.
     */
    protected static Set<Category> setOf(String categories) {
        Set<Category> set = new HashSet<>();
        if (categories != null) {
            for (String name : categories.split(" *,\\ *")) {
                try {
                    set.add(Category.valueOf(name));
                } catch (IllegalArgumentException ex) {
                    // Ignore illegal values
                }
            }
        }
        return set;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Strips all magic chars from the string.
     *
     * @param s - the string to strip chars from
     * @return the string without magic chars
     */
    public static String stripMagicChars(String s) {
        // Copies only non-magic chars. newLen counts kept chars, so "a\fb" becomes "ab" with
        // newLen 2.
        char[] oldChars = s.toCharArray();
        char[] newChars = new char[s.length()];
        int newLen = 0;
        for (int j = 0; j < s.length(); j++) {
            char ch = oldChars[j];
            if (ch != magic) {
                newChars[newLen] = ch;
                newLen++;
            }
        }
        return new String(newChars, 0, newLen);
    }

    /**
     * Form feed is used as the marker because it is not expected in template text. Any real form
     * feed in the input is also stripped.
     */
    public static final char magic = '\f';
    public static final String magicString = "\f";

}
