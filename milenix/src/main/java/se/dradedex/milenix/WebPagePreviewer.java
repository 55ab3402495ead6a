/*
 * Renders web pages to images off screen, using one lazily started browser engine and a pool of
 * reusable browsers created from it. The engine must exist before the pool creates a browser, so
 * takeSnapshot starts it first, then borrows a browser, loads the URL, waits, captures a bitmap
 * and converts it to an image.
 */
package se.dradedex.milenix;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.PasswordStore;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.ui.Bitmap;
import com.teamdev.jxbrowser.view.swing.graphics.BitmapImage;

import java.awt.image.BufferedImage;
import java.net.URL;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

class WebPagePreviewer {

	private static Engine engine;
	private static final GenericObjectPool<Browser> pool = new GenericObjectPool<Browser>(
			new BasePooledObjectFactory<Browser>() {

				@Override
				public Browser create() throws Exception {
					Browser b = engine.newBrowser();
					// Every pooled browser gets this viewport size, so snapshots are captured at
					// 1024 by 768.
					b.resize(1024, 768);
					return b;
				}

				@Override
				public void destroyObject(PooledObject<Browser> p) throws Exception {
					p.getObject().close();
				}

				@Override
				public PooledObject<Browser> wrap(Browser t) {
					return new DefaultPooledObject<Browser>(t);
				}

			});

	static {
		// Keeps at most ten idle browsers; idle ones above the minimum idle count become eligible
		// for eviction after one second.
		pool.setMaxIdle(10);
		pool.setSoftMinEvictableIdleTimeMillis(1000);
	}

	/**
	 * Synchronized so that concurrent first calls create only one engine.
	 */
	private static synchronized void initEngine() {
		if (engine == null) {
			EngineOptions options = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
					.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
					.allowFileAccessFromFiles().passwordStore(PasswordStore.BASIC)
					.addSwitch("--disable-features=NotificationService")
					.addSwitch("--disable-features=NativeNotifications")
					.build();

			engine = Engine.newInstance(options);

			// Closes the shared engine when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> engine.close(), "JxBrowser shutdown hook"));
		}
	}

	public static BufferedImage takeSnapshot(URL url) {
		initEngine();
		try {
			Browser browser = pool.borrowObject();
			Bitmap bitmap;
			try {
			// Navigate to the page in the browser.
			browser.navigation().loadUrlAndWait(url.toExternalForm());
			// Give the page some time to render.
			try {
				// A fixed wait of 1.5 seconds after loading; if interrupted, the flag is restored
				// and the capture still proceeds.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Take a screenshot of the page as Bitmap.
			bitmap = browser.bitmap();
			} catch (Exception e) {
				// Invalidating destroys the browser through destroyObject, closing it so a failed
				// browser is not reused.
				pool.invalidateObject(browser);
				throw e;
			}
			// The browser goes back to the pool only on success. If an exception is thrown, it is
			// invalidated instead.
			pool.returnObject(browser);
			// Convert the Bitmap to a BufferedImage.
			return BitmapImage.toToolkit(bitmap);
		} catch (Exception ex) {
			// Wraps any checked exception from the pool or browser so callers need not declare it.
			throw new RuntimeException(ex);
		}
	}
}
