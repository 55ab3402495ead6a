/*
 * Evaluates either an if branch or an optional else branch. The constructor stores the tree built
 * from the if element's content as member 0, and the else content as member 1 when the next "ja:"
 * element is "ja:else". At evaluation the "exists", "test" and "category" checks are tried, any
 * one passing selects the if branch, and a "not" attribute negates each check.
 */
package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;

public class IfElseNode extends ElementNode {

    private Element elseElement;

    public IfElseNode(Element ifElem, AST ast) throws ElementException {
        super(ifElem);
        GroupNode ifBranch = ast.buildTree(ifElem.getContentSection());
        add(ifBranch);
        // The else element is searched in the text after the if element; anything but whitespace
        // or JSP comments between them makes construction fail.
        Element nextElem = Elements.getElementByName("ja:", ifElem.getPostElementSection(), true);
        if (nextElem != null && nextElem.getName().equals("ja:else")) {
            elseElement = nextElem;
            if (stripJSPComments(elseElement.getPreElement().toString()).trim().length() > 0) {
                throw new ElementException(Msg.get("scripting.elseNotFollowingIfError"), elseElement.getContentSection());
            }
            add(ast.buildTree(elseElement.getContentSection()));
        }
    }

    private ASTNode ifBranch() {
        return getMemberCount() > 0 ? getMembers().get(0) : null;
    }

    private ASTNode elseBranch() {
        return getMemberCount() == 2 ? getMembers().get(1) : null;
    }

    @Override
    protected void doEval(ASTEvaluator evaluator, StringBuilder out) throws ScriptException, ElementException {
        Attributes attributes = getAttributes(evaluator);
        String existTest = attributes.get("exists");
        String testExpression = attributes.get("test");
        String valueExpression = attributes.get("value");
        String categoryTest = attributes.get("category");
        Category category = evaluator.getVar("fileCategory", Category.other);

        // Check for negating 'exists', 'test' and 'category'
        boolean not = attributes.containsKey("not");
        
        // At least one of the three condition attributes must be present; "value" alone only
        // qualifies "test".
        if (existTest == null && testExpression == null && categoryTest == null) {
            throw new ElementException(Msg.get("scripting.missingAttibutesForJaIfElement"), element.getContentSection());
        }
        try {
            // Check 'exists'
            if (existTest != null && (not ? !evaluator.exists(existTest) : evaluator.exists(existTest)) ||
                    // Check 'test'
                    testExpression != null && (not ? !equals(testExpression, valueExpression) : equals(testExpression, valueExpression)) ||
                    categoryTest != null && setOf(categoryTest).contains(category) != not) {
                ifBranch().eval(evaluator, out);
            } else {
                ASTNode elseBranch = elseBranch();
                if (elseBranch != null) {
                    elseBranch.eval(evaluator, out);
                }
            }
        } catch (ElementException | OperationAbortedException | ScriptException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new ElementException(Msg.get("scripting.expressionNotEvaluatingToBooleanError") + testExpression +
                    Msg.get("scripting.expressionNotEvaluatingToBooleanError2"), element.getContentSection());
        }
    }

    /**
     * Without a "value" attribute, a test result counts as true unless it is "false", "", "0" or
     * "null"; with one, the result must equal it exactly, so test="3" with value="3" passes.
     */
    private static boolean equals(String result, String value) {
        if (value != null) {
            return value.equals(result);
        }
        switch (result) {
            case "false":
            case "":
            case "0":
            case "null":
                return false;
        }
        return true;
    }

    public Element getElseElement() {
        return elseElement;
    }

}
