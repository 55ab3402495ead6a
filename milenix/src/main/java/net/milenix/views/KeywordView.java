/*
 * A view with no settings panel of its own; it supplies a KeywordTransformer, a localized name and
 * a 192-pixel icon.
 */
package net.milenix.views;

import javax.swing.ImageIcon;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.structure.KeywordTransformer;

public class KeywordView extends AbstractView {
	private static final ImageIcon icon = (ImageIcon) Icons.get("view by tags", 192);

	public KeywordView() {
		super(new KeywordTransformer());
	}

	@Override
	public String getName() {
		return Msg.get("view.keyword");
	}

	@Override
	public ImageIcon getIcon() {
		return icon;
	}
}
