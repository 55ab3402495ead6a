package se.dradedex.milenix;

import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.event.HyperlinkEvent;

import edu.stanford.ejalbert.BrowserLauncher;

import se.dradedex.component.JHtmlPane;

/**
 * HTML text with active links. A clicked link opens in the browser, unless a handler was given
 * with onLinkClicked or linkActivated is overridden.
 */
@SuppressWarnings("serial")
public class JHtmlBox extends JHtmlPane {
	private Consumer<HyperlinkEvent> linkHandler;

	public JHtmlBox(String htmlText) {
		super(htmlText);
		addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				linkActivated(e);
		});
	}

	/**
	 * Replaces the default handling of clicked links.
	 */
	public void onLinkClicked(Consumer<HyperlinkEvent> handler) {
		linkHandler = handler;
	}

	protected void linkActivated(HyperlinkEvent e) {
		if (linkHandler != null) {
			linkHandler.accept(e);
			return;
		}
		try {
			BrowserLauncher.openURL(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}
}
