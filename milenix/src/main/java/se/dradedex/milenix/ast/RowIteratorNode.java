/*
 * Evaluates its content once for each of the currentRows rows in scope, telling the evaluator
 * which row is active before each pass.
 */
package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

/**
 * AST node evaluating its content once per current row.
 */
public class RowIteratorNode extends ElementNode {
	public RowIteratorNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContentSection()).getMembers());
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		// currentRows must be set by an enclosing scope; unboxing a missing value throws
		// NullPointerException.
		int currentRows=(Integer) ev.getScope().get("currentRows");
		for (int i=0; i<currentRows; ++i) {
			ev.setRow(i);
			super.doEval(ev, out);
		}
	}
}
