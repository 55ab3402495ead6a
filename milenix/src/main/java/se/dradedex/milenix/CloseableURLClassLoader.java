package se.dradedex.milenix;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of a skin (its plugins and lib jars). It can be closed without checked exceptions
 * when the skin is unloaded, so the skin's jar files are released.
 */
public class CloseableURLClassLoader extends URLClassLoader {

	public CloseableURLClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}
}
