/*
 * Stand-in for the native LibRaw camera RAW reader for ImageIO, which no registry serves. It
 * cannot run here: no RAW format is reported as supported, so RAW files are read through their
 * embedded previews or not at all, as without the reader. The read parameters remain, so that
 * the RAW settings can still be edited and stored.
 */
package net.milenix.jlibraw;

import java.util.Objects;

import javax.imageio.ImageReadParam;

/**
 * How a RAW file is developed. A bean: the settings panel binds its controls to the properties,
 * and the album object properties store it.
 */
public class RAWImageReadParam extends ImageReadParam implements Cloneable {

	private WBPresets whiteBalance = WBPresets.camera;
	private boolean exposureCorrect = false;
	private double exposureShift = 0;
	private double exposurePreserveHighlights = 0;
	private double brightness = 1;
	private Gamma gamma = Gamma.sRGB;
	private OutputColorSpace outputColorSpace = OutputColorSpace.sRGB;

	public RAWImageReadParam() {
	}

	public WBPresets getWhiteBalance() {
		return whiteBalance;
	}

	public void setWhiteBalance(WBPresets whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	public boolean isExposureCorrect() {
		return exposureCorrect;
	}

	public void setExposureCorrect(boolean exposureCorrect) {
		this.exposureCorrect = exposureCorrect;
	}

	public double getExposureShift() {
		return exposureShift;
	}

	public void setExposureShift(double exposureShift) {
		this.exposureShift = exposureShift;
	}

	public double getExposurePreserveHighlights() {
		return exposurePreserveHighlights;
	}

	public void setExposurePreserveHighlights(double exposurePreserveHighlights) {
		this.exposurePreserveHighlights = exposurePreserveHighlights;
	}

	public double getBrightness() {
		return brightness;
	}

	public void setBrightness(double brightness) {
		this.brightness = brightness;
	}

	public Gamma getGamma() {
		return gamma;
	}

	public void setGamma(Gamma gamma) {
		this.gamma = gamma;
	}

	public OutputColorSpace getOutputColorSpace() {
		return outputColorSpace;
	}

	public void setOutputColorSpace(OutputColorSpace outputColorSpace) {
		this.outputColorSpace = outputColorSpace;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RAWImageReadParam)) {
			return false;
		}
		RAWImageReadParam p = (RAWImageReadParam) o;
		return whiteBalance == p.whiteBalance && exposureCorrect == p.exposureCorrect
				&& exposureShift == p.exposureShift && exposurePreserveHighlights == p.exposurePreserveHighlights
				&& brightness == p.brightness && gamma == p.gamma && outputColorSpace == p.outputColorSpace;
	}

	@Override
	public int hashCode() {
		return Objects.hash(whiteBalance, exposureCorrect, exposureShift, exposurePreserveHighlights, brightness, gamma, outputColorSpace);
	}
}
