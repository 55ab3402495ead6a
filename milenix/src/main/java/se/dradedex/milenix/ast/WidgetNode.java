/*
 * Outputs the album engine's widget injection code for the page type named in its attributes, or
 * nothing when injection is disabled.
 */
package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.Msg;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

public class WidgetNode extends ElementNode {
	public WidgetNode(Element element) throws ElementException {
		super(element);
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		// Only insert widget code if widget injection is enabled
		if (ev.getAlbumEngine().isWidgetInjection()) {
			Attributes attributes=getAttributes(ev);
			String pageType=attributes.get("pageType");
			// pageType is required only when injection is enabled.
			if (pageType==null) {
				throw new ElementException(
						Msg.get("scripting.missingPageTypeAttributeForJaWidgetElementError"),
						element.getContentSection());
			}
			// rootPath is read from the script engine's bindings and passed along with the page
			// type.
			String rootPath=(String)ev.getScriptEngine().get("rootPath");
			out.append(ev.getAlbumEngine().getWidgetInjectionCode(pageType, rootPath));
		}
	}
}
