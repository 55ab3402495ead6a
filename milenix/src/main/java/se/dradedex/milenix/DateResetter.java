/*
 * Keeps a map from files to wanted last-modified times and retries File.setLastModified on each
 * every half second in one daemon thread, dropping each entry once it succeeds. addFile starts the
 * thread when none is registered; the thread clears its own registration and ends when the map
 * empties or it is interrupted. Map changes and thread start and stop are synchronized on the
 * files map.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Retries setting the last modified date of files in a background thread until it succeeds.
 */
class DateResetter implements Runnable {
	/**
	 * Keys are files, values the wanted time in milliseconds as Long; the map is also the lock.
	 */
	Map files = new HashMap();
	Thread resetThread = null;
	public void run() {
		try {
			// The loop runs only while this thread is the registered one; clearing resetThread
			// stops it after the current sleep.
			while (resetThread == Thread.currentThread()) {
				Thread.sleep(500);
				synchronized (files) {
					Iterator it = files.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry e = (Map.Entry)it.next();
						File f = (File)e.getKey();
						Long l = (Long)e.getValue();
						System.out.println("Attempting on "+f.getName());
						if (f.setLastModified(l.longValue())) {
							it.remove();
							System.out.println("We succeeded");
						}
					}
					// Cleared under the lock, so the next addFile sees null and starts a fresh
					// thread.
					if (files.isEmpty()) resetThread = null;
				}
			}
		} catch (InterruptedException ex) {
			// Interrupted: stop retrying
		} finally {
			synchronized (files) {
				// Cleared only if still this thread, so a newer thread's registration is kept.
				if (resetThread == Thread.currentThread()) resetThread = null;
			}
			System.out.println("Quitting thread");
		}
	}
	public boolean addFile(File f, long lastModified) {
		synchronized (files) {			
			// A file already pending keeps its first time and the call returns false.
			if (files.containsKey(f)) return false;
			files.put(f, new Long(lastModified));			
			if (resetThread == null) {
				resetThread = new Thread(this, "FileDateResetter");
				// A daemon thread does not keep the JVM running when pending files remain.
				resetThread.setDaemon(true);
				resetThread.start();
				System.out.println("Starting thread");
			}
		}
		return true;
	}
}
