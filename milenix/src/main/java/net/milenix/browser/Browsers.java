package net.milenix.browser;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Utility class for easy instantiation of the right WebBrowser implementation, chosen
 * by the "browserClass" system property and falling back to WebViewBrowser.
 * 
 */
public class Browsers {
	private static Logger logger=Logger.getLogger("milenix");

	private Browsers() {}
	
	/**
	 * Create a new instance of a browser
	 * @return a browser
	 */
	public static WebBrowser create() {
		WebBrowser browser;
		try {
			// The class named by the "browserClass" property, defaulting to JxBrowser, must
			// implement WebBrowser and have a no-argument constructor.
			browser=(WebBrowser)Class.forName(
					System.getProperty("browserClass","net.milenix.browser.JxBrowser"))
					.getDeclaredConstructor().newInstance();
		} catch (NoClassDefFoundError | ClassNotFoundException | IllegalAccessException |
				InstantiationException | InvocationTargetException |
				NoSuchMethodException e) {
			// Any failure to load or construct it, including a missing dependency, falls back to
			// WebViewBrowser; the trace is printed only at FINE.
			if (logger.isLoggable(Level.FINE))
				e.printStackTrace(System.out);
			browser=new WebViewBrowser();
		}
		if (logger.isLoggable(Level.CONFIG))
			System.out.println("Using browser: "+browser.getClass());
		return browser;
	}

}
