/*
 * Starts reading a file's current bytes on the worker pool as soon as the page is created. Later,
 * new text is encoded and compared with those bytes. The file is written only when they differ,
 * and the result reports whether a write happened. The Bg variants run the same check and write on
 * the pool and print any IOException instead of throwing it.
 */
package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import net.milenix.util.Profiler;

import se.dradedex.milenix.MileNix;

public class TargetPage {
	private final File file;
	private final Future <byte[]> existingContent;
	
	public TargetPage(File file) {
		this.file = file;
		// The read runs while the caller builds the new content, so the comparison usually needs
		// no extra wait.
		existingContent = IO.workerPool.submit(() -> IO.readBytes(file));
	}

	public boolean writeChanges(String newContent, Charset charset) throws IOException {
		try (Profiler.Sample sample = Profiler.profile("Writing pages")) {
			byte[] outBytes = newContent.getBytes(charset);

			try {
				// If the old content could not be read or the wait was interrupted, the comparison
				// is skipped and the file is written.
				if (Arrays.equals(outBytes, existingContent.get()))
					return false;
			} catch (InterruptedException | ExecutionException ignored) {
			}

			if (MileNix.logger.isLoggable(Level.FINE))
				System.out.println("Writing page "+ file);

			IO.writeBytes(outBytes, file);

			return true;
		}
	}

	public boolean writeChanges(String newContent, String charsetName) throws IOException {
		return writeChanges(newContent, Charset.forName(charsetName));
	}

	/**
	 * The returned Future completes with null, and an IOException reaches only standard error.
	 */
	public Future writeChangesBg(String newContent, Charset charset) {
		return IO.workerPool.submit(() -> {
			try {
				writeChanges(newContent, charset);
			} catch (IOException ex) {
				System.err.println("Error writing "+ file + ": "+ ex.toString());
			}
		});
	}

	public Future writeChangesBg(String newContent, String charsetName) {
		return writeChangesBg(newContent, Charset.forName(charsetName));
	}
}
