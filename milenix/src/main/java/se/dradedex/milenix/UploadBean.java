/*
 * Publishes a locally generated album output folder to a remote file system through one
 * RemoteFSDelegate connection, and keeps an AlbumManifest of what the server holds. The connection
 * settings are copied from an AccountProfile before connect(), and baseDirectory then anchors
 * every relative remote path. For an album upload, the remote file list comes from the manifest, a
 * tree listing or a directory walk, in that order of preference. It is compared with the local
 * files to find what to delete and what to skip, and the rest is sent either as one zip stream
 * through a pipe or by parallel workers. The manifest is written back on success and on failure
 * alike. Progress flows through the shared eventObject, processedBytes and totalBytes fields: the
 * bean is its own progress monitor, while the cancelled and fireProgressEvents flags control when
 * listeners are told.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.DiskSpaceEvent;
import info.cqs.remotefs.DiskSpaceListener;
import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Replacer;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Unbound;

/**
 * Holds one remote connection together with the counters of the transfer in progress; each
 * transfer method resets those counters, so transfers on one bean should run one after another.
 */
public class UploadBean implements RemoteFSProgressMonitor, AutoCloseable {

    /**
     * Subfolder under each album folder that holds the re-encoded high-resolution images; the same
     * text is used to recognise such paths, so they are kept when remote-only files are pruned.
     */
    private static final String HI_RES_NAME = "hi-res";

    /**
     * Name of the small file that calcTimeDifference uploads, lists and removes again.
     */
    private static final String TIME_DIFF_TEST_NAME = "timedifftester";

    /**
     * Extension of archives uploaded in one piece; hasZipstreamingSupport checks whether the
     * server unpacks a file with this extension into its entries.
     */
    private static final String AUTOUNZIP_EXTENSION = "zipstream";

    private static final String ZIPPED_ALBUM_NAME = "album." + AUTOUNZIP_EXTENSION;

    private static final String ZIPPED_TEST_NAME = "test." + AUTOUNZIP_EXTENSION;

    /**
     * Remote listing read by getFileTree. Each line holds the rights, four skipped fields, the
     * size, a yyyyMMddHHmmss timestamp, two skipped fields and then the path from the root.
     */
    private static final String FILETREE_NAME = ":filetree";

    /**
     * Name of the recovery archive that uploadLifeboat writes into the album's remote folder.
     */
    static final String LIFEBOAT_NAME = "lifeboat.zip";

    /**
     * Listener lists are copy-on-write: add and remove replace the whole Vector under the bean's
     * lock, and each fire method loops over the reference it read, so a change made during firing
     * does not affect the loop already running.
     */
    private transient Vector uploadListeners;

    private transient Vector albumBeanListeners;

    /**
     * Created when the field is initialised, so the constructor can already register its disk
     * space listener on it.
     */
    private RemoteFSDelegate remoteFSBean = RemoteFSBean.createInstance();

    /**
     * Bytes finished before the current file; bytesTransferred adds the delegate's per-file count
     * to this to report overall progress.
     */
    long processedBytes;

    private long totalBytes;

    private int processedFiles;

    private int totalFiles;

    /**
     * Quota left during uploadHiresFiles; null turns the quota check off.
     */
    private Long spaceLeft;

    /**
     * Progress event of the current step, replaced by each transfer method; bytesTransferred
     * updates it and cancelUpload aborts it.
     */
    private ProgressEvent eventObject;

    private AlbumBean engine;

    /**
     * Absolute remote folder of the album, set by uploadAlbum; deleteFiles and the hi-res upload
     * resolve paths against it, so uploadHiresFiles needs an album upload to have run on this bean
     * first.
     */
    String remoteAlbumPath;

    /**
     * Server directory reached after connecting and entering the initial path; toAbsolute and
     * toRelative both work against it.
     */
    private String baseDirectory = "";

    private String ftpServer = "";

    /**
     * Path part split off the server address by setFtpServer and entered by connect.
     */
    private String initialPath = "";

    private String ftpUser = "";

    private String ftpPassword = "";

    private boolean myjalbum;

    private boolean ftpForceUTF8 = false;

    private TransferProtocol protocol = TransferProtocol.ftp;

    private boolean passiveMode = true;

    private int ftpPort = 21;

    /**
     * Switched off while a putter thread or the hi-res upload runs, so the delegate's byte
     * callbacks do not overwrite the progress reported by the per-file events.
     */
    private boolean fireProgressEvents = true;

    /**
     * Server clock minus local clock in milliseconds, subtracted from remote times. For example,
     * with the server 60000 ms ahead, a remote time of 100000 is recorded as 40000.
     */
    private long timeDifference = 0;

    private AccountProfile account;

    /**
     * Replaces "$absoluteURL" in album.rss before upload; disconnect clears it.
     */
    private String absoluteURL = null;

    private final Stopwatch stopwatch = new Stopwatch();

    /**
     * Written by cancelUpload from another thread and read by the started and finished fire
     * methods, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The web root found on the server by the last connected PathFinder, for accounts without one.
     */
    private String guessedWebRootDirectory = "";

    public String getAbsoluteURL() {
        return absoluteURL;
    }

    public void setAbsoluteURL(String absoluteURL) {
        this.absoluteURL = absoluteURL;
    }

    /**
     * The listener runs for disk space changes reported by the delegate; only a signed-in user's
     * account on the same server as the event triggers a refresh of the remaining space.
     */
    public UploadBean() {
        remoteFSBean.addDiskSpaceListener(new DiskSpaceListener() {

            public void diskSpaceAffected(DiskSpaceEvent e) {
                try {
                    if (SignInManager.getInstance().isSignedIn()) {
                        String userName = SignInManager.getInstance().getUserName();
                        AccountProfile account = AccountManager.getInstance().findMileNixAccountByUserName(userName);
                        if (account != null) {
                            // The account's server name must equal the event's server name
                            // exactly; no case folding or trimming is done here.
                            if (account.getFtpServer().equals(e.serverName)) {
                                // This will trigger update of remaining diskspace
                                MileNixContext.getInstance().getFrame().accountStatusPanel.updateAction.actionPerformed(null);
                            }
                        }
                    }
                } catch (RuntimeException ex) {
                }
            }
        });
    }

