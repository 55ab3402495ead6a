package se.dradedex.milenix;

import java.util.function.Supplier;

import se.dradedex.milenix.ast.ASTNode;
import se.dradedex.milenix.ast.CaseNode;
import se.dradedex.milenix.ast.ColIteratorNode;
import se.dradedex.milenix.ast.DefaultNode;
import se.dradedex.milenix.ast.EnterNode;
import se.dradedex.milenix.ast.ExpressionLanguageNode;
import se.dradedex.milenix.ast.GroupNode;
import se.dradedex.milenix.ast.IfElseNode;
import se.dradedex.milenix.ast.IncludeNode;
import se.dradedex.milenix.ast.IteratorNode;
import se.dradedex.milenix.ast.PictureNode;
import se.dradedex.milenix.ast.RowIteratorNode;
import se.dradedex.milenix.ast.ScriptletNode;
import se.dradedex.milenix.ast.SwitchNode;
import se.dradedex.milenix.ast.TextNode;
import se.dradedex.milenix.ast.WidgetNode;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;

/**
 * The syntax tree of a template: the template is parsed once into nodes that can then be
 * evaluated many times with an ASTEvaluator. Text between elements becomes TextNodes, and every
 * node keeps the section of the template it came from, so errors can point at their position.
 */
public class AST {
	// The elements the tree is built from. ja:else is taken by the preceding ja:if, and ja:case
	// and ja:default only have a meaning inside ja:switch.
	private static final String[] names = { "ja:ignore", "ja:if",
			"ja:switch", "ja:case", "ja:default", "%", "ja:include", "ja:rowiterator",
			"ja:coliterator", "ja:fileiterator", "ja:widget", "ja:picture", "ja:enter" };

	private final Supplier<AlbumObject[]> objectsSupplier;
	private final GroupNode rootNode;

	/**
	 * @param doc the template
	 * @param objectsSupplier gives the album objects that ja:fileiterator iterates over
	 */
	public AST(Section doc, Supplier<AlbumObject[]> objectsSupplier) throws ElementException {
		this.objectsSupplier = objectsSupplier;
		rootNode = buildTree(doc);
	}

	public GroupNode getRootNode() {
		return rootNode;
	}

	/**
	 * Builds the nodes of a template section. Nested content is built by the nodes themselves,
	 * through this method.
	 */
	public GroupNode buildTree(Section doc) throws ElementException {
		GroupNode group = new GroupNode(doc);
		Section rest = doc;
		Element elem;
		while ((elem = Elements.getNextElement(names, rest, 0, true)) != null) {
			group.addTextNode(elem.getPreElementSection());
			Section post = elem.getPostElementSection();
			String name = elem.getName();
			ASTNode node;
			if (name.equals("%")) {
				// "<%-- --%>" comments are read as scriptlets whose content starts with "--"
				node = elem.getContent().startsWith("--") ? null : new ScriptletNode(elem);
			} else if (name.equals("$")) {
				node = new ExpressionLanguageNode(elem.getContentSection());
			} else if (name.equals("ja:if")) {
				IfElseNode ifElse = new IfElseNode(elem, this);
				if (ifElse.getElseElement() != null) {
					post = ifElse.getElseElement().getPostElementSection();
				}
				node = ifElse;
			} else if (name.equals("ja:switch")) {
				node = new SwitchNode(elem, this);
			} else if (name.equals("ja:case")) {
				node = new CaseNode(elem, this);
			} else if (name.equals("ja:default")) {
				node = new DefaultNode(elem, this);
			} else if (name.equals("ja:ignore")) {
				node = new TextNode(elem.getContentSection());
			} else if (name.equals("ja:include")) {
				node = new IncludeNode(elem, this);
			} else if (name.equals("ja:rowiterator")) {
				node = new RowIteratorNode(elem, this);
			} else if (name.equals("ja:coliterator")) {
				node = new ColIteratorNode(elem, this);
			} else if (name.equals("ja:fileiterator")) {
				node = new IteratorNode(elem, this, objectsSupplier);
			} else if (name.equals("ja:widget")) {
				node = new WidgetNode(elem);
			} else if (name.equals("ja:picture")) {
				node = new PictureNode(elem, this);
			} else if (name.equals("ja:enter")) {
				node = new EnterNode(elem, this);
			} else {
				throw new ElementException(Msg.get("scripting.unknownElementError") + name, elem.getContentSection());
			}
			if (node != null) {
				group.add(node);
			}
			rest = post;
		}
		group.addTextNode(rest);
		return group;
	}
}
