/*
 * Plans and renders the sized versions (renditions) of an album object's closeup and thumbnail
 * images. The constructor resolves internal links and builds sorted, de-duplicated variant lists
 * that always include Variant.TYPICAL. computeRenditions then predicts each rendition's size by
 * running the filter pipeline's size calculation through the same stages that processCloseups and
 * processThumbs later apply to pixels. Those methods scale the image down one variant after
 * another and run the filters once, on the first pass. They save each non-typical variant and
 * return the typical image. Helpers build srcset strings, detect stale output and delete variant
 * files that are no longer produced.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.milenix.OutputFormat;
import net.milenix.Rendition;
import net.milenix.Variant;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filters.Alignment;
import net.milenix.filters.ColorProfileFilter;
import net.milenix.filters.LogoFilter;
import net.milenix.filters.TextFilter;
import net.milenix.filters.VerticalAlignment;
import net.milenix.views.ViewSupport;

import se.dradedex.io.CachedFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;

public class ImageRenderer {
	/**
	 * Matches names such as foo-50w.png: a non-empty part, then "-", digits, "w", ".", and a
	 * non-empty extension.
	 */
	private static final Pattern variantPattern = Pattern.compile(".+-\\d+w\\..+"); // foo-50w.png
	/**
	 * One overlay filter shared by all instances, stamped on video thumbnails.
	 */
	private static final LogoFilter playSuperimposeFilter = LogoFilter.getVideoOverlay();
	private final AlbumObject ao;
	/**
	 * Representing object chosen by computeRenditions; falls back to ao when there is none.
	 */
	private AlbumObject rep;
	private final AlbumBean engine;
	private final List<Variant> closeupVariants;
	private final List<Variant> thumbVariants;
	/**
	 * Base bounds read from variables, before the engine's image or thumb scale is applied.
	 */
	private Dimension imageDim;
	private Dimension thumbDim;
	/**
	 * Stage-2 closeup output, set by processCloseups and handed off once through
	 * getAndResetIntermediateImage.
	 */
	private BufferedImage intermediateImage;
	private List<Rendition> closeupRenditions;
	private List<Rendition> thumbRenditions;


	/**
	 * Scale a dimension by the given scaling value. A scale of 1f does not modify the dim object, a value of 3f scales it
	 * to 3 times its original size.
	 */
	private static Dimension getScaledDim(Dimension dim, float scale) {
		// Returns the same instance at scale 1, so callers must not change the result. At other
		// scales the values are truncated: 333x250 at 1.5 gives 499x375.
		if (scale == 1f)
			return dim;
		return new Dimension((int) (scale * dim.width), (int) (scale * dim.height));
	}



	public ImageRenderer(AlbumObject ao) {
		engine = ao.getEngine();
		// When the engine links internally, the renderer works on the link's target. The local ao
		// is rebound too, so the rest of the constructor also reads the target.
		if (engine.isLinkInternally(ao))
			this.ao = ao = ((LinkAlbumObject) ao).getTarget();
		else
			this.ao = ao;
		if (this.ao == null)
			throw new IllegalArgumentException("Passing null AlbumObject to ImageRenderer");
		List<Variant> cv = new ArrayList<>(engine.getImageVariantList());
		List<Variant> tv = new ArrayList<>(engine.getThumbVariantList());
		// Clearing closeups here leaves only TYPICAL once it is added below.
		if (ao.isUseOriginal())
			cv.clear();
		if (!engine.isMakeImages())
			cv.clear();
		// Removes the first entry equal to a 1x variant in the engine's output format before
		// TYPICAL is added; the match relies on Variant.equals.
		Variant dup = new Variant(1f, engine.getOutputFormat());
		cv.remove(dup);
		tv.remove(dup);
		cv.add(Variant.TYPICAL);
		tv.add(Variant.TYPICAL);
		Collections.sort(cv);
		Collections.sort(tv);
		// distinct keeps the first of any equal entries, so the sorted order survives;
		// computeRenditions needs both final lists already set.
		closeupVariants = cv.stream().distinct().collect(Collectors.toList());
		thumbVariants = tv.stream().distinct().collect(Collectors.toList());
		computeRenditions();
	}

	private static BufferedImage addDebugText(BufferedImage im, Scope locals, Rendition r, String text, int size, int shadowDistance) {
		BufferedImage copy = im;
		// The image is copied only when the debugVariants system property is "true", so the image
		// that feeds the next scaling pass is never stamped. Otherwise the input instance is
		// returned unchanged. It also writes "scale" into the shared locals.
		if ("true".equals(System.getProperty("debugVariants"))) {
			copy = GraphicsUtilities.duplicate(im);
			TextFilter tf = new TextFilter();
			tf.setSize(size);
			tf.setText(text);
			tf.setShadowDistance(shadowDistance);
			tf.setStrengthPercent(100);
			tf.setColor(Color.white);
			tf.setShadowColor(new Color(0, 0, 0, 50));
			tf.setAlign(Alignment.center);
			tf.setValign(VerticalAlignment.center);
			locals.put("scale", r.getVariant().getScale());
			copy = tf.filter(copy, locals);
		}
		return copy;
	}

	/**
	 * Static, so all renderers share one color profile filter.
	 */
	private static final ColorProfileFilter colorProfileFilter = new ColorProfileFilter();

	public Dimension getLargestCloseupDimension(final Dimension maxBounds) {
		// The engine's image scale is applied to imageDim, then the first closeup rendition's
		// variant scales the result.
		Dimension bounds = getScaledDim(imageDim, engine.getImageScale());
		return closeupRenditions.get(0).getVariant().getScaledDimension(bounds);
	}

	BufferedImage processCloseups(BufferedImage inputImage, final ColorModel colorModel, FilterPipeline filterPipeline, File outputDir) throws IOException {
		// Web locations get no closeup renditions unless the skin asks for web location slides;
		// the input comes back as is.
		if (ao.getCategory() == Category.webLocation && !engine.getSkinProperties().isMakeWebLocationSlides())
			return inputImage;
		// Filter locals go into a fresh Scope pushed onto the object's variables.
		Scope locals = ao.getVars().push(new Scope());
		BufferedImage typical = null;
		BufferedImage im = inputImage;
		Dimension bounds = getScaledDim(imageDim, engine.getImageScale());
		boolean filtersProcessed = false;

		for (Rendition r : closeupRenditions) {
			// Each pass scales the previous pass's result, not the input, matching how
			// computeRenditions carries newDim forward.
			im = engine.scaleToFit(im, r.getVariant().getScaledDimension(bounds), engine.getScalingMethod());

			// Color profile and filter stages 2 and 3 run once, on the first rendition; later
			// renditions are scaled-down copies of that filtered image. intermediateImage captures
			// the output before stage 3.
			if (!filtersProcessed) {
				if (colorModel != null)
					im = colorProfileFilter.filter(colorModel, im, locals);
				im = engine.processFilters(filterPipeline, im, ao, locals, 2, r.getVariant().getScale());
				intermediateImage = im;
				im = engine.processFilters(filterPipeline, im, ao, locals, 3, r.getVariant().getScale());
				filtersProcessed = true;
			}
			// The typical image is returned to the caller rather than saved here.
			if (r.getVariant() == Variant.TYPICAL) {
				typical = im;
			} else {
				BufferedImage copy = addDebugText(im, locals, r, r.getVariant().getScale() + "x: " + r.getWidth() + " x " + r.getHeight() + " (" + r.getFormat() + ")", 24, -5);
				// Non-typical closeups are saved asynchronously on the worker pool, so this method
				// may return before the files exist. Save failures are logged, not thrown.
				IO.workerPool.submit(() -> {
					try {
						FileFilters.saveImage(copy, new File(outputDir, r.getName()), r.getFormat().getExtension(), engine, null);
					} catch (IOException ex) {
						Logger.getLogger(ImageRenderer.class.getName()).log(Level.SEVERE, null, ex);
					}
				});
			}
		}

		return typical;
	}

	public BufferedImage getAndResetIntermediateImage() {
		BufferedImage im = intermediateImage;
		// Clearing the field lets the image be released; a second call returns null.
		intermediateImage = null;
		return im;
	}

	BufferedImage processThumbs(BufferedImage inputImage, ColorModel colorModel, File repFile, FilterPipeline filterPipeline, File outputDir) throws IOException {
		// Unlike processCloseups, filter locals go straight into the object's own variables.
		Scope locals = ao.getVars();
		BufferedImage typical = null;
		BufferedImage im = inputImage;
		// Folder images use filter stages 6 and 7 instead of 4 and 5.
		boolean isFolderImage = ao.isFolder() && engine.folderThumbDim != null;

		// Stage 4 (or 6) runs once on the unscaled input, before any thumb scaling.
		im = engine.processFilters(filterPipeline, im, ao, locals, isFolderImage ? 6 : 4);
		boolean filtersProcessed = false;

		Dimension bounds = getScaledDim(thumbDim, engine.getThumbScale());
		for (Rendition r : thumbRenditions) {
			im = engine.scaleToFit(im, r.getVariant().getScaledDimension(bounds), engine.getScalingMethod());

			if (!filtersProcessed) {
				im = colorProfileFilter.filter(colorModel, im, locals);
				im = engine.processFilters(filterPipeline, im, ao, locals, isFolderImage ? 7 : 5, r.getVariant().getScale());

				// Superimpose the play icon on video thumbnails
				if (engine.isSuperimposeFilmIcon() && repFile.exists() && ao.getCategory() == Category.video) {
					Map<String, Object> filterVars = new HashMap<>();
					filterVars.put("engine", engine);
					filterVars.put("stage", 5);
					filterVars.put("scale", r.getVariant().getScale() * engine.getScaleForStage(5));
					im = playSuperimposeFilter.filter(im, filterVars);
				}

				filtersProcessed = true;
			}
			if (r.getVariant() == Variant.TYPICAL) {
				typical = im;
			} else {
				BufferedImage copy = addDebugText(im, locals, r, r.getVariant().getScale() + "x (" + r.getFormat() + ")", 14, 2);
				// Thumbs are saved synchronously, unlike closeups.
				FileFilters.saveImage(copy, new File(outputDir, r.getName()), r.getFormat().getExtension(), engine, null);
			}
		}

		return typical;
	}

	Dimension getMaxCloseupDimension(Dimension imageDim) {
		// Uses the scale of the first variant in sorted order.
		return getScaledDim(imageDim, closeupVariants.get(0).getScale());
	}

	Dimension getMaxThumbDimension(Dimension thumbDim) {
		return getScaledDim(thumbDim, thumbVariants.get(0).getScale());
	}


	private OutputFormat resolveType(Variant v) {
		// The variant's own format wins; otherwise the engine's output format is used.
		OutputFormat imageType = v.getFormat();
		if (imageType == null)
			imageType = engine.getOutputFormat();
		return imageType;
	}


	private void computeRenditions() {
		closeupRenditions = new ArrayList<>();
		thumbRenditions = new ArrayList<>();
		boolean isFolderImage = ao.isFolder() && engine.folderThumbDim != null;
		// Folder images take their variables and filter list from the folder itself; other objects
		// use the representing object.
		rep = ao.getRepresentingAlbumObject(true);
		if (rep == null)
			rep = ao;
		AlbumObject use = isFolderImage ? ao : rep;
		Scope vars = use.getVars();
		imageDim = AlbumBean.getImageDim(vars);
		thumbDim = isFolderImage ? AlbumBean.getFolderThumbDim(vars) : AlbumBean.getThumbDim(vars);
		Dimension newDim = null;
		try {
			// An IOException is swallowed here and leads to the missing-dimension exception below.
			newDim = ao.getSize();
		} catch (IOException e) {}
		if (newDim == null)
			throw new IllegalArgumentException("Dimension information missing from " + ao);
		Dimension origDim = newDim, closeupDim = newDim;
		FilterPipeline filterPipeline = null;
		FilterList stack = (FilterList) use.getProperties().get("filterList");
		if (stack != null)
			filterPipeline = new FilterPipeline(stack);

		Dimension maxImageDim = getScaledDim(imageDim, engine.getImageScale()),
		    maxThumbDim = getScaledDim(thumbDim, engine.getThumbScale());
		Dimension intermediateDim = null;
		boolean filtersProcessed = false;

		// Stage 1 is sized on the original dimensions using TYPICAL.
		newDim = engine.getFilteredSize(filterPipeline, Variant.TYPICAL, newDim, vars, 1);

		for (Variant v : closeupVariants) {
			// newDim carries the stage-3 size into the next variant, as the scaled image does
			// during rendering. closeupDim holds the stage-3 size, which is the rendition's own
			// size.
			newDim = closeupDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, v.getScaledDimension(maxImageDim));
			// As in processCloseups, stages 2 and 3 are sized only for the first variant.
			if (!filtersProcessed) {
				newDim = engine.getFilteredSize(filterPipeline, v, newDim, vars, 2);
				closeupDim = engine.getFilteredSize(filterPipeline, v, newDim, vars, 3);
				filtersProcessed = true;
			}

			// TYPICAL is always in the list, so intermediateDim ends up non-null. It includes the
			// stage-2 size only when TYPICAL is the first variant.
			if (v == Variant.TYPICAL)
				intermediateDim = newDim;
			newDim = closeupDim;

			Rendition toAdd = new Rendition(ao, closeupDim, resolveType(v), v, engine.isLinkInternally(ao));
			// Duplicates are detected through Rendition.equals, so equal renditions are kept only
			// once.
			if (!closeupRenditions.contains(toAdd))
				closeupRenditions.add(toAdd);
		}

		// The thumb pipeline starts from the typical closeup size before stage 3.
		newDim = intermediateDim;

		Dimension max = getMaxThumbDimension(maxThumbDim);
		// Do we get a bigger image than what the thumbnail filter chain can handle?
		// The image may already have been rendered by the most demanding closeup dim.
		// In that case we still need a full size image to lead into the thumb pipeline.
		if (intermediateDim.width < max.width || intermediateDim.height < max.height)
			newDim = origDim;

		filtersProcessed = false;
		// Stage 4 (or 6) is sized once on the starting size before the thumb loop.
		newDim = engine.getFilteredSize(filterPipeline, Variant.TYPICAL, newDim, vars, isFolderImage ? 6 : 4);

		for (Variant v : thumbVariants) {
			newDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, v.getScaledDimension(maxThumbDim));
			if (!filtersProcessed) {
				newDim = engine.getFilteredSize(filterPipeline, v, newDim, vars, isFolderImage ? 7 : 5);
				filtersProcessed = true;
			}

			// Thumb renditions belong to the folder or the representing object, whereas closeup
			// renditions belong to ao.
			Rendition toAdd = new Rendition(use, newDim, resolveType(v), v, engine.isLinkInternally(use));
			if (!thumbRenditions.contains(toAdd))
				thumbRenditions.add(toAdd);
		}
	}

	public List<Rendition> getCloseupRenditions() {
		return closeupRenditions;
	}

	public List<Rendition> getThumbRenditions() {
		return thumbRenditions;
	}

	public List<Rendition> getCloseupRenditions(OutputFormat format) {
		// Formats are compared by identity of the enum constant.
		return closeupRenditions.stream().filter(r -> r.getFormat() == format).collect(Collectors.toList());
	}

	public List<Rendition> getThumbRenditions(OutputFormat format) {
		return thumbRenditions.stream().filter(r -> r.getFormat() == format).collect(Collectors.toList());
	}

	/**
	 * Get the Rendition of variant "typical" from a list of renditions.
	 */
	public static Rendition getTypical(List<Rendition> renditions) {
		for (Rendition r : renditions)
			if (r.getVariant() == Variant.TYPICAL)
				return r;
		// Raised when no rendition in the list carries TYPICAL.
		throw new RuntimeException("No typical rendition found");
	}

	/**
	 * Strip out rendition of variant "typical" from a list of renditions.
	 */
	public static List<Rendition> stripTypical(List<Rendition> renditions) {
		return renditions.stream().filter(r -> r.getVariant() != Variant.TYPICAL).collect(Collectors.toList());
	}

	public static String buildSrcset(List<Rendition> renditions, String typicalPath) {
		if (renditions != null) {
			// Each entry is the typical file's parent path plus the encoded name, a space and the
			// width with "w", joined by commas without spaces. A null list gives null.
			String parentPath = IO.parentPath(typicalPath);
			StringJoiner sj = new StringJoiner(",");
			for (Rendition r : renditions)
				sj.add(parentPath + r.getEncodedName() + " " + r.getWidth() + "w");
			return sj.toString();
		} else {
			return null;
		}
	}

	private void deleteUnusedVariants(NavigableMap<String, CachedFile> contents, List<Rendition> renditions) throws IOException {
		// Nothing to delete for objects without a displayable image
		if (!ao.hasDisplayableImage())
			return;

		Set<String> keep = renditions.stream().map(Rendition::getName).collect(Collectors.toSet());
		// Folders match on their full name; files match on their name without extension.
		String prefix = ao.isFolder() ? ao.getName() : IO.baseName(ao.getName());
		// In a sorted map, keys sharing the prefix sit together starting at the prefix, so the
		// loop can stop at the first key that does not start with it.
		for (String candidate : contents.navigableKeySet().tailSet(prefix, true)) {
			if (!candidate.startsWith(prefix))
				break;
			// A file is deleted only when it is not a current rendition, is a variant name or
			// shares the base name, and has an extension of some output format. With keep
			// {foo-800w.jpg}, the file foo-400w.jpg would be deleted.
			if (!keep.contains(candidate) && (isVariant(candidate, this.ao) || isSameBase(candidate, this.ao))) {
				String ext = IO.extensionOf(candidate).toLowerCase();
				for (OutputFormat format : OutputFormat.values())
					if (format.getAllExtensions().contains(ext)) { // Also delete old "jpeg" and "jpe" extensions
						File toDelete = contents.get(candidate);
						toDelete.delete();
					}
			}
		}
	}

	void deleteUnusedVariants(NavigableMap<String, CachedFile> thumbsContents, NavigableMap<String, CachedFile> slidesContents) throws IOException {
		// Thumb renditions are checked against the thumbs folder and closeups against the slides
		// folder.
		deleteUnusedVariants(thumbsContents, thumbRenditions);
		deleteUnusedVariants(slidesContents, closeupRenditions);
	}

	/**
	 * List existing image variants for a given typical image.
	 */
	static List<File> listVariantsFor(File typicalFile) {
		File[] content = typicalFile.getParentFile().listFiles();
		ArrayList<File> files = new ArrayList<>();
		// listFiles returns null when the parent is not a readable directory; the result is then
		// an empty list.
		if (content != null) {
			for (File f : content)
				if (isVariant(f.getName(), typicalFile.getName()))
					files.add(f);
		}
		return files;
	}

	/**
	 * A variant starts with the typical base name (name without extension) followed by a "-&lt;width&gt;w" suffix,
	 * then dot and format.
	 * <p>
	 * foo-25w.jpg
	 */
	public static boolean isVariant(String testName, String typicalName) {
		String baseName = IO.baseName(typicalName);
		// nameRoot cuts at the last dash, so a typical name of my-pic.jpg with test name
		// my-pic-25w.jpg gives root my-pic, which equals the base name.
		String root = nameRoot(testName);

		return root.equals(baseName) && variantPattern.matcher(testName).matches();
	}

	/**
	 * A variant starts with the typical base name (name without extension) followed by a "-&lt;width&gt;w" suffix,
	 * then dot and format.
	 * <p>
	 * foo-25w.jpg
	 */
	public static boolean isVariant(String testName, AlbumObject typicalAO) {
		String baseName = IO.baseName(typicalAO);
		String root = nameRoot(testName);

		return root.equals(baseName) && variantPattern.matcher(testName).matches();
	}

	/**
	 * Returns true if testName has the same base name as typicalAO
	 * @param testName the name to test against typicalAO
	 * @param typicalAO the reference album object
	 */
	public static boolean isSameBase(String testName, AlbumObject typicalAO) {
		return IO.baseName(testName).equals(IO.baseName(typicalAO));
	}

	/**
	 * Returns true if the name root of testName (without extension) matches the name root of typicalName.
	 */
	public static boolean isSameRoot(String testName, String typicalName) {
		// Only testName has its extension stripped; typicalName is used as given.
		return nameRoot(IO.baseName(testName)).equals(nameRoot(typicalName));
	}

	/**
	 * Get the root part of an otherwise stripped name (without extension).
	 */
	public static String nameRoot(String name) {
		int dashIndex = name.lastIndexOf('-');
		// For example, "foo-25w" gives "foo", and a name without a dash is returned whole.
		return dashIndex > -1 ? name.substring(0, dashIndex) : name;
	}

	/**
	 * Get the suffix part of an otherwise stripped name (without extension).
	 */
	public static String nameSuffix(String name) {
		int dashIndex = name.lastIndexOf('-');
		// The suffix keeps its dash, so "foo-25w" gives "-25w"; a name without a dash gives "".
		return dashIndex > -1 ? name.substring(dashIndex) : "";
	}

	private boolean isDirty(File typicalFile, Map<String, CachedFile> contents, List<Rendition> renditions) {
		// Output is dirty as soon as any expected rendition file is missing; otherwise the
		// timestamp check decides.
		for (Rendition r : renditions)
			if (!contents.containsKey(r.getName()))
				return true;

		return isDirty(typicalFile, this.ao);
	}

	/**
	 * Decide whether the dest file is dirty with respect to original objects (and their representations)
	 */
	private static boolean isDirty(File dest, AlbumObject source) {
		long destLastMod = dest.lastModified();
		// lastModified returns 0 for a missing file, which counts as dirty.
		if (destLastMod == 0L)
			return true;
		try {
			ViewSupport vs = new ViewSupport(source);
			Map<String, Object> vprops = vs.getProperties();
			AlbumObject rep = source.getRepresentingAlbumObject(true);
			if (rep != null) {
				String repPath = rep.getPathFromRoot();
				// Output is stale when the representing object differs from the one recorded in
				// the view's lastRepresentingObject property.
				if (!repPath.equals(vprops.get("lastRepresentingObject")))
					return true;
			}
		} catch (IllegalArgumentException e) {
			// ignore
		}
		long lastMod = source.getMetaLastModified();
		File rep = source.getRepresentingImageFile();
		long repLastMod = rep != null ? rep.lastModified() : 0L;
		// The newer of the metadata time and the representing image file's time is compared with
		// the output's time.
		lastMod = Math.max(lastMod, repLastMod);
		return lastMod > destLastMod;
	}

	boolean isThumbsDirty(File typicalThumbFile, Map<String, CachedFile> thumbsContents) {
		return isDirty(typicalThumbFile, thumbsContents, thumbRenditions);
	}

	boolean isCloseupsDirty(File typicalCloseupFile, Map<String, CachedFile> slidesContents) {
		return isDirty(typicalCloseupFile, slidesContents, closeupRenditions);
	}
}
