/*
 * Stand-in for the read parameter of the native TurboJPEG ImageIO reader (on libjpeg-turbo), which
 * no registry serves. No reader hands it out here, so JPEG files are read by the Java ImageIO
 * reader as before.
 */
package it.geosolutions.imageio.plugins.turbojpeg;

import javax.imageio.ImageReadParam;

public class TurboJpegImageReadParam extends ImageReadParam {

	private boolean applyColorProfile = true;

	public void setApplyColorProfile(boolean applyColorProfile) {
		this.applyColorProfile = applyColorProfile;
	}
}
