/*
 * Renders its children inside the current folder scope: on evaluation it enters the evaluator's
 * current folder scope, evaluates the members built from the element content, then exits that same
 * scope.
 */
package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

public class EnterNode extends ElementNode {

    public EnterNode(Element elem, AST ast) throws ElementException {
        super(elem);
        setMembers(ast.buildTree(elem.getContentSection()).getMembers());
    }

    @Override
    protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
        ev.enterScope(ev.getCurrentFolderScope());
        super.doEval(ev, out);
        ev.exitScope(ev.getCurrentFolderScope());
    }

}
