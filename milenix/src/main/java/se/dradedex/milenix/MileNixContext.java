package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import se.dradedex.explorer.MileNixExplorer;

/**
 * Context of a MileNix application instance. Contains references to the most important parts of the application.
 */
public class MileNixContext {
	private AlbumBean engine;
	private MileNixFrame frame;
	private MileNixExplorer explorer;
	private LicenseManager licenseManager;
	private Actions actions;
	private AlbumObjectFactory albumObjectfactory;
	private PluginContext pluginContext;
	private PropertyChangeSupport changeSupport;
	
	/**
	 * Single shared context per JVM; created lazily and never replaced once set.
	 */
	private static MileNixContext theInstance;
	
	private MileNixContext() {
	}
	
	/**
	 * Get the current MileNix context (app instance).
	 * 
	 * @return The MileNix context
	 */
	public static MileNixContext getInstance() {
		// Lazy creation with no lock, so two threads calling this the first time could each build
		// a context.
		if (theInstance == null) {
			theInstance = new MileNixContext();
		}
		return theInstance;
	}

	/**
	 * Get the context that the background windows (backup, restore) and the console share with the
	 * main window.
	 * 
	 * @return The MileNix context
	 */
	public static MileNixContext getConsoleInstance() {
		return getInstance();
	}

	/**
	 * Package-private entry that also installs the main window, firing a "frame" change to any
	 * listeners already registered.
	 */
	static MileNixContext getInstance(MileNixFrame frame) {
		if (theInstance == null) {
			theInstance = new MileNixContext();
		}
		theInstance.setFrame(frame);
		return theInstance;
	}
	
	/**
	 * Get the AlbumBean for the current album.
	 * 
	 * @return The AlbumBean for the current album.
	 */
	public AlbumBean getEngine() {
		return engine;
	}
	
	public void setEngine(AlbumBean aEngine) {
		// Captured before assignment so listeners receive both values; PropertyChangeSupport skips
		// the event when old and new are equal and non-null.
		Object old = engine;
		engine = aEngine;
		firePropertyChange("engine", old, engine);
	}
	
	/**
	 * Get the MileNixFrame (main window).
	 * 
	 * @return The MileNixFrame
	 */
	public MileNixFrame getFrame() {
		return frame;
	}
	
	public void setFrame(MileNixFrame aFrame) {
		Object old = frame;
		frame = aFrame;
		firePropertyChange("frame", old, frame);
	}
	
	/**
	 * Get the MileNixExplorer.
	 * 
	 * @return The MileNixExplorer
	 */
	public MileNixExplorer getExplorer() {
		return explorer;
	}
	
	public Actions getActions() {
		if (actions == null) {
			actions = new Actions(this);
		}
		return actions;
	}
	
	/**
	 * Get the plugin context, creating it on first use.
	 * @return The plugin context.
	 */
	public PluginContext getPluginContext() {
		if (pluginContext == null) {
			pluginContext = new PluginContext(this);
		}
		return pluginContext;
	}
	
	/**
	 * Get the directory for the skin-files used with the current album.
	 * 
	 * @return The directory for the skin-files.
	 */
	public File getSkinDir() {
		// Throws NullPointerException if no engine has been set yet.
		return Config.getConfig().chainedSkinsDir.getFile(engine.getSkin());
	}
	
	public void setExplorer(MileNixExplorer aExplorer) {
		Object old = explorer;
		explorer = aExplorer;
		firePropertyChange("explorer", old, explorer);
	}

	public AlbumObjectFactory getAlbumObjectfactory() {
		return albumObjectfactory;
	}

	/**
	 * The event name is "albumObjectFactory" (capital F), which differs from the field and
	 * accessor spelling; listeners must use this exact name.
	 */
	public void setAlbumObjectfactory(AlbumObjectFactory aoFactory) {
		Object old = albumObjectfactory;
		albumObjectfactory = aoFactory;
		firePropertyChange("albumObjectFactory", old, albumObjectfactory);
	}

	/**
	 * Get the current license manager, creating a default one on first use.
	 * @return The current LicenseManager.
	 */
	public LicenseManager getLicenseManager() {
		// Once a default is created here, setLicenseManager can no longer install one, so a custom
		// manager must be set before the first get.
		if (licenseManager == null) {
			licenseManager = new LicenseManagerImpl(this);
		}
		return licenseManager;
	}

	/**
	 * Set the license manager. It can only be installed once.
	 * @param licenseManager The new license manager.
	 */
	void setLicenseManager(LicenseManager licenseManager) {
		// Install-once rule: a second call, or any call after getLicenseManager has built the
		// default, throws.
		if (this.licenseManager != null) {
			throw new IllegalStateException("LicenseManager already installed");
		}
		this.licenseManager = licenseManager;
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		// Null listeners are ignored rather than passed on, so registration never fails on null.
		if (listener == null) {
			return;
		}
		// Support is created on the first listener; until then setters fire nothing.
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}
	
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		// Nothing was ever registered if support is absent, so there is nothing to remove.
		if (listener == null || changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(listener);
	}
	
	/**
     * Adds a PropertyChangeListener for a specific property. The listener
     * will be invoked only when a call on firePropertyChange names that
     * specific property.
     * 
     * @param property  the name of the property to listen on
     * @param listener  the PropertyChangeListener to be added
     */
	public synchronized void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(property, listener);
	}
	
	/**
	 * Reports a bound property change to any registered listeners.
	 * 
	 * @param propertyName The programmatic name of the property that was changed
	 * @param oldValue The old value of the property
	 * @param newValue The new value of the property
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// No listeners registered yet, so the change is dropped silently.
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}
