/*
 * Renders one row of album objects: for the current index page and the evaluator's current row, it
 * takes up to getCols() objects from the scope's "currentObjects" array. It evaluates the children
 * once per object, entering that object's variables as a scope around each pass.
 */
package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Scope;

public class ColIteratorNode extends ElementNode {

    public ColIteratorNode(Element elem, AST ast) throws ElementException {
        super(elem);
        setMembers(ast.buildTree(elem.getContentSection()).getMembers());
    }

    @Override
    protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
        Scope scope = ev.getScope();
        AlbumBean engine = ev.getAlbumEngine();
        int imagesPerIndex = getImagesPerIndex(engine);

        // "indexNum" is 1-based in the scope (default 1), so it is shifted to 0-based; e.g. page 2
        // with 3 rows of 4 columns at row 1 starts at 1*12 + 1*4 = 16.
        int indexNum = (Integer)scope.getOrDefault("indexNum", 1) - 1;
        int imageNum = indexNum * imagesPerIndex + ev.getRow() * engine.getCols();
        AlbumObject currentObjects[] = (AlbumObject[])scope.get("currentObjects");
        // The array bound also stops the loop, so a short last row renders fewer objects.
        for (int i = imageNum; i < currentObjects.length && i < imageNum + engine.getCols(); i++) {
            ev.enterScope(currentObjects[i].getVars());
            super.doEval(ev, out);
            ev.exitScope(currentObjects[i].getVars());
        }
    }

    static int getImagesPerIndex(AlbumBean engine) {
        // Zero rows means no row limit
        return ( engine.getRows()>0 ? engine.getRows() : 999) *engine.getCols();
    }

}
