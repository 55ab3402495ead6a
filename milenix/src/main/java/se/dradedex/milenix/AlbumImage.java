/*
 * Wraps a loaded image together with the file it came from, the engine that scales, filters and
 * saves it, and a stage number. A wrapper is never changed after it is built. Each scaling or
 * filtering step returns a new wrapper with the same file and engine, so calls can chain, as in
 * scaleToThumbnail().applyFilters().saveImage(dir). The stage travels with each copy: the two
 * scaling shortcuts set it, and applyFilters() hands it to the engine's filter processing. The
 * constructors that load from a file or an album object also turn the image by its orientation.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;

import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

public class AlbumImage {
	
	final BufferedImage image;
	final File file;
	/**
	 * Starts at 1 in the public constructors. scaleToCloseup sets it to 2 and scaleToThumbnail to
	 * 4.
	 */
	final int stage;
	final AlbumBean engine;
	
	public AlbumImage(BufferedImage image, AlbumBean engine) {
		// With no source file, applyFilter and applyFilters skip per-file variables and filter
		// lists.
		this.file = null;
		this.image = image;
		this.engine = engine;
		this.stage = 1;
	}
	
	public AlbumImage(File imageFile, AlbumBean engine) throws IOException {
		this.file = imageFile;
		BufferedImage bi = FileFilters.loadImage(imageFile, engine);
		this.engine = engine;
		this.stage = 1;
		// Orientation is only adjusted for images stored in landscape format
		if (bi.getWidth() > bi.getHeight()) {
			image = RotationSupport.adjustOrientation(bi, imageFile);
		} else {
			this.image = bi;
		}
	}
	
	/**
	 * The image of an album object, turned by its orientation.
	 */
	public AlbumImage(AlbumObject ao) throws IOException {
		// Loads the album object's representing image file and turns it by the object's
		// orientation whatever its aspect, whereas the File constructor turns only landscape
		// images.
		this(ao.getRepresentingImageFile(), GenericRotationSupport.adjustOrientation(
				FileFilters.loadImage(ao.getRepresentingImageFile(), ao.getEngine()), ao), 1, ao.getEngine());
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	protected AlbumImage(File file, BufferedImage image, int stage, AlbumBean engine) {
		this.file = file;
		this.image = image;
		this.stage = stage;
		this.engine = engine;
	}
	
	protected static BufferedImage cloneImage(BufferedImage source) {
		// A custom type has no constant to reuse, so such an image is copied to ARGB.
		BufferedImage bi = new BufferedImage(source.getWidth(), source.getHeight(),
				source.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : source.getType());
		// Drawing the source into a fresh image gives a filter its own copy, so the wrapped image
		// stays as it was.
		Graphics2D g = bi.createGraphics();
		g.drawImage(source,0,  0, null);
		g.dispose();
		return bi;
	}
	
	AlbumImage scaleToFit(Dimension dim, float sharpenAmount) {
			return new AlbumImage(file, engine.scaleToFit(image, dim, engine.getScalingMethod(), sharpenAmount),
					stage, engine);
	}
	
	public AlbumImage scaleToFit(Dimension dim) {
		return new AlbumImage(file, engine.scaleToFit(image, dim, engine.getScalingMethod()),
				stage, engine);
	}
	
	protected AlbumImage scaleToFit(Dimension dim, int stage) {
		// Thumbnails (stage 4) use ScaleSmooth when the engine asks for high-quality thumbnails;
		// every other case uses the engine's scaling method.
		String scaleMethod = (stage == 4 && engine.highQualityThumbs)
			? "ScaleSmooth" : engine.getScalingMethod();
		return new AlbumImage(file, engine.scaleToFit(image, dim, scaleMethod),
				stage, engine);
	}
	
	public AlbumImage scaleToThumbnail() {
		return scaleToFit(engine.thumbDim, 4);
	}
	
	public AlbumImage scaleToCloseup() {
		return scaleToFit(engine.imageDim, 2);
	}
	
	public AlbumImage applyFilter(JAFilter filter, Map vars) {
		// Only one thread at a time runs a given filter instance.
		synchronized (filter) {
			return new AlbumImage(file, filter.filter(cloneImage(image), vars), stage, engine);
		}
	}
	
	public AlbumImage applyFilter(JAFilter filter) {
		// Per-file variables are used only in compatibility mode and only when the image has a
		// file. Otherwise, or when none are stored for that file, the filter gets an empty map.
		Map vars = (file != null && Config.getConfig().isCompatibilityMode())
			? engine.fileVariables.get(file) : null;
		if (vars == null) vars = new HashMap();
		return applyFilter(filter, vars);
	}
	
	public AlbumImage applyFilters(int stage) {
		Scope vars = (file != null && Config.getConfig().isCompatibilityMode()) 
			? engine.fileVariables.get(file) : null;
		if (vars == null) vars = new Scope();	
		FilterRenderer filterRenderer = null;
		if (file != null) {
			// A fresh album object is created for the file only to read its filterList property.
			// With no file or no list, the renderer stays null and is passed on as null.
			AlbumObject ao = MileNixContext.getInstance().getAlbumObjectfactory().createInstance(file);
			FilterList stack = (FilterList) ao.getProperties().get("filterList");
			if (stack != null) {
				filterRenderer = new FilterRenderer();
				filterRenderer.setFilterList(stack);
			}
		}
		return new AlbumImage(file,engine.processFilters(
				filterRenderer, 
			    image,
			    vars,
			    stage), 
			    stage, engine);
	}
	
	public AlbumImage applyFilters() {
		return applyFilters(stage);
	}
	
	public Image getImage() {
		return image;
	}
	
	public BufferedImage getBufferedImage() {
		return image;
	}
	
	public AlbumImage saveJPEG(File output, int qualityPercent) throws IOException {
		return saveImage(output, qualityPercent);
	}

	public AlbumImage saveImage(File output, int qualityPercent) throws IOException {
		if (output.isDirectory()) {
			// Saving into a directory keeps the source file's name, so this needs an image made
			// from a file.
			output = new File(output, file.getName());
		}
		// The percentage becomes a fraction: 85 becomes 0.85.
		FileFilters.saveJPEG(image, output, engine, null, qualityPercent / 100f);
		return this;
	}

	public AlbumImage saveJPEG(File output) throws IOException {
		return saveImage(output);
	}

	public AlbumImage saveImage(File output) throws IOException {
		// Goes through saveJPEG(File, int), which calls saveImage(File, int), so both variants
		// without a quality end up at the engine's quality.
		return saveJPEG(output, engine.getQualityPercent());
	}

	/**
	 * Save in the format that the output file's extension names, with the given metadata.
	 */
	public AlbumImage saveImage(File output, IIOMetadata metadata) throws IOException {
		// The first writer registered for the output's extension is used, so the format follows
		// the file name rather than the image.
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(IO.extensionOf(output));
		if (!writers.hasNext()) {
			throw new IOException("No image writer for " + output);
		}
		ImageWriter writer = writers.next();
		try (OutputStream fileOut = new FileOutputStream(output);
				ImageOutputStream out = ImageIO.createImageOutputStream(fileOut)) {
			writer.setOutput(out);
			// The metadata is written as given, with no thumbnails.
			writer.write(new IIOImage(image, null, metadata));
		} finally {
			// The writer is released even when opening or writing fails. The two streams are
			// closed by the try block itself.
			writer.dispose();
		}
		return this;
	}
	
	
}
