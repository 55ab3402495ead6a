/*
 * Wraps a WebBrowser's view component in a Swing component, placing the view in the centre of a
 * BorderLayout so it fills the wrapper, and keeps the browser for getBrowser().
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;

import net.milenix.browser.WebBrowser;

public class JWebBrowser extends JComponent {

    private WebBrowser browser;

    public WebBrowser getBrowser() {
        return browser;
    }

    public JWebBrowser(WebBrowser browser) {
        this.browser = browser;

        setLayout(new BorderLayout());
        add(browser.getView(), BorderLayout.CENTER);

        addHierarchyListener(evt -> {
            if ((evt.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                if (getParent() == null) {
                }
            }
        });
    }
}
