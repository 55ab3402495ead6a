/*
 * Mirrors a set of files, given as URLs under local names, into a cache folder, and can copy that
 * folder on to a target folder. A JSON db in the cache folder maps each name to a last-modified
 * time, in a primary section for the cache and a target section for the sync target. add registers
 * names. refresh deletes cached files no longer registered and fetches every registered file in
 * parallel. syncTo copies new or newer cached files to a target and deletes the ones gone from the
 * cache. After changing the db sections these methods call saveDB, which rewrites or deletes the
 * db file.
 */
package net.milenix.util;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.PermissionDeniedException;

/**
 * A simple disk cache that stores the cache in a folder, assuming the cache is not used in any
 * other way. A cache db will be created, containing names and last modified time stamps for each
 * cached file. The last modified time stamp will be updated if the cache is used to sync files to
 * some dest folder. If the db is missing, the cache will still work and files will be cached, but
 * synchronization between source and target folders won't work.
 */
public class DiskCache {
    /**
     * Read buffer size for downloads, 256 KiB.
     */
    private static final int BUFSIZE = 1024 * 256;
    private static final String DEFAULT_DB_NAME = "diskcache.json";
    private static final String PRIMARY_KEY = "primary";
    private static final String TARGET_KEY = "target";
    private File cacheDir;
    private String dbName;
    /**
     * Set by refresh only for failures whose local file does not exist, and reset to null at the
     * start of each refresh.
     */
    private DCException lastException;
    private Consumer<DCException> errorHandler;

    @SuppressWarnings("serial")
    public static class DCException extends IOException {
        private URL url;
        private File localFile;

        public DCException(URL url, File localFile, Throwable cause) {
            super("Error downloading " + url + " to " + localFile, cause);
            this.url = url;
            this.localFile = localFile;
        }

        public URL getURL() {
            return url;
        }

        public File getLocalFile() {
            return localFile;
        }

        public void showDialog(Component parent) {
            Debug.showFriendlyErrorDialog(parent, this);
        }
    }

    /**
     * Names registered by add, mapped to their sources; refresh makes the cache match this set,
     * and a later add with the same name replaces the earlier URL.
     */
    private Map<String, URL> urlsByName = new HashMap<>();
    /**
     * The whole db; primaryContents and targetContents are the section objects stored inside it,
     * so changes made to them are what saveDB writes.
     */
    private JsonObject db = new JsonObject();
    private JsonObject primaryContents;
    private JsonObject targetContents;

    public DiskCache(File primaryCacheDir) {
        this(primaryCacheDir, DEFAULT_DB_NAME);
    }

