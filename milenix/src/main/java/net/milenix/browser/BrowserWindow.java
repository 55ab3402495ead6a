/*
 * Opens a standalone JavaFX window with back, forward, an address field, a progress indicator,
 * reload and a WebView below them. Back and forward disabling, the window title and progress
 * visibility are bindings on the engine and its history, and two listeners copy the current
 * location into the address field. Files dropped on the tool bar are loaded by their file URI, and
 * shortcut+W or Alt+F4 hides the window. As a JavaFX Stage, it must be built on the JavaFX
 * application thread.
 */
package net.milenix.browser;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.Icon;

import se.dradedex.milenix.Icons;

/**
 * 
 * Simple standalone JavaFX browser window.
 * 
 *
 */
public class BrowserWindow extends Stage {
	Button back = new Button (); 
	Button forward = new Button (); 
	TextField address = new TextField ();
	ProgressIndicator progress = new ProgressIndicator ();

	WebView browser;
	WebEngine engine;
	WebHistory history;
	
	private void go () {
		if (address.getText ().indexOf (':') == -1)
			address.setText ("http://" + address.getText ());
		engine.load (address.getText ());
	}
	
	public BrowserWindow () {
		BorderPane mainPane = new BorderPane ();

		back.setGraphic(new ImageView (toImage (Icons.small ("previous"))));
		forward.setGraphic(new ImageView (toImage (Icons.small ("next"))));

		browser = new WebView ();
		engine = browser.getEngine ();
		history = engine.getHistory ();
		
		titleProperty ().bind (engine.titleProperty ());
		engine.setOnError (event -> System.err.println (event));
		
		back.setOnAction (ae -> history.go (-1));
		forward.setOnAction (ae -> history.go (  1));
		// Back is disabled at history index 0. Forward is disabled when index+1 is at least the
		// entry count, e.g. 3 entries at index 2 gives 3>=3.
		back.disableProperty ().bind (Bindings.equal (0, history.currentIndexProperty ()));
		forward.disableProperty ().bind (history.currentIndexProperty ().add (1).greaterThanOrEqualTo (Bindings.size (history.getEntries ())));

		HBox.setHgrow (address, Priority.ALWAYS);
		address.setPromptText( "Enter web address here");
		address.setOnAction (e -> go ());

		engine.locationProperty ().addListener ((InvalidationListener)ce -> {
			// Only sets the text when it differs, so an unchanged location does not rewrite the
			// field.
			if (! address.getText ().equals (engine.getLocation ())) address.setText (engine.getLocation ());
		});
		
		history.currentIndexProperty ().addListener (cl -> {
			// Keeps the field in step with back/forward moves by reading the URL of the current
			// history entry.
			String url = history.getEntries ().get (history.getCurrentIndex ()).getUrl ();
			if (! address.getText ().equals (url))
				address.setText (url);
		});
		
		Worker<Void> loadWorker = engine.getLoadWorker();
		progress.setPrefSize (24, 24);
		// The indicator is visible only while the load worker is running.
		progress.visibleProperty().bind(loadWorker.runningProperty());
		
		Button reloadButton = new Button ();
		reloadButton.setGraphic(new ImageView (toImage (Icons.small ("refresh"))));
		reloadButton.setOnAction (ae -> engine.reload ());

		ToolBar toolbar = new ToolBar (back, forward, address, progress, reloadButton);
		
		// Drops are accepted as copy or link so files can be dropped on the tool bar.
		toolbar.setOnDragOver (event -> {
			event.acceptTransferModes (TransferMode.COPY, TransferMode.LINK);
			event.consume ();
		});
		
		toolbar.setOnDragDropped (event -> {
			if (event.getDragboard ().hasFiles ()) {
				// Only the first dropped file is used; its file: URI contains a colon, so go()
				// loads it without adding a prefix.
				File f = event.getDragboard ().getFiles ().get (0);
				address.setText (f.toURI ().toString ());
				go ();
			}
			// The drop is marked complete even when it held no files.
			event.setDropCompleted (true);
			event.consume ();
		});
		

		mainPane.setTop (toolbar);
		mainPane.setCenter (browser);

		// Close window on shortcut+W or ALT+F4 (W without shortcut falls through to the ALT check)
		this.addEventHandler(KeyEvent.KEY_PRESSED, ev -> {
            switch (ev.getCode ()) {
            	case W:
            		if (ev.isShortcutDown ()) {
            			this.getScene().getWindow().hide ();
            			break;
            		}
            	case F4:
            		if (ev.isAltDown ()) {
            			this.getScene().getWindow().hide ();
            		}
            		break;
            	default:
            		//ignore all others
            		break;
            }
            // Every key press is consumed here, not only the close shortcuts.
            ev.consume ();
        });
		
		setScene (new Scene (mainPane, 1000, 800));
		centerOnScreen ();
	}
	
	public WebEngine getEngine () {
		return engine;
	}
	
	private static WritableImage toImage (Icon icon) {
		// Paints the Swing icon at its own size into an ARGB image with no component, then
		// converts that image for JavaFX.
		BufferedImage bi = new BufferedImage (icon.getIconWidth (), icon.getIconHeight (), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon (null, bi.getGraphics (), 0, 0);
		return SwingFXUtils.toFXImage (bi, null);
	}

	
}
