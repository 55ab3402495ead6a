/*
 * Renders a file named by the "page" attribute, or the element's own content when that file is not
 * found or cannot be read. A relative page is resolved against "rootImageDirectory" when "root" is
 * present, otherwise against "imageDirectory", falling back to "skinDirectory" and then the
 * program's "includes" folder. A found file is parsed through the album engine's AST cache and
 * evaluated inside a scope built from the element's attributes.
 */
package se.dradedex.milenix.ast;

import java.io.File;
import java.io.IOException;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Scope;

public class IncludeNode extends ElementNode {

    /**
     * Set on the first evaluation; with "once", later evaluations of this same node output
     * nothing.
     */
    private boolean included;
    private AST ast;

    public IncludeNode(Element elem, AST ast) throws ElementException {
        super(elem);
        this.ast = ast;
    }

    @Override
    protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
        Attributes attributes = getAttributes(ev);
        String page = attributes.get("page");
        if (page == null) {
            throw new ElementException(Msg.get("scripting.missingPageAttributeForJaIncludeElementError"), element.getContentSection());
        }
        File f = new File(page);
        boolean once = attributes.containsKey("once");
        boolean root = attributes.containsKey("root");
        if (once && included) {
            return;
        }
        included = true;
        if (!f.isAbsolute()) {
            if (root) {
                File curdir = (File)ev.getVar("rootImageDirectory");
                if (curdir != null) {
                    f = new File(curdir, page);
                }
            } else {
                File curdir = (File)ev.getVar("imageDirectory");
                if (curdir != null) {
                    f = new File(curdir, page);
                }
                // Try with skin directory
                if (!f.exists()) {
                    // The program's includes folder is tried only when a skin directory variable
                    // is set.
                    curdir = (File)ev.getVar("skinDirectory");
                    if (curdir != null) {
                        f = new File(curdir, page);
                        if (!f.exists()) {
                            // Try with system wide include directory
                            curdir = new File(Config.getConfig().progDir, "includes");
                            f = new File(curdir, page);
                        }
                    }
                }
            }
        }
        Scope includeScope = null;
        try {
            if (f.exists()) {
                includeScope = new Scope(element.getAttributes()).name("Include");
                includeScope.putAll(element.getAttributes());
                ev.enterScope(includeScope);
                AST inc = ev.getAlbumEngine().getASTCache().get(f);
                // Members are replaced on every evaluation, so the children reflect the source
                // chosen this time.
                setMembers(inc.getRootNode().getMembers());
            } else {
                setMembers(ast.buildTree(element.getContentSection()).getMembers());
            }
        } catch (IOException ex) {
            setMembers(ast.buildTree(element.getContentSection()).getMembers());
        }
        super.doEval(ev, out);
        // The include scope is entered only when the file exists, so it is exited only then.
        if (includeScope != null) {
            ev.exitScope(includeScope);
        }
    }
}
