package net.milenix.browser;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;

import se.dradedex.util.IO;

/**
 * A web browser implementation using {@link WebView}.
 */
public class WebViewBrowser implements WebBrowser {
    private WebView webView;
    private WebEngine engine;
    private Worker<Void> loadWorker;
        
    /**
     * These properties fire their listeners on the AWT thread. They are bound to engine properties
     * on the FX thread, so Swing code can observe them directly.
     */
    private ObjectProperty<Worker.State> stateProperty = new AWTObjectProperty<>(Worker.State.READY);;
    private StringProperty locationProperty = new AWTStringProperty();
    private StringProperty titleProperty = new AWTStringProperty();
    private BooleanProperty canGoBackProperty = new AWTBooleanProperty(false);
    private BooleanProperty canGoForwardProperty = new AWTBooleanProperty(false);
      
    private JFXPanel jxPanel = new JFXPanel();
    private Throwable throwable;
    final EventQueue eventQueue;
    SecondaryLoop loop;
    
    // Set as the "java" member of the window object. A member of the window
    // object is globally accessible in the JavaScript.
    private JavaBridge bridge = new JavaBridge();
    public static WebEngine webEngine;
    
    static {
       trustAllCerts();
    }
    
    public WebViewBrowser() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        eventQueue = tk.getSystemEventQueue();
        loop = eventQueue.createSecondaryLoop();

