/*
 * Defines the browser abstraction the program works against: a Swing view, navigation, script
 * execution, and read-only JavaFX properties for location, title, load state and history.
 * Right-click and full-screen support are default methods that do nothing, so an implementation
 * without them reports isFullScreen as false.
 */
package net.milenix.browser;

import java.awt.Point;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;

import javax.swing.JComponent;

import org.w3c.dom.Document;

public interface WebBrowser {
	public JComponent getView();
	public void load(String url);
	public void loadContent(String content);
	public void reload();
	public void reloadIgnoringCache();
	public void waitUntilLoaded() throws InterruptedException;
	public void stop();
	public String getLocation();
	public ReadOnlyStringProperty locationProperty();
	public String getTitle();
	public ReadOnlyStringProperty titleProperty();
	public ReadOnlyObjectProperty<Worker.State> stateProperty();
	public void onPageLoaded(Runnable r);

	public void goBack();
	public ReadOnlyBooleanProperty canGoBackProperty();

	public void goForward();
	public ReadOnlyBooleanProperty canGoForwardProperty();
	public void dispose();
	public Document getDocument();
	public boolean elementIDExists(String id);
	/**
	 * The generic return lets callers assign the script result without casting; the type is not
	 * checked.
	 */
	public <T> T executeScript(String command);

	public void setOnAlert(EventHandler<WebEvent<String>> eventHandler);
	public void setOnError(EventHandler<WebErrorEvent> eventHandler);

	public void openDeveloperTools();
	public void viewSource();

	/**
	 * Implementations without right-click support can leave this as it is, and the listener is
	 * then never called.
	 */
	default void onRightClick(Consumer<Point> mousePos) {
	}

	default boolean isFullScreen() {
		return false;
	}

	default void setFullScreen(boolean fullScreen) {
	}
}
