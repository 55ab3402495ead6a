/*
 * Builds a case node from an element, taking its children from the tree built over the element's
 * content; a missing "value" attribute fails construction with an ElementException pointing at
 * that content.
 */
package se.dradedex.milenix.ast;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.Msg;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

public class CaseNode extends ElementNode {

    String value;

    public CaseNode(Element elem, AST ast) throws ElementException {
        super(elem);
        this.value = elem.getAttribute("value");
        if (value == null) {
            throw new ElementException(Msg.get("scripting.missingValueForCase"), element.getContentSection());
        }
        setMembers(ast.buildTree(elem.getContentSection()).getMembers());
    }

    public String getValue() {
        return value;
    }

}