        // We must make sure WebView is created in the JavaFX Application thread
        Platform.runLater(() -> {
            try {                
                webView = new WebView();
                
                jxPanel.setScene(new Scene(webView));
                
                engine = webView.getEngine();
                engine.setJavaScriptEnabled(true);
                
                loadWorker = engine.getLoadWorker();
                
                stateProperty.bind(loadWorker.stateProperty());
                
                locationProperty.bind(engine.locationProperty());
                titleProperty.bind(engine.titleProperty());
                
                WebHistory history = engine.getHistory();
                
                // Bind a property to track the current position in the history
                // as it changes and send out notifications.
                // can go back if we are not on index 0, can go forward if not at end.
                // Note that WebView contains property methods. The must be called from FX thread.
                canGoBackProperty.bind(history.currentIndexProperty().greaterThan(0));
                // Index + 1 below the entry count means at least one later entry exists.
                canGoForwardProperty.bind(history.currentIndexProperty()
                        .add(1).lessThan(Bindings.size(history.getEntries())));

                // This listener fires on every state change, including SCHEDULED and RUNNING, so
                // the bridge and console overrides are set again for each new page.
                loadWorker.stateProperty().addListener((o, oldValue, newValue) -> {
                    // add our Java/JavaScript bridge
                    JSObject window = (JSObject)engine.executeScript("window");
                    window.setMember("java", bridge);

                    // We reroute the various log commands to the bridge
                    String consoleCallback = "console.log = function(message)\n" +
                            "{\n" +
                            " java.log(message);\n" +
                            "};" +
                            "console.warn = function(message)\n" +
                            "{\n" +
                            " java.warn(message);\n" +
                            "};" +
                            "console.error = function(message)\n" +
                            "{\n" +
                            " java.error(message);\n" +
                            "};" +
                            "console.info = function(message)\n" +
                            "{\n" +
                            " java.info(message);\n" +
                            "};";
                    engine.executeScript(consoleCallback);      
                    // FAILED falls through on purpose, so the error page is loaded and the waiting
                    // secondary loop is still released, just as for SUCCEEDED and CANCELLED.
                    switch(newValue) {
                        case FAILED:      
                            engine.loadContent("<html><body style=\"margin-left:20px;margin-top:20px\">"
                                    + "Browser error: " + loadWorker.getException().getMessage() + "</body></html>", "text/html");
                        case SUCCEEDED:
                        case CANCELLED: // tasks succeeded, failed or canceled, so WebView is no longer running                            
                            // Copy to a local first, because another thread may set the loop field
                            // to null or replace it between the check and the exit call.
                            SecondaryLoop tmpLoop = loop;
                            if (tmpLoop != null) {
                                tmpLoop.exit();
                            }
                            loop = null;
                            break;
                    }
                });
                
                engine.setOnError(e -> {
                    System.err.println(e.getMessage());
                    e.getException().printStackTrace(System.err);
                });
                engine.setOnAlert(event -> {
                    Alert alert = new Alert(Alert.AlertType.NONE, event.getData(), ButtonType.OK);
                    ((Stage)alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
                    alert.showAndWait();
                });
                engine.setConfirmHandler(message -> {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message);
                    ((Stage)alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
                    Optional<ButtonType> result = alert.showAndWait();
                    // Closing the dialog without a choice gives an empty result, which counts as
                    // not confirmed.
                    return result.isPresent() && result.get() == ButtonType.OK;
                });
                engine.setPromptHandler(promptData -> {
                    TextInputDialog input = new TextInputDialog(promptData.getDefaultValue());
                    ((Stage)input.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
                    input.setHeaderText(promptData.getMessage());
                    Optional<String> answer = input.showAndWait();
                    // A cancelled prompt returns null to the script.
                    return answer.isPresent() ? answer.get() : null;
                });
                // Each popup gets its own BrowserWindow, and its engine is handed back so the page
                // loads there.
                engine.setCreatePopupHandler(popupFeatures -> {
                    BrowserWindow bw = new BrowserWindow();
                    bw.setResizable(popupFeatures.isResizable());
                    bw.show();
                    return bw.getEngine();
                });
            } catch (Throwable t) {
                throwable = t; // store to rethrow on the calling thread
            } finally {
                // Always leave the loop, even when setup threw, or the constructor's enter call
                // would never return.
                loop.exit();
                loop = null;
            }
        });
        // Wait for the WebView to be set up. If I am on the AWT event dispatch thread,
        // I need to spin a secondary event loop until the JavaFX loop is done
        SecondaryLoop tmp = loop;
        if (tmp != null) {
            tmp.enter();
        }
        // A failure inside the JavaFX task is only stored there. It is rethrown here, wrapped, so
        // the code creating the browser sees it.
        if (throwable != null) { // rethrow throwable on correct thread
            throw new RuntimeException(throwable);
        }
    }
    
    /**
     * Returns the component showing the web browser.
     * @return The component showing the web browser.
     */
    @Override
    public JComponent getView() {
        return jxPanel;
    }
    
    @Override
    public boolean elementIDExists(String id) {
        return getDocument().getElementById(id) != null;
    }
    
    /**
     * Any state other than SCHEDULED or RUNNING counts as ready. That includes READY, SUCCEEDED,
     * FAILED and CANCELLED.
     */
    private boolean isReady() {
        Worker.State state = stateProperty.get();
        return state != Worker.State.RUNNING && state != Worker.State.SCHEDULED;
    }
    
    /**
     * Cancels any load still RUNNING or SCHEDULED and blocks until the state listener sees it end.
     * It only returns once the engine is idle, so a new load never overlaps an old one.
     */
    public void ensureReady() {
        if (!isReady()) {
            synchronized(this) {
                // Cancel the current load and wait until it has stopped
                SecondaryLoop tmpLoop = loop;
                if (tmpLoop != null) {
                    tmpLoop.exit();
                }
                // The new loop is stored in the field before stop(), so the state listener, which
                // exits whatever loop the field holds, ends this one when the cancel lands.
                loop = tmpLoop = eventQueue.createSecondaryLoop();
                stop();
                // If the load already ended before the new loop was stored, no state change will
                // follow, so the loop is left here once the worker is seen idle on the FX thread.
                final SecondaryLoop waitLoop = tmpLoop;
                Platform.runLater(() -> {
                    if (!loadWorker.isRunning()) {
                        waitLoop.exit();
                    }
                });
                tmpLoop.enter();
            }
        }
    }
    
    /**
     * Loads content from the specified URL. All content in the current page will
     * be replaced.
     * @param url the URL whose content should be loaded.
     */
    @Override
    public void load(final String url) {
        ensureReady();
        // Create a secondary loop to wait for the content to load
        loop = eventQueue.createSecondaryLoop();
        // Launch load on the JavaFX browsing thread. Add the correct protocol
        Platform.runLater(() -> {
            try {
                String finalUrl = url.indexOf(':') == -1 ? "http://" + url : url;
                URI finalURI = null;
                try {
                    finalURI = new URI(finalUrl);
                } catch (URISyntaxException ex) {
                    // if creation of the URL failed, consider escaping the URL, it should then work
                    finalUrl = IO.urlEncode(finalUrl);
                    finalURI = new URI(finalUrl);
                }

                String loc = engine.getLocation();                
                loc = loc != null ? loc : "";
                // The current location is decoded and its spaces turned back into %20, so an
                // escaped engine location can match the requested URI.
                loc = URLDecoder.decode(loc, "UTF8").replaceAll(" ", "%20"); // decode the current location for comparison
                URI existingURI = null;
                try {
                    existingURI = new URI(loc != null ? loc : "");
                } catch (URISyntaxException ex) {
                    // the decoded current location is not a valid URI, so it cannot match
                }
                // Asking for the page already shown reloads it, so a state change still happens
                // and the waiting loop is released.
                if (finalURI.equals(existingURI)) {
                    engine.reload();
                } else {
                    // if destination location is another URL than current, load a new URL
                    engine.load(url.indexOf(':') == -1 ? "http://" + url : url);
                }
            } catch (URISyntaxException | UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        });
    }
    
    /**
     * Loads content from the specified string. All content in the current page will
     * be replaced.
     * @param content the content to load.
     */
    @Override
    public void loadContent(final String content) {
        ensureReady();
        // Create a secondary loop to wait for the content to load
        loop = eventQueue.createSecondaryLoop();
        // Launch load on the JavaFX browsing thread
        Platform.runLater(() -> {
            engine.loadContent(content);
        });
    }

    /**
     * Reloads the current page. 
     */    
    @Override
    public void reload() {
        ensureReady();
        // Create a secondary loop to wait for the content to load
        loop = eventQueue.createSecondaryLoop();
        // Launch load on the JavaFX browsing thread
        Platform.runLater(() -> {
            engine.reload();
        });
    }    
    
    /**
     * Unlike reload, this does not call ensureReady or create a wait loop, so waitUntilLoaded does
     * not wait for it.
     */
    @Override
    public void reloadIgnoringCache() {
        // Calls location.reload(true) in the page, passing true as the argument.
        Platform.runLater(() -> {
            engine.executeScript("location.reload(true);");
        });
    }
    
    @Override
    public void waitUntilLoaded() throws InterruptedException {
        // The load may have ended, and the field been cleared, before this call, so the loop is
        // only entered when it is still set.
        SecondaryLoop tmpLoop = loop;
        if (tmpLoop != null) { // catch if event loop is already over (can happen in race conditions)
            tmpLoop.enter();
        }
    }
    
    @Override
    public String getLocation() {
        // Reads the engine directly, so it assumes the constructor has finished setting up the
        // engine.
        String location = engine.getLocation();
        return location != null ? location : "";
    }
    
    @Override
    public ReadOnlyStringProperty locationProperty() {
        return locationProperty;
    }
    
    @Override
    public void stop() {
        // Cancelling must run on the FX thread. Off that thread it is queued, so the cancel may
        // happen after this method returns.
        if (Platform.isFxApplicationThread()) {
            loadWorker.cancel();
        } else {
            Platform.runLater(loadWorker::cancel);
        }
    }
    
    @Override
    public ReadOnlyObjectProperty<Worker.State> stateProperty() {
        return stateProperty;
    }
    
    // ***********
    // Navigation
    // ***********

    @Override
    public void goBack() {
        Platform.runLater(() -> engine.getHistory().go(-1));
    }

    @Override
    public void goForward() {
        Platform.runLater(() -> engine.getHistory().go(1));
    }

    @Override
    public ReadOnlyBooleanProperty canGoBackProperty() {
        return canGoBackProperty;
    }
    
    @Override
    public ReadOnlyBooleanProperty canGoForwardProperty() {
        return canGoForwardProperty;
    }
    
    // ******
    // Title
    // ******

    @Override
    public String getTitle() {
        return engine.getTitle();
    }
        
    @Override
    public ReadOnlyStringProperty titleProperty() {
        return titleProperty;
    }

    // ******
    // Events
    // ******
    
    @Override
    public void onPageLoaded(Runnable r) {
        // The listener is never removed and runs on the AWT thread for every later SUCCEEDED
        // state, not just the next one.
        stateProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                r.run();
            }
        });
    }
    
    public void onError(Runnable r) {
        // Like onPageLoaded, this runs on the AWT thread for every later FAILED state.
        stateProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.FAILED) {
                r.run();
            }
        });
    }
    
    // **********
    // Other
    // **********
    
    @Override
    public void dispose() {
        // Load an empty page instead of releasing the engine
        load("about:blank");
    }  
    
    public WebEngine getEngine() {
        return engine;
    }
    
    public WebView getWebView() {
        return webView;
    }
    
    private static void trustAllCerts() {
        // Builds an SSL context with a permissive trust manager; the context is not installed anywhere
        TrustManager[] trustManager = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
        
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManager, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public Document getDocument() {
        return engine.getDocument();
    }
    
    /**
     * The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller.
     */
    @Override
    public <T> T executeScript(String command) {
        return (T)engine.executeScript(command);
    }

    @Override
    public void setOnAlert(EventHandler<WebEvent<String>> eventHandler) {
        engine.setOnAlert(eventHandler);
    }
    
    @Override
    public void setOnError(EventHandler<WebErrorEvent> eventHandler) {
        engine.setOnError(eventHandler);
    }

    @Override
    public void openDeveloperTools() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void viewSource() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * As a JavaFX {@link SimpleStringProperty} does not automatically run all
     * interested changed listeners on the AWT event dispatch thread, this class
     * has been designed to only run listeners on the AWT event dispatch thread.
     */
    static class AWTStringProperty extends SimpleStringProperty {
        
        public AWTStringProperty() {
        }
        
        public AWTStringProperty(String initialValue) {
            super(initialValue);
        }
        
        /**
         * The event is posted to the AWT event dispatch thread, so listeners see it after the
         * value has already changed and possibly later than the change itself.
         */
        @Override
        protected void fireValueChangedEvent() {
            SwingUtilities.invokeLater(() -> {
               super.fireValueChangedEvent();
            });
        }
    }

    /**
     * As a JavaFX {@link SimpleBooleanProperty} does not automatically run all
     * interested changed listeners on the AWT event dispatch thread, this class
     * has been designed to only run listeners on the AWT event dispatch thread.
     */
    private static class AWTBooleanProperty extends SimpleBooleanProperty {
        
        private AWTBooleanProperty(boolean b) {
            super(b);
        }
        
        @Override
        protected void fireValueChangedEvent() {
            SwingUtilities.invokeLater(() -> {
               super.fireValueChangedEvent();
            });
        }
    }
    
 
    
    /**
     * As a JavaFX {@link SimpleObjectProperty} does not automatically run all
     * interested changed listeners on the AWT event dispatch thread, this class
     * has been designed to only run listeners on the AWT event dispatch thread.
     */
    private static class AWTObjectProperty<T> extends SimpleObjectProperty<T> {
        
        public AWTObjectProperty() {
        }
        
        public AWTObjectProperty(T initialValue) {
            super(initialValue);
        }
        
        @Override
        protected void fireValueChangedEvent() {
            SwingUtilities.invokeLater(() -> {
               super.fireValueChangedEvent();
            });
        }
    }

    
    /**
     * Public methods here can be called from page JavaScript through the "java" global. log and
     * info print to standard output, and warn and error print to standard error.
     */
    public static class JavaBridge {

        public void log(String text) {
            System.out.println(text);
        }
        
        public void warn(String text) {    
            System.err.println(text);
        }
        
        public void error(String text) {    
            System.err.println(text);
        }
        
        public void info(String text) {    
            System.out.println(text);
        }
    } 
}
