/*
 * Wraps its content in an HTML picture element with one source per output format, so browsers can
 * pick a format and size. This happens when the current object has several renditions; otherwise
 * the content is output unchanged. doEval makes that choice and addSourceElement writes each
 * source line.
 */
package se.dradedex.milenix.ast;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import net.milenix.OutputFormat;
import net.milenix.Rendition;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.ImageRenderer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

public class PictureNode extends ElementNode {
	public PictureNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContentSection()).getMembers());
	}

	/**
	 * Formats with no renditions emit nothing; the MIME type is taken from the first rendition of
	 * the list.
	 */
	private void addSourceElement(List<Rendition> renditions, String typicalPath, StringBuilder out) {
		if (!renditions.isEmpty()) {
			out.append("<source type=\"")
			.append(renditions.get(0).getFormat().getMimeType())
			.append("\" srcset=\"")
			.append(ImageRenderer.buildSrcset(renditions, typicalPath))
			.append("\"/>");
		}
	}
	
	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		Attributes attributes = getAttributes(ev);
		boolean always=attributes.getOrDefault("always", false);
		// Without a thumbs attribute, thumbnail renditions are used whenever the content mentions
		// ${thumbPath}.
		boolean isThumbs=attributes.getOrDefault("thumbs", element.getContent().indexOf("${thumbPath}")!=-1);

		AlbumObject ao=(AlbumObject)ev.getVar("currentObject");
		ImageRenderer renderer=ao.getRenderer();

		if (!always) {
			List<Rendition> renditions=isThumbs?renderer.getThumbRenditions():renderer.getCloseupRenditions();
			// With fewer than two renditions, or an iconPath set, there is nothing to choose
			// between, so only the content is rendered.
			if (renditions.size()<2 || ev.getVar("iconPath")!=null) {
				super.doEval(ev, out);
				return;
			}
		}
		
		out.append("<picture");
		for (Map.Entry<String, String> e : element.getAttributes().entrySet()) {
			// The control attributes always and thumbs are dropped; the rest are copied as written
			// in the element.
			if ("always".equals(e.getKey()) || "thumbs".equals(e.getKey())) continue;
			out.append(" ").append(e.getKey()).append("=\"").append(e.getValue()).append("\"");
		}
		out.append(">");

		String typicalPath=isThumbs?(String)ev.getVar("thumbPath"):(String)ev.getVar("imagePath");
		for (OutputFormat format : OutputFormat.values()) {
			List<Rendition> renditions=isThumbs?renderer.getThumbRenditions(format):renderer.getCloseupRenditions(format);
			addSourceElement(renditions, typicalPath, out);
		}

		super.doEval(ev, out);

		out.append("</picture>");
	}
}
