/*
 * Wraps a JxBrowser Browser behind the WebBrowser interface and mirrors its load, navigation and
 * title events into JavaFX properties, so callers observe it the way they would a JavaFX web
 * engine. The no-argument constructor lazily builds one static engine in initEngine, which also
 * serves jar: URLs by fetching them with IO.downloadFile. Each constructor runs preinit before
 * anything else, mapping the java.util.logging level onto the library's logging, and then init
 * installs the event bridges. Full screen is driven by the page: its enter and exit events move
 * the single Swing view between its original container and an undecorated frame.
 */
package net.milenix.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.dom.event.MouseEvent;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.PasswordStore;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.fullscreen.FullScreen;
import com.teamdev.jxbrowser.fullscreen.event.FullScreenEntered;
import com.teamdev.jxbrowser.fullscreen.event.FullScreenExited;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

import se.dradedex.util.IO;
import se.dradedex.util.Platform;

public class JxBrowser implements WebBrowser {
	private final Browser browser;
	private BrowserView browserView;
	/**
	 * Starts READY and is moved to RUNNING, SUCCEEDED or FAILED by the load handlers in init;
	 * onPageLoaded listens to it.
	 */
	private final ObjectProperty<Worker.State> stateProperty = new SimpleObjectProperty(Worker.State.READY);
	private final StringProperty locationProperty = new SimpleStringProperty();
	private final StringProperty titleProperty = new SimpleStringProperty();
	private final BooleanProperty canGoBackProperty = new SimpleBooleanProperty(false);
	private final BooleanProperty canGoForwardProperty = new SimpleBooleanProperty(false);
	/**
	 * Shared by every instance made with the no-argument constructor; it is created once under
	 * initEngine's class lock and closed by a shutdown hook.
	 */
	private static Engine engine;
	/**
	 * Parent the view was taken from on entering full screen, and where it is put back on exit.
	 */
	private Container container;
	private Consumer<Point> rightClickListener;
        private static Logger logger = Logger.getLogger("milenix");
        final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        final KeyStroke f11 = KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0);
        private Action exitFullScreenAction = new AbstractAction("Exit Full Screen") {

            @Override
            public void actionPerformed(ActionEvent e) {
                doSetFullScreen(false);
            }

        };
        /**
         * Replaced on entering full screen when running on Linux or when its screen differs from
         * the container's, so it opens on the view's own display.
         */
        private JFrame fullscreenFrame = new FullScreenFrame();
        
        /**
         * Registered on each loaded document element for mouse-down; the right-click callback is
         * posted with invokeLater so it runs on the Swing event thread.
         */
        private final Observer<com.teamdev.jxbrowser.dom.event.Event> listener = event -> {
			if (((MouseEvent) event).button() == MouseEvent.Button.MAIN) {
				// Move keyboard focus into the browser view unless it is already there
				Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				if (focusOwner == null || focusOwner.getParent() != getView()) {
					getView().requestFocusInWindow();
				}
			}
			if (rightClickListener != null && event instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent) event;
				if (((MouseEvent) event).button() == MouseEvent.Button.RIGHT) {
					SwingUtilities.invokeLater(() -> {
						// The client location is the point within the page, copied into an AWT
						// Point for the listener.
						com.teamdev.jxbrowser.ui.Point pos = mouseEvent.clientLocation();
						rightClickListener.accept(new Point(pos.x(), pos.y()));
					});
				}
			}
		};
        
	/**
	 * preinit runs first so the library's log level is already set when the shared engine is
	 * created.
	 */
	public JxBrowser() {
		preinit();
		initEngine();
		browser = engine.newBrowser();
		init();
	}

	/**
	 * Wraps an existing browser without touching the static engine, but installs the same event
	 * bridges.
	 */
	public JxBrowser(Browser browser) {
		preinit();
		this.browser = browser;
		init();
	}

	@Override
	public BrowserView getView() {
		// Created on first use and cached, so focus requests and the full-screen reparenting all
		// act on one component.
		if (browserView == null) {
			browserView = BrowserView.newInstance(browser);
		}
		return browserView;
	}

	@Override
	public synchronized void load(String url) {
		browser.navigation().loadUrl(url);
	}

	@Override
	public synchronized void reload() {
		browser.navigation().reload();
	}

	@Override
	public synchronized void reloadIgnoringCache() {
		browser.navigation().reloadIgnoringCache();
	}

	@Override
	public synchronized void waitUntilLoaded() throws InterruptedException {
		// The first check avoids subscribing at all when nothing is loading.
		if (browser.navigation().isLoading()) {
			CountDownLatch latch = new CountDownLatch(1);
			Subscription sub = browser.navigation().on(LoadFinished.class, event -> latch.countDown());
			// Checked again after subscribing: a LoadFinished that arrives between the two checks
			// still counts the latch down, and a load that ended before the subscription means
			// await is skipped rather than blocking forever.
			if (browser.navigation().isLoading()) {
				latch.await();
			}
			sub.unsubscribe();
		}
	}

	@Override
	public void stop() {
		browser.navigation().stop();
	}

	@Override
	public String getLocation() {
		// Reads the browser directly, so it can differ from locationProperty, which only changes
		// when a navigation finishes.
		return browser.url();
	}

	@Override
	public ReadOnlyStringProperty locationProperty() {
		return locationProperty;
	}

	@Override
	public String getTitle() {
		return browser.title();
	}

	@Override
	public ReadOnlyStringProperty titleProperty() {
		return titleProperty;
	}

	@Override
	public javafx.beans.property.ReadOnlyObjectProperty<javafx.concurrent.Worker.State> stateProperty() {
		return stateProperty;
	}

	@Override
	public void goBack() {
		browser.navigation().goBack();
	}

	@Override
	public ReadOnlyBooleanProperty canGoBackProperty() {
		return canGoBackProperty;
	}

	@Override
	public void goForward() {
		browser.navigation().goForward();
	}

	@Override
	public ReadOnlyBooleanProperty canGoForwardProperty() {
		return canGoForwardProperty;
	}

	@Override
	public void dispose() {

	}

	private void init() {
		// Each load brings a new document element, so the mouse listener is attached again on
		// every LoadFinished; removing it first keeps a single registration if the same element is
		// seen twice.
		browser.navigation().on(LoadFinished.class, event -> browser.mainFrame()
			.ifPresent(f -> f.document()
				.ifPresent(d -> d.documentElement()
					.ifPresent(element -> {
						element.removeEventListener(
								EventType.MOUSE_DOWN,
								listener,
								false
								);
						element.addEventListener(
								EventType.MOUSE_DOWN,
								listener,
								false
								);
					}))));
		browser.navigation().on(LoadStarted.class, event -> stateProperty.set(Worker.State.RUNNING));
		// A LoadFinished after a FrameLoadFailed sets the state back to SUCCEEDED.
		browser.navigation().on(LoadFinished.class, event -> stateProperty.set(Worker.State.SUCCEEDED));
		browser.navigation().on(FrameLoadFailed.class, event -> stateProperty.set(Worker.State.FAILED));
		// History flags are refreshed when a navigation starts and again when it finishes; only
		// the finish also publishes the URL.
		browser.navigation().on(NavigationStarted.class, event -> {
			canGoBackProperty.set(event.navigation().canGoBack());
			canGoForwardProperty.set(event.navigation().canGoForward());
		});
		browser.navigation().on(NavigationFinished.class, event -> {
			canGoBackProperty.set(event.navigation().canGoBack());
			canGoForwardProperty.set(event.navigation().canGoForward());
			locationProperty.set(browser.url());
		});
		browser.on(TitleChanged.class, event -> titleProperty.set(event.title()));
		final FullScreen fullScreen = browser.fullScreen();

		fullScreen.on(FullScreenEntered.class, event -> {
			// The Swing window changes are posted to the event thread, since this handler is
			// called by the library.
			SwingUtilities.invokeLater(() -> {
				doSetFullScreen(true);
			});
		});

		fullScreen.on(FullScreenExited.class, event -> {
			SwingUtilities.invokeLater(() -> {
				// exit is called on the library side as well before the view is moved back into
				// its container.
				fullScreen.exit();
				doSetFullScreen(false);
			});
		});
                
                // At FINEST logging the developer tools open for every browser this class wraps.
                if (logger.isLoggable(Level.FINEST)) {
                    browser.devTools().show();
                }
                // The initial frame is maximized up front; doSetFullScreen repeats this on any
                // replacement frame.
                fullscreenFrame.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
	}

	private void preinit() {
        // A logger without a level of its own uses its nearest parent's.
        Logger levelled = logger;
        while (levelled.getLevel() == null && levelled.getParent() != null)
            levelled = levelled.getParent();
        // For example, "milenix" with no level under a root logger at INFO passes INFO, which
        // setLoggingLevel maps to library errors only.
        setLoggingLevel(levelled.getLevel());
	}

	@Override
	public Document getDocument() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean elementIDExists(String id) {
		// Expects a loaded main frame and document: get() throws NoSuchElementException when
		// either is absent.
		return browser.mainFrame().get().document().get().findElementById(id).isPresent();
	}

	@Override
	public <T> T executeScript(String command) {
		Optional<Frame> frame = browser.mainFrame();
		if (frame.isPresent()) {
			// The result is cast unchecked to the caller's type, so a mismatch shows up as a
			// ClassCastException where the caller assigns it.
			return (T) frame.get().executeJavaScript(command);
		}
		throw new IllegalStateException("No page loaded to execute JavaScript");
	}

	@Override
	public void onPageLoaded(Runnable r) {
		// Runs on every later transition into SUCCEEDED, not once; a page that is already loaded
		// when this is called does not trigger it, and listeners are never removed.
		stateProperty.addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
			if (newValue == Worker.State.SUCCEEDED) {
				r.run();
			}
		});
	}

	@Override
	public void loadContent(String content) {
		// Does nothing when there is no main frame.
		browser.mainFrame().ifPresent(f -> f.loadHtml(content));
	}

	private static void setLoggingLevel(Level level) {
            // FINER or finer enables all library logging (FINEST 300 and FINER 400 pass the test);
            // coarser levels such as FINE 500 or INFO 800 leave only errors.
            if (level.intValue() <= Level.FINER.intValue()) {
                com.teamdev.jxbrowser.logging.Logger.level(com.teamdev.jxbrowser.logging.Level.ALL);
            } else {
                com.teamdev.jxbrowser.logging.Logger.level(com.teamdev.jxbrowser.logging.Level.ERROR);
            }
	}

	public static synchronized void initEngine() {
		// The class-level lock and null check create the engine once; later calls return at once.
		if (engine == null) {
			EngineOptions options = EngineOptions
					.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
					.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
					.allowFileAccessFromFiles()
					.passwordStore(PasswordStore.BASIC)
					.addSwitch("--disable-features=NotificationService")
					.addSwitch("--disable-features=NativeNotifications")
					.enableProprietaryFeature(ProprietaryFeature.AAC)
					.enableProprietaryFeature(ProprietaryFeature.H_264)
					.enableProprietaryFeature(ProprietaryFeature.HEVC)
					.addScheme(Scheme.JAR, params -> {
						// Every jar resource is answered with status OK and labelled with the type its
						// name implies, text/html if the name implies none.
						final String type = URLConnection.guessContentTypeFromName(params.urlRequest().url());
						final UrlRequestJob.Options opts = UrlRequestJob.Options.newBuilder(HttpStatus.OK)
							.addHttpHeader(HttpHeader.of("Content-Type", type != null ? type : "text/html"))
							.build();
						final UrlRequestJob job = params.newUrlRequestJob(opts);
						try {
							String u = params.urlRequest().url();
							u = u.replaceAll("jar://file", "jar:file:");
							URI uri = new URI(u);
							// The resource's bytes are passed on as they are.
							ByteArrayOutputStream content = new ByteArrayOutputStream();
							IO.downloadFile(uri.toURL(), content);
							job.write(content.toByteArray());
							job.complete();
							return InterceptUrlRequestCallback.Response.intercept(job);
						}
						catch (URISyntaxException | IOException ex) {
							// Wrapped unchecked because the callback lambda cannot throw these
							// checked exceptions.
							throw new RuntimeException(ex);
						}
					})
					.build();
			engine = Engine.newInstance(options);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> engine.close(), "JxBrowser shutdown hook"));
		}
	}

	@Override
	public void setOnAlert(EventHandler<WebEvent<String>> eventHandler) {
	}

	@Override
	public void setOnError(EventHandler<WebErrorEvent> eventHandler) {
		// Each call adds another subscription, and earlier handlers keep firing; the event's
		// toString becomes the message and no exception is attached.
		browser.navigation().on(FrameLoadFailed.class, event -> eventHandler.handle(new WebErrorEvent(this, WebErrorEvent.ANY, event.toString(), null)));
	}

	@Override
	public void openDeveloperTools() {
		browser.devTools().show();
	}

	@Override
	public void viewSource() {
		// get() throws NoSuchElementException when no main frame exists.
		browser.mainFrame().get().viewSource();
	}

	@Override
	public void onRightClick(Consumer<Point> listener) {
		// Only one listener is kept: a new call replaces the previous one, and null turns the
		// right-click path off.
		this.rightClickListener = listener;
	}

	@Override
	public boolean isFullScreen() {
		// Full screen is judged by the Swing frame's visibility, not by the page's own state.
		return fullscreenFrame.isVisible();
	}
	
	private void requestFullScreen() {
		// Only asks the page; the FullScreenEntered event that follows is what moves the view,
		// through doSetFullScreen.
		browser.mainFrame().ifPresent(frame -> frame.executeJavaScript("document.documentElement.requestFullscreen();"));
	}
	
	@Override
	public void setFullScreen(boolean fullScreen) {
		// Both directions go through the page, so the library's state and the Swing frame change
		// together through the event handlers in init.
		if (fullScreen && !isFullScreen()) {
			requestFullScreen();
		}
		else {
			if (isFullScreen()) {
				browser.fullScreen().exit();
			}
		}
	}

	private void doSetFullScreen(boolean fullScreen) {
		if (fullScreen && !isFullScreen()) {
			// Swing lets a component have one parent, so the view is removed from its container
			// before the frame receives it; the exit branch does the reverse.
			container = getView().getParent();
			container.remove(getView());
			// A frame built on the container's GraphicsConfiguration opens on the same screen as
			// the view; on Linux the frame is rebuilt on every entry.
			if (Platform.isLinux() || fullscreenFrame.getGraphicsConfiguration() != container.getGraphicsConfiguration()) {
				fullscreenFrame.dispose();
				fullscreenFrame = new FullScreenFrame(container.getGraphicsConfiguration());
			}
			fullscreenFrame.getContentPane().add(getView());
			fullscreenFrame.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
			fullscreenFrame.validate();
			fullscreenFrame.setVisible(true);
		} else {
			if (isFullScreen() && fullscreenFrame != null) {
				fullscreenFrame.getContentPane().remove(getView());
				fullscreenFrame.setVisible(false);
				container.add(getView());
				container.validate();
				// Focus goes back to the view so keyboard input keeps reaching the page.
				getView().requestFocusInWindow();
			}
		}
	}

	/**
	 * Undecorated frame that holds the view while in full screen.
	 */
	private static class FullScreenFrame extends JFrame {
		public FullScreenFrame() throws HeadlessException {
			setUndecorated(true);
		}

		public FullScreenFrame(GraphicsConfiguration gc) {
			super(gc);
			setUndecorated(true);
		}

		@Override
		public void setVisible(boolean visible) {
			// On macOS and Linux, showing the frame makes it the device's full-screen window; on
			// other platforms and on every hide, the device's full-screen window is cleared and
			// the frame relies on its maximized state.
			if (visible && (Platform.isMac() || Platform.isLinux())) {
				getGraphicsConfiguration().getDevice().setFullScreenWindow(this);
			} else {
				getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
			}
			super.setVisible(visible);
		}
	}

}
