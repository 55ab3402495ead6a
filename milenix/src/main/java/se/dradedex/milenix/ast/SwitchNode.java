/*
 * Selects one child case by the evaluated test attribute and evaluates only that case, or the
 * default when no case matches. The constructor checks the children once and indexes cases by
 * value, so evaluation is a single map lookup.
 */
package se.dradedex.milenix.ast;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.Msg;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

public class SwitchNode extends ElementNode {
	Map<String, CaseNode> cases=new HashMap<>();
	private DefaultNode defaultNode;

	public SwitchNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContentSection()).getMembers());
		// Build map of cases
		if (elem.getAttribute("test")==null) {
			throw new ElementException(Msg.get("scripting.missingTestAttibuteForJaSwitchElement"), elem.getContentSection());
		}
		// Only cases, a trailing default and text are allowed. A later case with the same value
		// replaces an earlier one in the map, and a second default replaces the first.
		for (ASTNode node : getMembers()) {
			if (node instanceof CaseNode) {
				CaseNode cn=(CaseNode)node;
				cases.put(cn.getValue(), cn);
				if (defaultNode!=null) { // There is something after the default case
					throw new ElementException(Msg.get("scripting.JaDefaultNotLastInJaSwitch"), elem.getContentSection());
				}
			} else if (node instanceof DefaultNode) {
				defaultNode=(DefaultNode)node;
			} else if (node instanceof TextNode) {
				// Text between cases is ignored
			} else {
				throw new ElementException(Msg.get("scripting.invalidElementForJaSwitch")+": "+node.getSection(), elem.getContentSection());
			} 
		}
	}
	
	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		Attributes attributes = getAttributes(ev);
		String test=attributes.get("test");
		// With no match and no default, nothing is output.
		CaseNode found=cases.get(test);
		if (found!=null) {
			found.eval(ev, out);
		} else if (defaultNode!=null) {
			defaultNode.eval(ev, out);
		}
	}
}