    /**
     * Shows a modal dialog where the message is taken from the exception
     *
     * @param owner A component whose frame will be focused when this dialog is displayed.
     * @param ex The exception with the error message to display
     * @param messagePrefix A prefix to the message, can be null
     * @param title The title of the dialog
     */
    public static void showErrorDialog(Component owner, RemoteFSException ex, String messagePrefix, String title) {
        // The prefix is joined with ": ", and the cause's message is preferred over the
        // exception's own, so a wrapped failure shows the underlying text.
        String message = messagePrefix != null ? (messagePrefix + ": ") : "";
        message += ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Runs when the bean is collected and closes a connection that is still open; it does nothing
     * if the bean was already disconnected.
     */
    protected void finalize() throws Throwable {
        if (remoteFSBean.isConnected()) {
            remoteFSBean.disconnect();
        }
    }

    public RemoteFSDelegate getRemoteFS() {
        return remoteFSBean;
    }

    /**
     * Disconnects, so that a bean can be used in a try-with-resources block.
     */
    @Override
    public void close() {
        disconnect();
    }

    /**
     * Sets the engine whose album is uploaded, for the members that do not take a context.
     */
    public void setEngine(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * Asks a running transfer to stop; it ends with an OperationAbortedException at its next file.
     */
    public void cancelUpload() {
        cancelled = true;
        ProgressEvent e = eventObject;
        if (e != null) {
            e.abortProcessing();
        }
    }

    /**
     * The time the last album upload took.
     */
    @Unbound
    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    /**
     * Deletes depth-first. Each entry raises an AlbumBeanEvent so listeners can show it and abort;
     * once the folder is empty, the method steps to its parent so that the folder being removed is
     * not the current directory.
     */
    private void deleteDirectoryRecursively(String remotePath) throws RemoteFSException, IOException {
        remoteFSBean.setDirectory(remotePath);
        String relativeRemotePath = toRelative(remotePath);
        RemoteFile[] files = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
        for (int i = 0; i < files.length; i++) {
            // The event counts each entry as step 0 of 1, so listeners see one step per entry
            // rather than overall progress.
            AlbumBeanEvent eventObject = new AlbumBeanEvent(this, relativeRemotePath, files[i].getName(), 0, 1, 0, 1);
            fireImageProcessingStarted(eventObject);
            // An abort stops the deletion midway, and entries already removed stay removed.
            if (eventObject.isAborted()) {
                throw new OperationAbortedException();
            }
            String fullPath = IO.combinePaths(remotePath, files[i].getName());
            if (files[i].isDirectory()) {
                deleteDirectoryRecursively(fullPath);
            } else {
                remoteFSBean.removeFile(fullPath);
            }
            fireImageProcessingFinished(eventObject);
        }
        remoteFSBean.toParentDirectory();
        remoteFSBean.removeDirectory(remotePath);
    }

    /**
     * The remote folder is removed first; the root folder's publication keys are cleared and saved
     * only if that returned normally, so a failed deletion leaves the project still marked as
     * published.
     */
    public void deleteAlbum(AlbumObject root, String remoteDir) throws ParameterException, RemoteFSException, IOException {
        deleteDirectory(remoteDir);
        AlbumObjectProperties props = root.getProperties();
        props.remove("accountProfileName");
        props.remove("remotePath");
        props.remove("albumURL");
        props.remove("albumId");
        props.remove("lastPublishedDate");
        props.save();
    }

    public void deleteDirectory(String remoteDir) throws ParameterException, RemoteFSException, IOException {
        // An empty path would resolve to baseDirectory itself, that is the whole account root, so
        // it is refused before any remote call.
        if (remoteDir.length() == 0) {
            throw new ParameterException("Cannot delete ftp root (security)");
        }
        String remotePath = toAbsolute(remoteDir);
        // A single removeDirectory succeeds on an empty folder; any failure, such as the folder
        // not being empty, falls back to the recursive delete.
        try {
            remoteFSBean.removeDirectory(remotePath);
        } catch (RemoteFSException ex) {
            deleteDirectoryRecursively(remotePath);
        }
    }

    public void setFtpServer(String newFtpServer) {
        ftpServer = newFtpServer.trim();
        int colonIndex = ftpServer.indexOf("://");
        if (colonIndex != -1) {
            ftpServer = ftpServer.substring(colonIndex + 3);
        }
        int pathIndex = ftpServer.indexOf("/");
        if (pathIndex != -1) {
            initialPath = ftpServer.substring(pathIndex + 1);
            ftpServer = ftpServer.substring(0, pathIndex);
        } else {
            initialPath = "";
        }
    }

    public String getFtpServer() {
        return ftpServer;
    }

    private String getInitialPath() {
        return initialPath;
    }

    public void setFtpPort(final int newFtpPort) throws RemoteFSException {
        ftpPort = newFtpPort;
    }

    public int getFtpPort() throws RemoteFSException {
        return ftpPort;
    }

    /**
     * The user and the password are trimmed, so leading or trailing spaces are never sent; a null
     * argument throws NullPointerException.
     */
    public void setFtpUser(String newFtpUser) {
        ftpUser = newFtpUser.trim();
    }

    public String getFtpUser() {
        return ftpUser;
    }

    public void setFtpPassword(String newFtpPassword) {
        ftpPassword = newFtpPassword.trim();
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public boolean isMyjalbum() {
        return myjalbum;
    }

    public void setMyjalbum(boolean myjalbum) {
        this.myjalbum = myjalbum;
    }

    public boolean isFtpForceUTF8() throws RemoteFSException {
        return ftpForceUTF8;
    }

    public void setFtpForceUTF8(boolean force) throws RemoteFSException {
        ftpForceUTF8 = force;
    }

    public TransferProtocol getProtocol() {
        return protocol;
    }

    @Unbound
    public TransferProtocol getTransferProtocol() {
        return getProtocol();
    }

    public void setProtocol(TransferProtocol protocol) {
        this.protocol = protocol;
    }

    public void setPassiveMode(boolean newPassiveMode) throws RemoteFSException {
        passiveMode = newPassiveMode;
    }

    public boolean isPassiveMode() throws RemoteFSException {
        return passiveMode;
    }

    /**
     * Reads the account's bean properties through BeanBinder and applies them to this bean, so the
     * connection settings come from the profile. The account is kept for PathFinder and
     * savePublishedProperties, and reflection failures are wrapped in a RuntimeException.
     */
    public void setAccountProperties(AccountProfile account) {
        Properties props;
        try {
            props = BeanBinder.getProperties(account);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        BeanBinder.setProperties(this, props);
        this.account = account;
    }

    AccountProfile getAccountProperties() {
        return account;
    }

    /**
     * Every setting is pushed to the delegate before it connects, so changing a setter afterwards
     * does not affect the open connection until the next connect.
     */
    public void connect() throws RemoteFSException, IOException {
        remoteFSBean.setProtocol(getProtocol());
        remoteFSBean.setProgressMonitor(this);
        remoteFSBean.setForceUTF8(isFtpForceUTF8());
        remoteFSBean.setPassiveMode(isPassiveMode());
        remoteFSBean.setPort(getFtpPort());
        remoteFSBean.connect(getFtpServer(), getFtpUser(), getFtpPassword());
        if (initialPath.length() > 0) {
            remoteFSBean.setDirectory(initialPath);
        }
        // Recorded after the initial path is entered, so relative album paths are measured from
        // there rather than from the login directory.
        baseDirectory = remoteFSBean.getDirectory();
    }

    /**
     * The account and absoluteURL are cleared only if the delegate disconnects normally; any
     * exception is swallowed, so close never throws.
     */
    public void disconnect() {
        try {
            remoteFSBean.disconnect();
            account = null;
            absoluteURL = null;
        } catch (Exception ex) {
        }
    }

    /**
     * A failing status query counts as not connected.
     */
    public boolean isConnected() {
        try {
            return remoteFSBean.isConnected();
        } catch (RemoteFSException ex) {
        }
        return false;
    }

    public void testConnection(AlbumBean engine) throws IOException, RemoteFSException {
        remoteFSBean.testConnection(getFtpServer(), getFtpUser(), getFtpPassword());
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Changes directory only when a file's parent differs from the previous file's, so a run of
     * files in one folder costs one directory change. For example, with remoteAlbumPath
     * "/www/album", the entry "slides/a.jpg" is removed from "/www/album/slides".
     */
    private void deleteFiles(Set<RemoteFile> toDelete, AlbumManifest manifest) throws IOException, RemoteFSException {
        String lastPath = "";
        boolean inDirectory = true;
        int fileNum = 1;
        for (RemoteFile rf : toDelete) {
            String newPath = IO.combinePaths(remoteAlbumPath, rf.getFullPath());
            int slashIndex = newPath.lastIndexOf('/');
            if (slashIndex >= 0) {
                newPath = newPath.substring(0, slashIndex);
            }
            if (!newPath.equals(lastPath)) {
                try {
                    remoteFSBean.setDirectory(newPath);
                    inDirectory = true;
                } catch (RemoteFSException ex) {
                    inDirectory = false;
                }
                lastPath = newPath;
            }
            String path = rf.getFullPath();
            // The event shows the entry's folder; for a top-level entry such as "a.jpg" there is
            // no slash, so the name itself is shown.
            int i = path.lastIndexOf('/');
            if (i > 0) {
                path = path.substring(0, i);
            }
            FileProgressEvent eventObject = new FileProgressEvent(this, path, Msg.get("upload.deletingUnusedFiles"), fileNum, toDelete.size());
            fireFileProcessingStarted(eventObject);
            if (eventObject.isAborted()) {
                throw new OperationAbortedException();
            }
            // Removal errors are ignored, and the manifest drops the entry either way, so the next
            // upload does not try to delete it again.
            try {
                if (inDirectory) {
                    remoteFSBean.removeFile(rf.getName());
                }
            } catch (RemoteFSException ex) {
            }
            manifest.removeFile(rf);
            fireFileProcessingFinished(eventObject);
            fileNum++;
        }
    }

    /**
     * Rounds each file up to whole clusters. With clusterSize 4096, a 5000-byte file counts
     * (5000+4095)/4096 = 2 clusters, that is 8192 bytes, and an empty file counts 0. A clusterSize
     * of 1 gives the exact sum, and 0 divides by zero.
     */
    public static long getTotalSize(Set<RemoteFile> files, int clusterSize) {
        long total = 0;
        for (RemoteFile rf : files) {
            total += ((rf.size() + clusterSize - 1) / clusterSize) * clusterSize;
        }
        return total;
    }

    /**
     * Reads the whole file as text, substitutes the album address only when absoluteURL is set,
     * and returns the result as UTF-8 bytes held in memory.
     */
    InputStream processRSSFile(File f) throws IOException {
        String content = IO.readTextFile(f);
        if (absoluteURL != null) {
            Replacer r = new Replacer();
            r.add("$absoluteURL", absoluteURL);
            content = r.replace(content);
        }
        return new ByteArrayInputStream(content.getBytes("UTF-8"));
    }

    /**
     * Paths starting with "/" are returned unchanged; all other paths are joined to baseDirectory.
     */
    private String toAbsolute(String path) {
        if (path.startsWith("/")) {
            return path;
        }
        return IO.combinePaths(baseDirectory, path);
    }

    /**
     * Inverse of toAbsolute: an absolute path outside baseDirectory, whose relative form starts
     * with "..", is returned as given.
     */
    String toRelative(String path) {
        if (!path.startsWith("/")) {
            return path;
        }
        String rel = IO.relativePath(path, baseDirectory);
        if (rel.startsWith("..")) {
            return path;
        }
        return rel;
    }

    /**
     * Tries three sources in turn: the remote manifest, then the tree listing after measuring the
     * clock difference, then a recursive walk. uploadAlbum deletes remote-only files only when the
     * returned set is an AlbumManifest.ManifestBasedSet.
     */
    public Set<RemoteFile> getExistingAlbumFiles(String remoteDirectory) throws IOException, RemoteFSException {
        remoteFSBean.setProgressMonitor(this);
        // Gives the delegate's byte callbacks an event to update while the remote data is read.
        eventObject = new FileProgressEvent(this, "", Msg.get("upload.comparingFilesInfo"), 0, 1);
        String remoteDir = toAbsolute(remoteDirectory);
        try {
            AlbumManifest manifest = new AlbumManifest(remoteFSBean, remoteDir);
            return manifest.getContent();
        } catch (RemoteFSException ex) {
        } catch (IOException ex) {
        }
        try {
            // Measured before the listing is read, because both getFileTree and
            // collectExistingFiles subtract it from remote times.
            timeDifference = calcTimeDifference(remoteDir);
            return getFileTree(remoteDir);
        } catch (ParseException ex) {
            ex.printStackTrace(System.err);
            return collectExistingFiles(remoteDir);
        } catch (RemoteFSException ex) {
            return collectExistingFiles(remoteDir);
        }
    }

    /**
     * Downloads the listing into memory without progress events and keeps only file lines, whose
     * rights do not begin with 'd'. Paths are cut to below remoteDir: with remoteDir "/www/album"
     * (length 10), pathStart is 11, and "/www/album/slides/a.jpg" becomes "slides/a.jpg".
     */
    private Set<RemoteFile> getFileTree(String remoteDir) throws IOException, RemoteFSException, ParseException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        remoteFSBean.getUnmonitored(IO.combinePaths(remoteDir, FILETREE_NAME), bos);
        bos.flush();
        bos.close();
        byte[] rawbytes = bos.toByteArray();
        String content = new String(rawbytes, "UTF-8");
        Set<RemoteFile> files = new TreeSet<RemoteFile>();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Scanner sc = new Scanner(content);
        int pathStart = remoteDir.length() + 1;
        while (sc.hasNextLine()) {
            String rights = sc.next();
            if (rights.charAt(0) == 'd') {
                sc.nextLine();
                continue;
            }
            sc.next();
            sc.next();
            sc.next();
            long size = sc.nextLong();
            Date date = dateFormatter.parse(sc.next());
            sc.next();
            sc.next();
            // nextLine returns the rest of the line with its leading separator, which substring(1)
            // drops.
            String pathFromRoot = sc.nextLine().substring(1);
            files.add(new RemoteFileImpl(pathFromRoot.substring(pathStart), size, date.getTime() - timeDifference));
        }
        return files;
    }

    /**
     * Uses the context's engine; unlike the AlbumBean overload, it does not record the published
     * properties afterwards.
     */
    public AlbumManifest uploadAlbum(MileNixContext context, boolean fullUpdate) throws RemoteFSException, IOException {
        engine = context.getEngine();
        return uploadAlbum(context, fullUpdate, getExistingAlbumFiles(engine.getRemoteDirectory()));
    }

    /**
     * Uploads the album of the given engine, which need not be the context's (a background upload
     * builds its own), and records in the project where the album was published.
     */
    public AlbumManifest uploadAlbum(AlbumBean engine, boolean fullUpdate) throws RemoteFSException, IOException {
        // The published URL is worked out and saved only after the upload returns normally; an
        // exception skips the save.
        AlbumManifest manifest = uploadAlbum(MileNixContext.getInstance(), engine, fullUpdate, getExistingAlbumFiles(engine.getRemoteDirectory()));
        savePublishedProperties(engine, getPrintableAlbumURL());
        return manifest;
    }

    public AlbumManifest uploadAlbum(MileNixContext context, boolean fullUpdate, Set<RemoteFile> existingFiles) throws RemoteFSException, IOException, OperationAbortedException {
        return uploadAlbum(context, context.getEngine(), fullUpdate, existingFiles);
    }

    /**
     * Compares local and remote files, prunes the server when the remote set came from a manifest,
     * then uploads what changed. The manifest is written on every exit path, so files already sent
     * are recorded even after a failure.
     */
    private AlbumManifest uploadAlbum(MileNixContext context, AlbumBean engine, boolean fullUpdate, Set<RemoteFile> existingFiles) throws RemoteFSException, IOException, OperationAbortedException {
        this.engine = engine;
        File dir = engine.getInterpretedOutputDirectory();
        if (!dir.isDirectory()) {
            throw new IOException(Msg.get("publish.invalidOutputDirectoryError"));
        }
        processedBytes = 0;
        eventObject = new FileProgressEvent(this, dir.getName(), Msg.get("upload.comparingFilesInfo"), 0, 1);
        remoteAlbumPath = toAbsolute(engine.getRemoteDirectory());
        // Local paths are taken relative to the output folder, so they can be compared with the
        // remote entries through set operations.
        Set<RemoteFile> localFiles = getAllLocalFiles(new File[]{dir}, dir);
        AlbumManifest manifest = new AlbumManifest(existingFiles);
        // Collect unused files for deletion
        Set<RemoteFile> toDelete = new TreeSet<RemoteFile>();
        // Remote-only files, that is existing files minus local files, are the candidates for
        // deletion.
        toDelete.addAll(existingFiles);
        toDelete.removeAll(localFiles);
        // Hi-res copies exist only on the server, so their expected paths are taken out of the
        // deletion set to keep them.
        if (engine.isIncludeHiResImages()) {
            // Special case for high resolution images
            AlbumObject root = context.getAlbumObjectfactory().createInstance(new File(engine.getDirectory()));
            toDelete.removeAll(getVirtualHiresFiles(root));
        }
        // Collect files that exist on the local and remote
        Set<File> skipFiles = new TreeSet<File>();
        // Besides collecting the unchanged files, this loop removes remote-only entries outside
        // hi-res folders from existingFiles through the iterator, which changes the caller's set.
        Iterator<RemoteFile> it = existingFiles.iterator();
        while (it.hasNext()) {
            RemoteFile rf = it.next();
            if (localFiles.contains(rf)) {
                File local = new File(dir, rf.getFullPath());
                // Times are truncated to whole seconds before comparing, because remote listings
                // may carry no milliseconds. For example, 12345678 ms and 12345000 ms both become
                // 12345000, so the file counts as unchanged. album.rss is always uploaded again,
                // because its content is rewritten with absoluteURL.
                // A full update sends every file again.
                if (!fullUpdate && local.lastModified() / 1000 * 1000 <= rf.getModificationDate().getTime() / 1000 * 1000 && !local.getName().equals("album.rss")) {
                    skipFiles.add(local);
                }
            } else {
                if (!rf.getFullPath().contains("hi-res/")) {
                    it.remove();
                }
            }
        }
        // Remove files that exist on the server only
        if (existingFiles instanceof AlbumManifest.ManifestBasedSet) {
            deleteFiles(toDelete, manifest);
            manifest.write(remoteFSBean, remoteAlbumPath);
        }
        // Counts only the files that will be sent, using the same filter as the upload itself, so
        // the progress total matches the bytes actually transferred.
        totalBytes = getTotalFileSize(dir.listFiles(new UploadFileFilter()), skipFiles);
        remoteFSBean.setProgressMonitor(this);
        stopwatch.reset();
        stopwatch.start();
        try {
            // Zip streaming is probed with a test upload on every album upload. The zipped path
            // stores the manifest inside the archive as manifest.jmf instead of writing it
            // separately.
            if (Config.getConfig().isZipstreaming() && hasZipstreamingSupport()) {
                System.out.println("Zip stream support detected");
                uploadFilesZipped(toFileSet(dir.listFiles(new UploadFileFilter())), dir, skipFiles, remoteAlbumPath, manifest);
            } else {
                uploadFiles(toFileNodeList(dir.listFiles(new UploadFileFilter()), skipFiles), remoteAlbumPath, manifest);
                manifest.write(remoteFSBean, remoteAlbumPath);
            }
            stopwatch.stop();
            System.out.println("Album upload: " + stopwatch);
            return manifest;
        } catch (IOException ex) {
            if (remoteFSBean.isConnected()) {
                remoteFSBean.disconnect();
            }
            remoteFSBean.reconnect();
            manifest.write(remoteFSBean, remoteAlbumPath);
            throw ex;
        } catch (RemoteFSException ex) {
            manifest.write(remoteFSBean, remoteAlbumPath);
            throw ex;
        } catch (OperationAbortedException ex) {
            manifest.write(remoteFSBean, remoteAlbumPath);
            throw ex;
        }
    }

    /**
     * Sends any files or folders to remotePath with no manifest and nothing skipped; progress
     * totals cover every file.
     */
    public void uploadFiles(File[] filesDirs, String remotePath) throws RemoteFSException, IOException, OperationAbortedException {
        processedBytes = 0;
        totalBytes = getTotalFileSize(filesDirs, null);
        remoteFSBean.setProgressMonitor(this);
        uploadFiles(toFileNodeList(filesDirs, null), toAbsolute(remotePath), null);
    }

    private Set<File> toFileSet(File[] files) {
        TreeSet<File> set = new TreeSet<File>();
        for (File f : files) {
            set.add(f);
        }
        return set;
    }

    /**
     * Builds the node tree that the workers consume, leaving out skipped files and anything
     * UploadFileFilter rejects. A null array, as listFiles returns for an unreadable folder,
     * yields null instead of an empty list.
     */
    private List<FileNode> toFileNodeList(File[] files, Set<File> skipFiles) {
        ArrayList<FileNode> fileNodes = null;
        if (files != null) {
            fileNodes = new ArrayList<FileNode>();
            for (File f : files) {
                if (skipFiles == null || !skipFiles.contains(f)) {
                    FileNode node = new FileNode(f);
                    if (f.isDirectory()) {
                        node.setChildren(toFileNodeList(f.listFiles(new UploadFileFilter()), skipFiles));
                    }
                    fileNodes.add(node);
                }
            }
        }
        return fileNodes;
    }

    /**
     * The progress total is the node's size; the method enters the parent's remote folder and
     * fetches by name. The local stream is closed even on failure, and processedBytes advances
     * only after the whole file has arrived.
     */
    public void downloadFile(RemoteFSNode node, File destination) throws RemoteFSException, IOException, OperationAbortedException {
        processedBytes = 0;
        totalBytes = node.getSize();
        eventObject = new ByteProgressEvent(this, node.oldRemotePath(), node.getRemoteName(), 0, totalBytes);
        remoteFSBean.setDirectory(((RemoteFSNode) node.getParent()).remotePath());
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(destination));
        try {
            remoteFSBean.get(node.getRemoteName(), os);
        } finally {
            os.close();
        }
        processedBytes += node.getSize();
        fireFileProcessingFinished(eventObject);
    }

    /**
     * Walks the remote tree, which creates the folder if it is missing, and sums the exact sizes
     * using cluster size 1. The walk is then split across the configured number of parallel
     * downloads; an interruption is logged and not rethrown.
     */
    public void downloadFiles(String remotePath, File destination) throws RemoteFSException, IOException, OperationAbortedException {
        Stopwatch stopwatch = new Stopwatch("Folder download");
        stopwatch.start();
        processedBytes = 0;
        Set<RemoteFile> existingFiles = collectExistingFiles(toAbsolute(remotePath));
        totalBytes = UploadBean.getTotalSize(existingFiles, 1);
        eventObject = new ByteProgressEvent(this, totalBytes);
        DownloadWorkers workers = new DownloadWorkers(this, (ByteProgressEvent) eventObject, existingFiles, toAbsolute(remotePath), Config.getConfig().getMaxSimultaneousTransfers(), destination);
        try {
            workers.downloadFiles();
            stopwatch.print();
        } catch (InterruptedException ex) {
            Logger.getLogger(UploadBean.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Streams the recovery archive through a pipe: createLifeboat writes into the output end on
     * this thread while the putter thread uploads from the input end. The join in finally waits
     * for the upload, and the putter's failure is rethrown here; if both sides fail, the exception
     * thrown from finally replaces createLifeboat's.
     */
    void uploadLifeboat(final MileNixContext context, final AlbumObject root) throws IOException, RemoteFSException {
        engine = context.getEngine();
        remoteFSBean.setDirectory(toAbsolute(engine.getRemoteDirectory()));
        final PipedOutputStream out = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream(out);
        final Exception[] putFailure = new Exception[1];
        Thread putterThread = new Thread("putter thread") {

            public void run() {
                try {
                    // Byte callbacks are silenced while the putter runs, and restored in finally,
                    // so progress from the piped upload is not reported.
                    fireProgressEvents = false;
                    remoteFSBean.put(in, LIFEBOAT_NAME);
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                    putFailure[0] = ex;
                } catch (RemoteFSException ex) {
                    ex.printStackTrace(System.err);
                    putFailure[0] = ex;
                } finally {
                    fireProgressEvents = true;
                    try {
                        // Closing the read end makes later writes into the pipe fail rather than
                        // block once the putter has stopped.
                        in.close();
                    } catch (IOException ex) {
                    }
                }
            }
        };
        putterThread.start();
        try {
            RecoveryTool.createLifeboat(context, root, out);
        } finally {
            try {
                putterThread.join();
            } catch (InterruptedException ex) {
            }
            if (putFailure[0] instanceof RemoteFSException) {
                throw (RemoteFSException) putFailure[0];
            }
            if (putFailure[0] instanceof IOException) {
                throw (IOException) putFailure[0];
            }
        }
    }

    /**
     * Creates each missing level in turn. For example, "a/b/c" becomes "a/b/c/" and gives the
     * prefixes "a", "a/b" and "a/b/c", while a leading "/" yields an empty prefix that is skipped.
     * Once one level has been created, the deeper levels are created without checking whether they
     * exist.
     */
    private void createDirectories(String path) throws IOException, RemoteFSException {
        if (!path.endsWith("/")) {
            path += '/';
        }
        boolean newPath = false;
        int i = 0;
        for (int fromIndex = 0; (i = path.indexOf('/', fromIndex)) != -1; fromIndex = i + 1) {
            String p = path.substring(0, i);
            if (p.length() == 0) {
                continue;
            }
            if (newPath || !remoteFSBean.existsDirectory(p)) {
                remoteFSBean.createDirectory(p);
                newPath = true;
            }
        }
    }

    /**
     * Uploads a small file, notes the local time once the put returns, lists the folder and
     * removes the file, then takes the remote modification time minus the local time. For example,
     * a remote time of 1000500 against a local 1000000 gives 500. Any failure is printed and
     * leaves 0.
     */
    private long calcTimeDifference(final String remoteDir) {
        long diff = 0;
        try {
            try {
                remoteFSBean.setDirectory(remoteDir);
            } catch (RemoteFSException ex) {
                createDirectories(remoteDir);
            }
            String s = "The purpose of this file is to synchronize the clock of the server with mileNix. It can be safely removed";
            byte[] bytes = s.getBytes("ISO-8859-1");
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            remoteFSBean.put(in, TIME_DIFF_TEST_NAME);
            in.close();
            Date localTime = new Date();
            // The listing is taken before the test file is removed, so the file's entry is still
            // present in it.
            RemoteFile[] files = remoteFSBean.getFiles();
            remoteFSBean.removeFile(TIME_DIFF_TEST_NAME);
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().equals(TIME_DIFF_TEST_NAME)) {
                    diff = files[i].getModificationDate().getTime() - localTime.getTime();
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        } catch (RemoteFSException ex) {
            ex.printStackTrace(System.err);
        }
        return diff;
    }

    /**
     * Starts a fresh byte event over totalBytes and hands the node tree to the worker pool; the
     * manifest may be null. An interruption is logged, not rethrown.
     */
    private void uploadFiles(List<FileNode> list, String remotePath, final AlbumManifest manifest) throws RemoteFSException, IOException, OperationAbortedException {
        eventObject = new ByteProgressEvent(this, totalBytes);
        UploadWorkers workers = new UploadWorkers(this, (ByteProgressEvent) eventObject, manifest, Config.getConfig().getMaxSimultaneousTransfers());
        try {
            workers.uploadFiles(list, remotePath);
        } catch (InterruptedException ex) {
            Logger.getLogger(UploadBean.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Counts the included displayable images whose hi-res copy is missing or older than the
     * source, comparing whole seconds, and recursing into included folders. Keys are paths from
     * the album root, as in the manifest; the count becomes totalFiles for the progress events.
     */
    private int countHiresImages(AlbumObject folder, Map<String, RemoteFile> content) {
        int counter = 0;
        for (AlbumObject ao : folder.getChildren()) {
            if (!ao.isIncluded()) {
                continue;
            }
            if (ao.isFolder()) {
                counter += countHiresImages(ao, content);
            } else if (ao.isDisplayableImage()) {
                String path = IO.combinePaths(folder.getPathFromRoot(), HI_RES_NAME + "/" + ao.getName());
                RemoteFile test = content.get(path);
                if (test != null && test.getModificationDate().getTime() / 1000 * 1000 >= ao.getLastModified() / 1000 * 1000) {
                    continue;
                }
                counter++;
            }
        }
        return counter;
    }

    /**
     * Byte callbacks are off for the whole run, so progress comes from the per-file events. The
     * manifest is written in finally, so copies already sent stay recorded after an abort or a
     * quota error.
     */
    public void uploadHiresFiles(AlbumObject root, AlbumManifest manifest, Long spaceLeft) throws RemoteFSException, IOException, OperationAbortedException {
        processedBytes = 0;
        processedFiles = 0;
        this.spaceLeft = spaceLeft;
        remoteFSBean.setProgressMonitor(this);
        try {
            fireProgressEvents = false;
            Map<String, RemoteFile> content = new HashMap<String, RemoteFile>();
            for (RemoteFile rf : manifest.getContent()) {
                content.put(rf.getFullPath(), rf);
            }
            totalFiles = countHiresImages(root, content);
            doUploadHiresFiles(root, remoteAlbumPath, manifest, content);
        } finally {
            manifest.write(remoteFSBean, remoteAlbumPath);
            fireProgressEvents = true;
        }
    }

    /**
     * Handles one folder's images, then recurses into its included subfolders. If the remote
     * folder cannot be entered, the method returns at once, so that folder and all its subfolders
     * are skipped.
     */
    private void doUploadHiresFiles(AlbumObject folder, String remotePath, AlbumManifest manifest, Map<String, RemoteFile> content) throws RemoteFSException, IOException, OperationAbortedException {
        // Collect images whose remote hi-res copy is missing or outdated
        List<AlbumObject> albumObjects = new ArrayList<AlbumObject>();
        for (AlbumObject ao : folder.getChildren()) {
            if (!ao.isIncluded() || !ao.isDisplayableImage()) {
                continue;
            }
            String fullPath = IO.combinePaths(remotePath, HI_RES_NAME + "/" + ao.getName());
            RemoteFile test = content.get(IO.relativePath(fullPath, remoteAlbumPath));
            if (test != null && test.getModificationDate().getTime() / 1000 * 1000 >= ao.getLastModified() / 1000 * 1000) {
                continue;
            }
            albumObjects.add(ao);
        }
        if (albumObjects.size() > 0) {
            try {
                remoteFSBean.setDirectory(remotePath);
            } catch (RemoteFSException ex) {
                return;
            }
            try {
                // Creation errors are ignored, since the hi-res folder may already exist.
                remoteFSBean.createDirectory(HI_RES_NAME);
            } catch (RemoteFSException ex) {
            }
            // Encodes the next image in the background while the current one is uploaded.
            ImagePreparer preparer = new ImagePreparer(albumObjects);
            try {
                new JpegXmpRewriter();
                AlbumObject ao;
                while ((ao = preparer.next()) != null) {
                    eventObject = new FileProgressEvent(this, remotePath, ao.getName(), processedFiles, totalFiles);
                    fireFileProcessingStarted(eventObject);
                    if (eventObject.isAborted()) {
                        preparer.interrupt();
                        throw new OperationAbortedException();
                    }
                    String fullPath = IO.combinePaths(remotePath, HI_RES_NAME + "/" + ao.getName());
                    String relPath = IO.relativePath(fullPath, remoteAlbumPath);
                    // Replacing a file first credits its old size back. For example, with 1000
                    // bytes left, an existing 300-byte copy and a new 800-byte image, 1000 + 300 -
                    // 800 = 500 remain; a 1400-byte image would give -100 and fail. The check uses
                    // the spaceLeft field, not a local copy.
                    if (spaceLeft != null) {
                        RemoteFile existingFile = content.get(relPath);
                        if (existingFile != null) {
                            spaceLeft = spaceLeft + existingFile.size();
                        }
                        spaceLeft = spaceLeft - preparer.getEncodedJPEG().length;
                        if (spaceLeft < 0) {
                            throw new RemoteFSException("Your quota has been exceeded");
                        }
                    }
                    InputStream is;
                    // XMP metadata is written into the encoded bytes only when the engine keeps it
                    // and the image has a metadata manager.
                    if (engine.isKeepXmpData() && ao.getXmpManager() != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ao.getXmpManager().save(preparer.getEncodedJPEG(), bos);
                        bos.close();
                        is = new ByteArrayInputStream(bos.toByteArray());
                    } else {
                        is = new ByteArrayInputStream(preparer.getEncodedJPEG());
                    }
                    remoteFSBean.put(is, HI_RES_NAME + "/" + ao.getName());
                    is.close();
                    // Records the source image's modification time, which the freshness checks
                    // above compare against on the next run.
                    manifest.putFile(new RemoteFileImpl(relPath, preparer.getEncodedJPEG().length, ao.getLastModified()));
                    processedBytes += preparer.getEncodedJPEG().length;
                    processedFiles++;
                    fireFileProcessingFinished(eventObject);
                    // Checked again after the finished event, because that event applies a pending
                    // cancel.
                    if (eventObject.isAborted()) {
                        preparer.interrupt();
                        throw new OperationAbortedException();
                    }
                }
            } finally {
                // The preparer is interrupted on every exit, so its thread ends even when the
                // upload throws.
                if (preparer != null) {
                    preparer.interrupt();
                }
            }
        }
        // Subfolders are handled after this folder's images, with the remote path extended by the
        // folder's name.
        for (AlbumObject ao : folder.getChildren()) {
            if (!ao.isIncluded() || !ao.isFolder()) {
                continue;
            }
            doUploadHiresFiles(ao, IO.combinePaths(remotePath, ao.getName()), manifest, content);
        }
    }

    /**
     * Copies the input in 32 KB chunks into a new entry. When fireEvents is set, progress starts
     * at processedBytes and grows with each chunk. The input is always closed, but the entry is
     * closed only if the copy succeeds.
     */
    private void uploadZipEntry(String path, InputStream in, ZipOutputStream out, boolean fireEvents) throws IOException {
        ZipEntry ze = new ZipEntry(path);
        out.putNextEntry(ze);
        try {
            byte[] b = new byte[32768];
            int bytesRead = 0;
            eventObject.processed = processedBytes;
            while (bytesRead >= 0) {
                bytesRead = in.read(b);
                if (bytesRead > 0) {
                    out.write(b, 0, bytesRead);
                    if (fireEvents) {
                        eventObject.processed += bytesRead;
                        fireFileProcessingProgress(eventObject);
                    }
                }
            }
            out.closeEntry();
        } finally {
            in.close();
        }
    }

    /**
     * Writes files and folders into the open zip and removes skipped files from the given set,
     * which changes the caller's set. Folder entries end in "/" and are written even when all
     * their children are skipped.
     */
    private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, ZipOutputStream out, AlbumManifest manifest) throws RemoteFSException, IOException {
        if (skipFiles != null) {
            filesDirs.removeAll(skipFiles);
        }
        for (File f : filesDirs) {
            if (f.isDirectory()) {
                Set<File> children = toFileSet(f.listFiles(new UploadFileFilter()));
                if (skipFiles != null) {
                    children.removeAll(skipFiles);
                }
                out.putNextEntry(new ZipEntry(IO.relativePath(f, root) + '/'));
                if (children.size() > 0) {
                    uploadFilesZipped(children, root, skipFiles, out, manifest);
                }
                continue;
            }
            eventObject = new ByteProgressEvent(this, f.getParentFile().getName(), f.getName(), processedBytes, totalBytes);
            fireFileProcessingStarted(eventObject);
            if (eventObject.isAborted()) {
                throw new OperationAbortedException();
            }
            String path = IO.relativePath(f, root);
            // With an account set, album.rss goes through processRSSFile and is not added to the
            // manifest; every other file is recorded with its local size and modification time.
            if (f.getName().equals("album.rss") && account != null) {
                uploadZipEntry(path, processRSSFile(f), out, true);
            } else {
                uploadZipEntry(path, new FileInputStream(f), out, true);
                if (manifest != null) {
                    manifest.putFile(new RemoteFileImpl(IO.relativePath(f, root), f.length(), f.lastModified()));
                }
            }
            fireFileProcessingFinished(eventObject);
            if (eventObject.isAborted()) {
                throw new OperationAbortedException();
            }
            // Advanced only after the file is fully written, so the next file's events start from
            // the running total.
            processedBytes += f.length();
        }
    }

    /**
     * The archive is built on this thread into a pipe that the putter thread uploads as one file.
     * Level 1 gives the fastest deflate. The manifest entry goes last, without progress events, so
     * it includes every file added before it.
     */
    private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, String remotePath, AlbumManifest manifest) throws RemoteFSException, IOException, OperationAbortedException {
        remoteFSBean.setDirectory(remotePath);
        final PipedOutputStream out = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream(out);
        final Exception[] putFailure = new Exception[1];
        Thread putterThread = new Thread("putter thread") {

            public void run() {
                try {
                    fireProgressEvents = false;
                    remoteFSBean.put(in, ZIPPED_ALBUM_NAME);
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                    putFailure[0] = ex;
                } catch (RemoteFSException ex) {
                    ex.printStackTrace(System.err);
                    putFailure[0] = ex;
                } finally {
                    fireProgressEvents = true;
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
            }
        };
        putterThread.start();
        ZipOutputStream zout = new ZipOutputStream(out);
        zout.setLevel(1);
        try {
            uploadFilesZipped(filesDirs, root, skipFiles, zout, manifest);
            uploadZipEntry("manifest.jmf", new ByteArrayInputStream(manifest.getBytes()), zout, false);
            zout.finish();
        } finally {
            // Closing the zip ends the pipe, so the putter sees the end of its input; the join
            // then waits for the upload before its failure is reported.
            zout.close();
            try {
                putterThread.join();
            } catch (InterruptedException ex) {
            }
            if (putFailure[0] instanceof RemoteFSException) {
                throw (RemoteFSException) putFailure[0];
            }
            if (putFailure[0] instanceof IOException) {
                throw (IOException) putFailure[0];
            }
        }
    }

    /*
     * Uploads a zip stream holding one empty test file. If the server unpacks it,
     * the test file can be removed and zip streaming is supported.
     */
    private boolean hasZipstreamingSupport() throws IOException, RemoteFSException {
        // The test name comes from the current time in milliseconds, for example "123.tmp". If the
        // server unpacked the archive, the empty entry exists and removing it succeeds.
        String testFileName = "" + new Date().getTime() + ".tmp";
        final PipedOutputStream out = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream(out);
        ReportingThread putterThread = new ReportingThread("putter thread") {

            protected void runWithTry() throws Throwable {
                remoteFSBean.put(in, ZIPPED_TEST_NAME);
            }
        };
        putterThread.start();
        ZipOutputStream zout = new ZipOutputStream(out);
        zout.setLevel(1);
        try {
            zout.putNextEntry(new ZipEntry(testFileName));
            zout.closeEntry();
            zout.finish();
        } finally {
            zout.close();
            try {
                putterThread.join();
            } catch (InterruptedException ex) {
            }
        }
        try {
            remoteFSBean.removeFile(testFileName);
            return true;
        } catch (RemoteFSException ex) {
            // When the upload itself succeeded but the file was not unpacked, the archive was
            // stored as an ordinary file, so it is removed before returning false.
            if (putterThread.finishedNormally()) {
                remoteFSBean.removeFile(ZIPPED_TEST_NAME);
            }
            return false;
        }
    }

    /**
     * Walks the remote tree, recording paths relative to the root and modification times corrected
     * by timeDifference. A folder that cannot be entered is created and contributes nothing, so a
     * missing album folder yields an empty set.
     */
    private Set<RemoteFile> collectExistingFiles(String remotePath) throws RemoteFSException, IOException {
        return collectExistingFiles(remotePath, remotePath, new TreeSet<RemoteFile>());
    }

    private Set<RemoteFile> collectExistingFiles(String root, String remotePath, Set<RemoteFile> existing) throws RemoteFSException, IOException {
        try {
            remoteFSBean.setDirectory(remotePath);
        } catch (RemoteFSException ex) {
            remoteFSBean.createDirectory(remotePath);
            return existing;
        }
        RemoteFile[] rFiles = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
        for (RemoteFile remoteFile : rFiles) {
            String fullPath = IO.combinePaths(remotePath, remoteFile.getName());
            if (remoteFile.isDirectory()) {
                collectExistingFiles(root, fullPath, existing);
            } else {
                existing.add(new RemoteFileImpl(IO.relativePath(fullPath, root), remoteFile.size(), remoteFile.getModificationDate().getTime() - timeDifference));
            }
        }
        return existing;
    }

    /**
     * A null array, as from an unreadable folder, counts 0. Folders are always descended into, and
     * only plain files are checked against skipFiles; a null skipFiles counts everything.
     */
    private long getTotalFileSize(File[] filesDirs, Set<File> skipFiles) {
        long size = 0;
        if (filesDirs == null) {
            return 0;
        }
        for (File f : filesDirs) {
            if (f.isDirectory()) {
                size += getTotalFileSize(f.listFiles(new UploadFileFilter()), skipFiles);
            } else if (skipFiles == null || !skipFiles.contains(f)) {
                size += f.length();
            }
        }
        return size;
    }

    /**
     * Expected remote paths of the hi-res copies of included displayable images, built with
     * path-only entries; uploadAlbum uses them to take these paths out of the deletion set.
     */
    private Set<RemoteFile> getVirtualHiresFiles(AlbumObject root) {
        return getVirtualHiresFiles(root, new TreeSet<RemoteFile>());
    }

    private Set<RemoteFile> getVirtualHiresFiles(AlbumObject folder, TreeSet<RemoteFile> remoteFiles) {
        String pathFromRoot = folder.getPathFromRoot();
        List<AlbumObject> children = folder.getChildren();
        for (AlbumObject ao : children) {
            if (!ao.isIncluded()) {
                continue;
            }
            if (ao.isFolder()) {
                getVirtualHiresFiles(ao, remoteFiles);
            } else if (ao.isDisplayableImage()) {
                String fullPath = IO.combinePaths(pathFromRoot, HI_RES_NAME + "/" + ao.getName());
                remoteFiles.add(new RemoteFileImpl(fullPath));
            }
        }
        return remoteFiles;
    }

    /**
     * Flattens the local tree into entries whose paths are relative to root; folders themselves
     * are not included.
     */
    private Set<RemoteFile> getAllLocalFiles(File[] filesDirs, File root) {
        return getAllFiles(filesDirs, new TreeSet<RemoteFile>(), root);
    }

    private Set<RemoteFile> getAllFiles(File[] filesDirs, Set<RemoteFile> allFiles, File root) {
        for (File f : filesDirs) {
            if (f.isDirectory()) {
                getAllFiles(f.listFiles(new UploadFileFilter()), allFiles, root);
            } else {
                allFiles.add(new RemoteFileImpl(f, root));
            }
        }
        return allFiles;
    }

    /**
     * Copy-on-write registration: adding a listener that is already registered leaves the list
     * unchanged.
     */
    public synchronized void addTransferListener(TransferListener l) {
        Vector v = uploadListeners == null ? new Vector(2) : (Vector) uploadListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            uploadListeners = v;
        }
    }

    public synchronized void removeTransferListener(TransferListener l) {
        if (uploadListeners != null && uploadListeners.contains(l)) {
            Vector v = (Vector) uploadListeners.clone();
            v.removeElement(l);
            uploadListeners = v;
        }
    }

    /**
     * A pending cancel marks the event aborted before the listeners run, so a caller's isAborted
     * check right after this call stops the transfer; listeners may also abort it.
     */
    protected void fireFileProcessingStarted(ProgressEvent e) {
        if (cancelled) {
            e.abortProcessing();
        }
        if (uploadListeners != null) {
            Vector listeners = uploadListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((TransferListener) listeners.elementAt(i)).fileProcessingStarted(e);
            }
        }
    }

    /**
     * Unlike the started and finished events, progress events do not apply a pending cancel.
     */
    protected void fireFileProcessingProgress(ProgressEvent e) {
        if (uploadListeners != null) {
            Vector listeners = uploadListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((TransferListener) listeners.elementAt(i)).fileProcessingProgress(e);
            }
        }
    }

    protected void fireFileProcessingFinished(ProgressEvent e) {
        if (cancelled) {
            e.abortProcessing();
        }
        if (uploadListeners != null) {
            Vector listeners = uploadListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((TransferListener) listeners.elementAt(i)).fileProcessingFinished(e);
            }
        }
    }

    public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
        Vector v = albumBeanListeners == null ? new Vector(2) : (Vector) albumBeanListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            albumBeanListeners = v;
        }
    }

    public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
        if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
            Vector v = (Vector) albumBeanListeners.clone();
            v.removeElement(l);
            albumBeanListeners = v;
        }
    }

