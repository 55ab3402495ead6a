package se.dradedex.milenix;

import java.io.File;
import java.util.EventObject;

/**
 * Progress event of album making (and of uploads and deletions), telling which file of which
 * directory is being processed. A listener may ask the processing to stop with abortProcessing.
 */
public class AlbumBeanEvent extends EventObject {
	public File dir;
	public String directory;
	public String msg;
	public int imageNum;
	public int imageSum;
	public int processedFiles;
	public int totalFiles;
	private boolean abort = false;

	public AlbumBeanEvent(Object source, File dir, String directory, String msg, int imageNum, int imageSum, int processedFiles, int totalFiles) {
		this(source, directory, msg, imageNum, imageSum, processedFiles, totalFiles);
		this.dir = dir;
	}

	public AlbumBeanEvent(Object source, String directory, String msg, int imageNum, int imageSum, int processedFiles, int totalFiles) {
		super(source);
		this.directory = directory;
		this.msg = msg;
		this.imageNum = imageNum;
		this.imageSum = imageSum;
		this.processedFiles = processedFiles;
		this.totalFiles = totalFiles;
	}

	/**
	 * Only sets a flag; the processing code has to poll isAborted to actually stop.
	 */
	public void abortProcessing() {
		abort = true;
	}

	public boolean isAborted() {
		return abort;
	}

	public int getProcessedFiles() {
		return processedFiles;
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	/**
	 * @return the ordinal number of the file being processed, counting from one
	 */
	public int getProcessingCount() {
		return Math.min(processedFiles + 1, totalFiles);
	}
}
