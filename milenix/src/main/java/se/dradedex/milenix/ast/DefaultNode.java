/*
 * Holds the children parsed from its element's content; evaluation is inherited from GroupNode,
 * which renders them in order.
 */
package se.dradedex.milenix.ast;

import se.dradedex.milenix.AST;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

public class DefaultNode extends ElementNode {

    public DefaultNode(Element elem, AST ast) throws ElementException {
        super(elem);
        setMembers(ast.buildTree(elem.getContentSection()).getMembers());
    }

}