    @SuppressWarnings("unchecked")
    public DiskCache(File primaryCacheDir, String dbName) {
        this.cacheDir = primaryCacheDir;
        // A name without any dot gets .json appended: "cache" becomes "cache.json", while "my.db"
        // stays as is.
        if (dbName.indexOf('.') == -1)
            dbName += ".json";
        this.dbName = dbName;
        File dbFile = new File(primaryCacheDir, dbName);
        if (dbFile.exists()) {
            // A missing or unreadable db leaves db as an empty object; a failed read is only
            // logged, so the cache starts without recorded times.
            try (Reader r = new FileReader(dbFile, Charset.forName("UTF8"))) {
                db = (JsonObject) Jsoner.deserialize(r);
            } catch (IOException | JsonException ex) {
                Logger.getLogger(DiskCache.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        primaryContents = (JsonObject) db.get(PRIMARY_KEY);
        targetContents = (JsonObject) db.get(TARGET_KEY);
        // Both sections are created and put into db when absent, so later code can use them
        // without null checks.
        if (primaryContents == null) {
            primaryContents = new JsonObject();
            db.put(PRIMARY_KEY, primaryContents);
        }
        if (targetContents == null) {
            targetContents = new JsonObject();
            db.put(TARGET_KEY, targetContents);
        }
    }

    public void onError(Consumer<DCException> errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * A malformed string is reported as an unchecked RuntimeException.
     */
    public DiskCache add(String url) {
        try {
            return add(new URL(url), null);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public DiskCache add(URL url) {
        return add(url, null);
    }

    public DiskCache add(URL url, String localName) {
        // Without a local name the URL's decoded last path segment is used, so two URLs ending in
        // the same file name share one entry and the later one wins.
        if (localName == null)
            localName = getName(url);
        urlsByName.put(localName, url);
        return this;
    }

    public DiskCache add(File file) {
        return add(file, null);
    }

    public DiskCache add(File file, String localName) {
        try {
            return add(file.toURI().toURL(), localName);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex); // Shouldn't happen
        }
    }

    public int size() {
        return urlsByName.size();
    }

    public void clear() {
        urlsByName.clear();
    }

    public void refresh() throws DCException {
        refresh(false);
    }

    public void refresh(boolean abortOnError) throws OperationAbortedException, DCException {
        // Remove any files in the cache that we don't want any more
        cacheDir.mkdirs();
        // Cleanup works from the db's primary section, so files on disk that were never recorded
        // there are not deleted.
        Map<String, File> contents = getContents();
        contents.entrySet().stream().forEach(e -> {
            if (!urlsByName.containsKey(e.getKey())) {
                e.getValue().delete();
                primaryContents.remove(e.getKey());
            }
        });
        saveDB();

        // Copy each file from server to the primary cache
        lastException = null;
        // Downloads run in parallel, and the error handler is called on those worker threads, once
        // per failed file.
        urlsByName.entrySet().parallelStream().forEach(e -> {
            try {
                cacheFile(e.getValue(), new File(cacheDir, e.getKey()));
            } catch (IOException ex) {
                File localFile = new File(cacheDir, e.getKey());
                DCException dce = new DCException(e.getValue(), localFile, ex);
                // If the file already exists, presume it's ok and don't remember the problem
                if (!localFile.exists())
                    lastException = dce;
                if (errorHandler != null)
                    errorHandler.accept(dce);
            } finally {
                // Saving after each file, whether it succeeded or not, keeps the db current even
                // when later files fail.
                saveDB();
            }
        });
        // All files have been attempted by now. With abortOnError a failure surfaces as
        // OperationAbortedException with the same message; otherwise the recorded DCException is
        // thrown.
        if (abortOnError && lastException != null) {
            throw new OperationAbortedException(lastException.getMessage());
        }
        if (lastException != null)
            throw lastException;
    }

    public DCException getLastException() {
        return lastException;
    }

    private static String getName(URL u) {
        // Keep this simple, we don't care about args
        String path = u.getPath();
        String name = path;
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex != -1)
            name = path.substring(slashIndex + 1);
        // Decode the url-encoded name as UTF8
        return URLDecoder.decode(name, Charset.forName("UTF8"));
    }

    public Map<String, File> getContents() {
        return getContents(cacheDir, primaryContents);
    }

    public void syncTo(File targetDir) throws IOException {
        targetDir.mkdirs();
        // Target files recorded in the target section whose names are no longer in the primary
        // section are deleted; then each cached file is copied when the target section lacks it or
        // its target copy is older.
        Map<String, File> src = getContents();
        Map<String, File> dest = getContents(targetDir, targetContents);
        dest.entrySet().forEach(e -> {
            if (!src.containsKey(e.getKey())) {
                e.getValue().delete();
                targetContents.remove(e.getKey());
            }
        });
        saveDB();
        for (Map.Entry<String, File> e : src.entrySet()) {
            File targetFile = dest.get(e.getKey());
            // A recorded target file that is missing on disk has lastModified 0, so it is copied
            // again.
            if (targetFile == null || targetFile.lastModified() < e.getValue().lastModified()) {
                try {
                    IO.copyFile(e.getValue(), new File(targetDir, e.getKey()));
                    // The target section records the source file's time, not the copy's.
                    targetContents.put(e.getKey(), e.getValue().lastModified());
                } catch (FileNotFoundException ex) {
                    // Can happen if cache is updated while syncing - no worries
                }
            }
        }
        saveDB();
    }

    private File cacheFile(URL url, File dest) throws PermissionDeniedException, IOException {
        // Check if it's a directory, and if so add the file name to it
        if (dest.isDirectory())
            dest = new File(dest, getName(url));

        long lastModified;
        // Local files are copied directly and take the copy's own modification time; any other URL
        // is treated as HTTP and cast to HttpURLConnection.
        if (url.getProtocol().equals("file")) {
            try {
                IO.copyFile(Paths.get(url.toURI()).toFile(), dest, false);
                lastModified = dest.lastModified();
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Sending the existing file's time lets the server answer 304, which returns early
            // without downloading and without touching the db entry.
            if (dest.exists())
                conn.setIfModifiedSince(dest.lastModified());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // getLastModified is 0 when the server sends no Last-Modified header; the downloaded
            // file then keeps its local time.
            lastModified = conn.getLastModified();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return dest;
            }

            // Download it from url to dest
            File tmp = new File(dest.getParentFile(), dest.getName() + ".downloading");
            // Downloading into a ".downloading" sibling and moving it afterwards means dest is
            // only ever replaced by a complete file; failed downloads delete the temporary file.
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                cacheFile(conn, fos);
            } catch (FileNotFoundException ex) {
                // HttpURLConnection signals statuses such as 404 by throwing FileNotFoundException
                // from getInputStream, so a non-200 code here becomes an IOException quoting the
                // server's reply.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    tmp.delete();
                    throw new IOException("Error accessing " + url + ". Server reported "
                        + conn.getResponseCode() + " " + conn.getResponseMessage(), ex);
                }
                // Any other FileNotFoundException from this block is reported as a
                // PermissionDeniedException for dest.
                throw new PermissionDeniedException("Can't write to " + dest, ex);
            } catch (IOException ex) {
                // Aborted or failed download
                tmp.delete();
                throw ex;
            }
            try {
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                tmp.delete();
                throw new IOException("Could not rename " + tmp + " to " + dest, ex);
            }
            // Stamping dest with the server's time makes the next If-Modified-Since request and
            // syncTo's comparisons use that time.
            if (lastModified != 0)
                dest.setLastModified(lastModified);
        }
        // Parallel refresh workers reach this concurrently; the lock on this is the one saveDB
        // holds, so a put never overlaps a save.
        synchronized (this) {
            primaryContents.put(dest.getName(), lastModified);
        }
        return dest;
    }

    private static boolean cacheFile(HttpURLConnection conn, OutputStream out)
        throws IOException {
        try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream())) {

            // getInputStream already throws for some error statuses; this check rejects any other
            // reply that is not 200.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Error accessing " + conn.getURL() + ". Server reported "
                    + conn.getResponseCode() + " " + conn.getResponseMessage());

            // bout is only flushed, not closed; the caller's try-with-resources closes the
            // underlying stream.
            BufferedOutputStream bout = new BufferedOutputStream(out);
            byte[] data = new byte[BUFSIZE];
            int x = 0;

            while ((x = in.read(data, 0, data.length)) >= 0)
                bout.write(data, 0, x);

            bout.flush();
        }
        return true;
    }

    /**
     * Builds a File for every name in the section without checking that the file exists.
     */
    private static Map<String, File> getContents(File dir, JsonObject contents) {
        HashMap<String, File> map = new HashMap<>();
        for (Map.Entry<String, Object> e : contents.entrySet()) {
            map.put(e.getKey(), new File(dir, e.getKey()));
        }
        return map;
    }

    private synchronized void saveDB() {
        File dbFile = new File(cacheDir, dbName);
        // With both sections empty the db file is deleted instead of being written as an empty
        // object.
        if (primaryContents.isEmpty() && targetContents.isEmpty()) {
            dbFile.delete();
        } else {
            try (Writer w = new FileWriter(dbFile, Charset.forName("UTF8"))) {
                db.toJson(w);
            } catch (IOException ex) {
                Logger.getLogger(DiskCache.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
