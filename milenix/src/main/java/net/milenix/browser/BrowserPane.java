/*
 * Swing panel that puts a WebBrowser view under a BrowserToolBar and passes browser events on as
 * property changes. A listener on the browser's load state refreshes the toolbar icons while a
 * page is running. It fires PageTitleChanged and URLChanged once loading succeeds, is cancelled or
 * fails. The panel re-fires the toolbar's TabClosed event, and a right-click opens a menu built
 * from the toolbar's actions. The load and reload methods start navigation and then block in
 * waitUntilLoaded, synchronized on the panel so only one such call runs at a time.
 */
package net.milenix.browser;

import java.awt.BorderLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.AliasAction;

public class BrowserPane extends JPanel {
  private final WebBrowser browser;
  private final BrowserToolBar toolBar;
  private final JComponent container;
  private final JComponent browserContainer;
  
  public BrowserPane(WebBrowser browser) {
    this.browser = browser;
    
    browser.stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
      switch (newValue) {
        case RUNNING:
          // Update toolbar buttons while the page is loading
          updateIconStates(browser.getLocation());
          break;

        case SUCCEEDED:
        case CANCELLED:
        case FAILED:
          // A null old value makes firePropertyChange notify even when the title or URL equals the
          // one fired last time.
          firePropertyChange("PageTitleChanged", null, browser.getTitle());
          firePropertyChange("URLChanged", null, browser.getLocation());
          break;

        default:
      }
    });
    
    browserContainer = browser.getView();
    
    toolBar = createToolBar(browser);
    
    container = new JPanel(new BorderLayout());
    container.add(browserContainer, BorderLayout.CENTER);

    setLayout(new BorderLayout());
    add(toolBar, BorderLayout.NORTH);

    container.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
    add(container, BorderLayout.CENTER);
    
    // Set up context menu
    browser.onRightClick(p -> {
      JPopupMenu menu = new JPopupMenu();
      
      menu.add(toolBar.backwardAction);
      menu.add(toolBar.forwardAction);
      menu.add(toolBar.reloadAction);
      menu.add(toolBar.stopAction);
      menu.addSeparator();
      // The previewer action appears here under the ui.phonePreviewer text instead of its toolbar
      // label.
      menu.add(new AliasAction(toolBar.phonePreviewerAction, Msg.get("ui.phonePreviewer")));
      menu.addSeparator();
      menu.add(toolBar.viewSourceAction);
      menu.add(toolBar.developerToolsAction);
      
      // The click point is used as coordinates relative to browserContainer.
      menu.show(browserContainer, p.x, p.y);
    });
  }
  
  private BrowserToolBar createToolBar(WebBrowser browser) {
    BrowserToolBar toolBar = new BrowserToolBar(browser);
    
    toolBar.addPropertyChangeListener("TabClosed", evt -> {
      // Going from false to true always counts as a change, so listeners are always notified, but
      // they get no tab details.
      firePropertyChange("TabClosed", false, true);
    });
    
    return toolBar;
  }

  public void dispose() {
    browser.dispose();
  }

  private void updateIconStates(String location) {
    toolBar.updateIconStates(location, browser);
  }
  
  public WebBrowser getBrowser() {
    return browser;
  }
  
  /**
   * Reload contents from the server, using the cache if possible.
   */
  public synchronized void reload() {
    reload(false);
  }

  /**
   * Reload contents from the server
   * @param ignoreCache Whether to ignore the cache.
   */
  public synchronized void reload(boolean ignoreCache) {
    if (ignoreCache) {
      browser.reloadIgnoringCache();
    } else {
      browser.reload();
    }
    // The caller is blocked until the browser reports the load finished, so reload returns only
    // after the page is in.
    waitUntilLoaded();
  }
  
  public synchronized void waitUntilLoaded() {
    try {
      browser.waitUntilLoaded();
    } catch (InterruptedException ex) {
      Logger.getLogger(BrowserPane.class.getName()).log(Level.SEVERE, null, ex);
      // Restores the interrupt flag that catching the exception cleared, so callers higher up can
      // still see the wait was interrupted.
      Thread.currentThread().interrupt();
    }
  }

  public synchronized void load(String url) {
    browser.load(url);
    waitUntilLoaded();
  }
}
