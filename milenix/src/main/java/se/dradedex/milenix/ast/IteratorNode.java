/*
 * Renders its parsed content once for each album object picked from a supplied array. doEval
 * filters the array by folder and category attributes. It then walks either the slice for the
 * current rows of the current index page, or a range set by start, count and step. For each
 * object, handleIteration pushes the object's variable scopes plus a scope holding imageNum and
 * files onto the evaluator, evaluates the content, and pops them in reverse order.
 */
package se.dradedex.milenix.ast;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Scope;

/**
 * AST node that iterates over album objects, evaluating its content once
 * per object that passes the category and folder filters.
 */
public class IteratorNode extends ElementNode {
	/**
	 * Called on every evaluation, so the object list is fetched fresh each time rather than at
	 * construction.
	 */
	private final Supplier<AlbumObject[]> objectsSupplier;
	
	public IteratorNode(Element elem, AST ast, Supplier<AlbumObject[]> objectsSupplier)
			throws ElementException {
		super(elem);
		this.objectsSupplier=objectsSupplier;
		setMembers(ast.buildTree(elem.getContentSection()).getMembers());
	}
	
	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		AlbumObject[] localObjects=objectsSupplier.get();
		
		Scope scope=ev.getScope();
		// indexNum in scope is one-based and defaults to 1; it becomes zero-based here, so with
		// indexNum 3 and 12 images per index, imageNum is 24, the first object of that page.
		int indexNum=(Integer)scope.getOrDefault("indexNum", 1)-1;
		AlbumBean engine=ev.getAlbumEngine();
		int imagesPerIndex=ColIteratorNode.getImagesPerIndex(engine);
		int imageNum=indexNum*imagesPerIndex;

		Attributes attributes=getAttributes(ev);
		
		// category takes precedence over include; dirs is honoured only when no include list is
		// given, and nodirs only when no exclude list is given.
		String include=attributes.getOrDefault("category",attributes.get("include"));
		String exclude=attributes.get("exclude");
		boolean dirs=include==null && attributes.containsKey("dirs");
		boolean nodirs=exclude==null && attributes.containsKey("nodirs");

		Set<Category> includes=include!=null?setOf(include):null;
		Set<Category> excludes=exclude!=null?setOf(exclude):null;
		
		localObjects=Arrays.stream(localObjects)
				.filter(ao->!dirs || ao.isFolder())
				.filter(ao->!nodirs || !ao.isFolder())
				.filter(ao->includes==null || includes.contains(ao.getCategory()))
				.filter(ao->excludes==null || !excludes.contains(ao.getCategory()))
				.toArray(AlbumObject[]::new);
		
		// files lines up index for index with the filtered objects and is exposed to every
		// iteration.
		File[] files=Arrays.stream(localObjects)
				.map(ao->ao.getFile())
				.toArray(File[]::new);

		// Without an explicit start inside a row scope, iterate the objects of the current rows
		if (!attributes.containsKey("start") && scope.containsKey("currentRows")) {
			int currentRows=(Integer)scope.get("currentRows");
			// Covers at most currentRows times the column count objects starting at imageNum: with
			// imageNum 24, 2 rows and 4 columns, indexes 24 through 31, fewer if the array ends
			// first.
			for (int i=imageNum; i<localObjects.length && i-imageNum<currentRows*engine.getCols(); ++i) {
				handleIteration(i, localObjects, files, ev, out);
			}
		} else {
			// A start prefixed by + or a negative start counts from the current object; start -2
			// with imageNum 5 in scope gives 4-2=2.
			boolean relative=false;
			String startText=attributes.getOrDefault("start","0");
			int start;
			if (startText.startsWith("+")) {
				relative=true;
				start=Integer.parseInt(startText.substring(1));
			} else {
				start=Integer.parseInt(startText);
			}
			if (start<0) {
				relative=true;
			}

			int count=attributes.getOrDefault("count",Integer.MAX_VALUE);
			int step=attributes.getOrDefault("step", 1);

			if (relative) {
				// Relative starts need an imageNum from an enclosing iteration.
				if (!scope.containsKey("imageNum")) {
					throw new ElementException("Relative indexing in ja:fileiterator not allowed in this scope",
							element.getContentSection());
				}
				int current=(Integer)scope.get("imageNum")-1;
				start+=current;
			}
			// A start before the first object is clamped to 0 and the count shrinks by the
			// overshoot, so start -3 with count 5 at the first object yields indexes 0 and 1.
			int oldStart=start;
			if (start<0) start=0;
			count-=Math.abs(start-oldStart);
			
			// The i>=0 test stops a negative step at the front of the array.
			for (int i=start;i>=0 && i<localObjects.length && count-->0;i+=step) {
				handleIteration(i, localObjects, files, ev, out);
			}
		}
	}

	private void handleIteration(int i, AlbumObject[] localObjects, File[] files, ASTEvaluator ev, StringBuilder out)
			throws ElementException, ScriptException {
		Scope locals=localObjects[i].getVars();
		// Fix wraps the object's own scope, so its one-based imageNum and files shadow the
		// object's variables.
		Scope fix=new Scope(locals).name("Fix");
		fix.put("imageNum",i+1);
		fix.put("files", files);
		// Every scope from fix outward to the Album Object scope is entered; finalScope must lie
		// on fix's outer chain.
		Scope finalScope = locals.getNamedScope("Album Object");
		enterScopes(fix, finalScope, ev);
		super.doEval(ev, out);
		exitScopes(fix, finalScope, ev);
	}

	private void enterScopes(Scope scope, Scope finalScope, ASTEvaluator ev) {
		// Recursing before entering means the outermost scope is entered first and fix last.
		if (scope!=finalScope) enterScopes(scope.getOuter(), finalScope, ev);
		ev.enterScope(scope);
	}
	
	private void exitScopes(Scope scope, Scope finalScope, ASTEvaluator ev) {
		// Exits innermost first, the reverse of enterScopes.
		ev.exitScope(scope);
		if (scope!=finalScope) exitScopes(scope.getOuter(), finalScope, ev);
	}
}
