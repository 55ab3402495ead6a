package se.dradedex.milenix;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import se.dradedex.util.Platform;

/**
 * Lazily built singleton holding shared window images, loaded once from class resources.
 */
public class MileNixFrameIcons {

	private static MileNixFrameIcons theInstance = null;

	public final ImageIcon windowIcon, tipIcon, shareIcon, variablesTabIcon;
	
	private MileNixFrameIcons() {
		Class cl = MileNixFrameIcons.class;
		if (Platform.isMac()) {
			// Mac uses a separate tray icon image
			windowIcon = new ImageIcon(cl.getResource("mac_tray_icon.png"));
		}
		else {
			// Other platforms take the shared small icon from Icons.
			windowIcon = Icons.getIcon("small.dor");
		}
		tipIcon = new ImageIcon(cl.getResource("images/lightbulb_on.png"));
		shareIcon = new ImageIcon(cl.getResource("images/earth_connection.png"));
		variablesTabIcon = new ImageIcon(cl.getResource("images/user1.png"));
	}

	/**
	 * Get the icons to use as an "icon set" for the window.  Java uses the one icon that best suits
	 * the window decorations.
	 * @return A list of images to use as window icons.
	 */
	public List<Image> getWindowIcons() {
		// A new list and new images on every call; the result is not cached.
		List<Image> images = new ArrayList<Image>();
		Class cl = MileNixFrameIcons.class;
		// Listed largest to smallest; all five resource files must exist, or loading fails at this
		// point.
		for (String name : new String[] {"256x256", "48x48", "32x32", "24x24", "16x16"}) {
			images.add(new ImageIcon(cl.getResource("images/windowIcons/" + name + ".png")).getImage());
		}
		return images;
	}

	/**
	 * Synchronized, so concurrent first calls still build only one instance.
	 */
	public static synchronized MileNixFrameIcons getInstance() {
		if (theInstance == null) {
			theInstance = new MileNixFrameIcons();
		}
		return theInstance;
	}
}
