package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;

/**
 * Accepts the files and directories that should be included in the
 * web album.
 */
public class AlbumFileFilter implements FileFilter, Serializable {
	private String outputPath;
	private Set ignoreDirs = new HashSet();
	private Pattern ignorePattern;
	private Pattern includePattern;
	
	String pageExtension;
	
	// When true, control files (.jap, .properties, .milenix, albumfiles.txt) are rejected
	private boolean ignoreControlFiles = true;
	
	
	public boolean isIgnoreControlFiles() {
		return ignoreControlFiles;
	}
	public void setIgnoreControlFiles(boolean ignoreControlFiles) {
		this.ignoreControlFiles = ignoreControlFiles;
	}
	public Set<String> getIgnoreDirs() {
		return ignoreDirs;
	}
	
	private static boolean containsPath(String dir, String path) {
		if (path.equals(dir)) return true;
		String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
		return path.startsWith(prefix);
	}
	
	public AlbumFileFilter(AlbumBean engine) {
		this(engine, engine.getInterpretedOutputDirectory(), engine.getIgnorePattern());
	}

	public AlbumFileFilter(AlbumBean engine, File outputDir, String ignorePattern) {
		pageExtension = engine.getPageExtension();
		if (pageExtension.length()==0) pageExtension = ".html";

		if (outputDir != null) {
			outputPath = outputDir.getAbsolutePath();
			ignoreDirs.add(engine.getResourceDirectory().toLowerCase());
			ignoreDirs.add("gifs".toLowerCase());
			ignoreDirs.add(engine.getThumbnailDirectory().toLowerCase());
			ignoreDirs.add(engine.getSlideDirectory().toLowerCase());
			ignoreDirs.add(engine.getHiResDirectory().toLowerCase());
		}
		this.ignorePattern = Pattern.compile(ignorePattern,Pattern.CASE_INSENSITIVE);
		String ip = engine.getIncludePattern();
		if (ip != null && ip.length()>0) {
			this.includePattern = Pattern.compile(engine.getIncludePattern(),Pattern.CASE_INSENSITIVE);
		}
	}
	
	/**
	 * Accepts directories that are not output subdirectories, files matching
	 * the include pattern if one is set, and otherwise supported files or
	 * files with an icon.
	 */
	public boolean accept(File file) {
		String name = file.getName();
		//the matcher is instantiated here to keep the instance threadsafe
		Matcher m = ignorePattern.matcher(name);
		
		//control files
		if (name.endsWith(".jap") || name.endsWith(".properties") || name.equals(".milenix") || name.equals("albumfiles.txt")) {
			return ignoreControlFiles ? false : true;
		}
		
		//filtering by ignore pattern and page extension
		if (m.matches() || name.endsWith(pageExtension)) {
			return false;
		} 
		
		//directories are accepted unless they are output subdirectories or contain the output directory
		if (file.isDirectory()) {
			if (outputPath==null || ignoreDirs.contains(name.toLowerCase()) 
					|| containsPath(file.getAbsolutePath(), outputPath)) {
				return false;
			}
			
			return true;
		}
		
		if (includePattern != null) {
			Matcher im = includePattern.matcher(name);
			if (im.matches()) {
				return true;
			} else {
				return false;
			}
		}
		
		//file did not match ignore pattern
		//so we check if it's supported
		//or if not supported, if it has an icon
		if (file.exists()) {
			if (!FileFilters.isFileSupported(file)) {
				return FileFilters.hasIcon(file);
			}
		}
		
		return true;
	}
}
