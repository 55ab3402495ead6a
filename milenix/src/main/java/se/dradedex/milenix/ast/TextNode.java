package se.dradedex.milenix.ast;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Section;

/**
 * Represents a chunk of template text data without any elements. Contents
 * are output straight away to StringBuilder in {@link #doEval(ASTEvaluator, StringBuilder)}.
 */
public class TextNode extends ASTNode {
	public TextNode(Section section) {
		super(section);
	}

	@Override
	protected void doEval(ASTEvaluator evaluator, StringBuilder out) {
		out.append(section.toString());
	}

	/**
	 * Only a zero-length section counts as empty; whitespace does not.
	 */
	public boolean isEmpty() {
		return section.length()==0;
	}
}