    protected void fireImageProcessingStarted(AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((AlbumBeanListener) listeners.elementAt(i)).imageProcessingStarted(e);
            }
        }
    }

    protected void fireImageProcessingFinished(AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((AlbumBeanListener) listeners.elementAt(i)).imageProcessingFinished(e);
            }
        }
    }

    protected void fireErrorOccured(Exception ex, File file) {
        if (uploadListeners != null) {
            Vector listeners = uploadListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((TransferListener) listeners.elementAt(i)).errorOccured(ex, file);
            }
        }
    }

    /**
     * Treats bytes as the amount sent of the current file so far, added to the finished total. For
     * example, processedBytes 10000 and bytes 2500 report 12500.
     */
    public void bytesTransferred(long bytes) {
        if (fireProgressEvents && eventObject != null) {
            eventObject.processed = processedBytes + bytes;
            fireFileProcessingProgress(eventObject);
        }
    }

    static class UploadFileFilter implements FileFilter {

        private Pattern pattern;

        /**
         * The pattern must match the whole file name, because accept uses matches().
         */
        public UploadFileFilter(String ignorePattern) {
            pattern = Pattern.compile(ignorePattern);
        }

        public UploadFileFilter() {
            pattern = pattern = Pattern.compile("");
        }

        public boolean accept(File file) {
            String name = file.getName();
            Matcher m = pattern.matcher(name);
            // Apart from the regex match, .jap files, .DS_Store and .milenix are always excluded.
            // The default empty pattern matches only an empty name.
            return !(m.matches() || name.endsWith(".jap") || name.equals(".DS_Store") || name.equals(".milenix"));
        }
    }

    /**
     * The album's address from the account's web root settings and the engine's remote directory,
     * worked out without asking the server (the connection may not be made yet).
     */
    @Unbound
    public String getPrintableAlbumURL() {
        // Needs both the engine and the account to be set, since the settings-only PathFinder
        // reads the account's web root.
        return getAlbumURL(engine.getRemoteDirectory());
    }

    /**
     * The address of an album in the given remote directory (relative to the base directory),
     * or the server and directory when it lies outside the web root.
     */
    String getAlbumURL(String remoteDirectory) {
        String url = new PathFinder(account, engine, remoteDirectory).getResolvedAlbumURL();
        // Outside the web root no URL is resolved, so the server name is joined with the directory
        // instead; for example, "server" and "albums/trip" give "server/albums/trip".
        return url != null ? url : IO.combinePaths(getFtpServer(), remoteDirectory);
    }

    /**
     * Records where the engine's album was published in its root folder's properties, which
     * deleteAlbum clears again.
     */
    void savePublishedProperties(AlbumBean engine, String albumURL) {
        // Nothing is recorded without a project. The first-published date is set only once, while
        // the last-published date and the URL are refreshed on every call.
        if (engine.getCurrentProject() == null) {
            return;
        }
        AlbumObjectProperties props = engine.getCurrentProject().getRootFolder().getProperties();
        long now = System.currentTimeMillis();
        if (account != null) {
            props.put(AlbumObjectProperties.ACCOUNT_PROFILE_NAME, account.getName());
        }
        props.put(AlbumObjectProperties.REMOTE_PATH, engine.getRemoteDirectory());
        props.put(AlbumObjectProperties.ALBUM_URL, albumURL);
        if (!props.containsKey(AlbumObjectProperties.FIRST_PUBLISHED_DATE)) {
            props.put(AlbumObjectProperties.FIRST_PUBLISHED_DATE, now);
        }
        props.put(AlbumObjectProperties.LAST_PUBLISHED_DATE, now);
        props.save();
    }

    public PathFinder getPathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
        return new PathFinder(account, engine);
    }

    /**
     * An album that already has a stored URL uses its saved URL and path; otherwise the connected
     * constructor asks the server, and it throws if there is no connection.
     */
    public PathFinder getPathFinder(AlbumObject root, AlbumBean engine) throws IOException, RemoteFSException {
        if (root.getProperties().containsKey("albumURL")) {
            return new PathFinder(root);
        }
        return new PathFinder(account, engine);
    }

    /**
     * Inner class, so it shares the outer connection, toAbsolute and guessedWebRootDirectory.
     */
    public class PathFinder {

        String resolvedWebRootDirectory;

        String resolvedRemoteDirectory;

        String resolvedAlbumURL;

        AccountProfile account;

        AlbumBean engine;

        private PathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
            this.account = account;
            this.engine = engine;
            if (!isConnected()) {
                throw new RuntimeException("Not connected");
            }
            resolveDirectories();
            resolveAlbumURL();
        }

        /*
         * Returns path finder from the account settings alone, without asking the server
         */
        private PathFinder(AccountProfile account, AlbumBean engine, String remoteDirectory) {
            this.account = account;
            this.engine = engine;
            String webRootDirectory = account.getFtpWebRootDirectory();
            // An unset web root falls back to the last guess made by a connected PathFinder, or ""
            // if none has been made.
            resolvedWebRootDirectory = webRootDirectory.equals(AccountProfile.VALUE_UNSET) ? guessedWebRootDirectory : webRootDirectory;
            resolvedRemoteDirectory = remoteDirectory;
            resolveAlbumURL();
        }

        /*
         * Returns path finder for existing album
         */
        private PathFinder(AlbumObject root) {
            // Only the URL and the remote path are filled in here; the account, engine and web
            // root stay null.
            AlbumObjectProperties props = root.getProperties();
            resolvedAlbumURL = (String) props.get("albumURL");
            resolvedRemoteDirectory = (String) props.get("remotePath");
        }

        /**
         * With no web root configured, the method lists the base directory and takes the first
         * folder, in listing order, with a common web-root name; if none is found the base
         * directory itself, "", is used. The guess is kept for later settings-only lookups.
         */
        private void resolveDirectories() throws IOException, RemoteFSException {
            String webRootDirectory = account.getFtpWebRootDirectory();
            if (webRootDirectory.equals("VALUE_UNSET")) {
                resolvedWebRootDirectory = "";
                RemoteFile[] files = remoteFSBean.getFiles(toAbsolute(getBaseDirectory()));
                Set webRootNames = new HashSet();
                webRootNames.add("public_html");
                webRootNames.add("htdocs");
                webRootNames.add("wwwroot");
                webRootNames.add("httpdocs");
                webRootNames.add("www");
                for (RemoteFile f : files) {
                    if (f.isDirectory() && webRootNames.contains(f.getName())) {
                        resolvedWebRootDirectory = f.getName();
                        break;
                    }
                }
                guessedWebRootDirectory = resolvedWebRootDirectory;
            } else {
                resolvedWebRootDirectory = webRootDirectory;
            }
            String remoteDirectory = engine.getRemoteDirectory();
            // An existing remote folder is kept. Otherwise the album goes into the web root under
            // the project folder's name; for example, web root "public_html" and project
            // "/photos/Trip" give "public_html/Trip".
            if (remoteDirectory.length() > 0 && remoteFSBean.existsDirectory(toAbsolute(remoteDirectory))) {
                resolvedRemoteDirectory = remoteDirectory;
            } else {
                String projectName = new File(engine.getDirectory()).getName();
                resolvedRemoteDirectory = IO.combinePaths(resolvedWebRootDirectory, projectName);
            }
        }

        /**
         * Works out the album's path within the web root; a path outside it, starting with "..",
         * leaves the URL null. A page name other than "index" is appended with its extension, for
         * example "Trip/start.html", while "index" ends the URL with "/" after the folder.
         */
        private void resolveAlbumURL() {
            String uri = IO.relativePath(resolvedRemoteDirectory, resolvedWebRootDirectory);
            if (uri.startsWith("..")) {
                return;
            }
            if (uri.equals(".")) {
                uri = "";
            }
            if (!"index".equals(engine.getIndexPageName())) {
                uri = IO.combinePaths(uri, engine.getIndexPageName() + engine.getPageExtension());
            } else {
                uri = IO.combinePaths(uri, "/");
            }
            resolvedAlbumURL = IO.combinePaths(account.getWebRootURL(), uri);
        }

        public String getResolvedRemoteDirectory() {
            return resolvedRemoteDirectory;
        }

        public String getResolvedAlbumURL() {
            return resolvedAlbumURL;
        }

        /**
         * If the existence check fails, listing the folder is tried instead, and a listing that
         * succeeds counts as the folder existing.
         */
        public boolean albumExists() throws IOException, RemoteFSException {
            try {
                return remoteFSBean.existsDirectory(toAbsolute(resolvedRemoteDirectory));
            } catch (RemoteFSException ex) {
            }
            try {
                remoteFSBean.getFiles(toAbsolute(resolvedRemoteDirectory));
                return true;
            } catch (RemoteFSException ex) { // directory does not exist
            }
            return false;
        }
    }

    /**
     * Producer thread that hands over one encoded image at a time, using its own monitor. The
     * constructor returns only after the first image is encoded, because it cannot regain the lock
     * until run reaches wait. Each next() then takes the ready image and wakes the producer, which
     * encodes the following one while the caller uploads.
     */
    class ImagePreparer extends Thread {

        private Iterator<AlbumObject> it;

        private AlbumObject ao;

        private byte[] encodedJPEG;

        private byte[] encodedJPEGToReturn;

        private IOException exception;

        public ImagePreparer(List<AlbumObject> albumObjects) {
            super("Image preparer");
            it = albumObjects.iterator();
            synchronized (this) {
                start();
                try {
                    wait();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        /**
         * Images are scaled to fit 2048×2048 and saved as JPEG at quality 0.9. An interruption
         * ends the loop silently, and an I/O error is kept for next() to throw. When the producer
         * finishes, ao is cleared, so next() returns null.
         */
        public void run() {
            synchronized (ImagePreparer.this) {
                notify();
                try {
                    while (it.hasNext()) {
                        ao = it.next();
                        AlbumImage ai = new AlbumImage(ao.getFile(), engine);
                        ai = ai.scaleToFit(new Dimension(2048, 2048), 0.0f);
                        encodedJPEG = FileFilters.saveJPEG(ai.getBufferedImage(), null, engine, null, 0.9f);
                        wait();
                    }
                } catch (InterruptedException ex) {
                } catch (IOException ex) {
                    exception = ex;
                } // Well, try to throw the exception
                // from calling thread...
                ao = null;
                encodedJPEG = null;
            }
        }

        /**
         * encodedJPEG is copied into encodedJPEGToReturn before the producer is woken, so the
         * caller keeps these bytes while the producer overwrites encodedJPEG with the next image.
         */
        synchronized AlbumObject next() throws IOException {
            if (exception != null) {
                throw exception;
            }
            AlbumObject ret = ao;
            encodedJPEGToReturn = encodedJPEG;
            notify();
            return ret;
        }

        byte[] getEncodedJPEG() throws IOException {
            return encodedJPEGToReturn;
        }
    }

    /**
     * Node of the tree the upload workers share. doProcess uses getAndSet(false), so only the
     * first caller gets true and a node is claimed by exactly one worker.
     */
    static class FileNode {

        private File file;

        private AtomicBoolean doProcess;

        private List<FileNode> children;

        private boolean processed;

        public FileNode(File file) {
            this.file = file;
            doProcess = new AtomicBoolean(true);
        }

        public File getFile() {
            return file;
        }

        public List<FileNode> getChildren() {
            return children;
        }

        public void setChildren(List<FileNode> children) {
            this.children = children;
        }

        public boolean doProcess() {
            return doProcess.getAndSet(false);
        }

        public boolean isProcessed() {
            return processed;
        }

        public void setProcessed(boolean processed) {
            this.processed = processed;
        }
    }
}
