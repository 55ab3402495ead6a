/*
 * Moves files waiting in the signed-in user's remote inbox down into matching local albums, using
 * HTTP calls to the site's integration endpoints keyed by a cid. enablePolling starts one
 * background thread that lists the whole inbox about once a minute. It picks the albums whose root
 * carries an inboxUserName equal to the signed-in user and passes each album's slice of the
 * listing to fetchNewObjects, which downloads each file into the album folder and then deletes it
 * remotely. attachInbox and detachInbox create or remove the remote folder and set or clear the
 * inboxUserName property that arms an album for polling.
 */
package se.dradedex.milenix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.milenix.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;
import us.monoid.web.RobustResty;

import se.dradedex.component.JNotification;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;

/**
 * 
 * Polls on inbox for the signed in user. 
 */
class CollaborationBean
{
	private static final String INBOX_NAME = ".inbox";
	/**
	 * The endpoint URLs are built once, when the class loads, from the site's integration URL.
	 */
	private static final String getUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-get";
	private static final String listUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-list";
	private static final String createFolderUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-createfolder";
	private static final String deleteUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-delete";
	private final RobustResty resty = new RobustResty();
	private static ScheduledExecutorService minutelyExecutor;
	/**
	 * Set by connect and cleared by disconnect; createFolder, delete and getFile append it to
	 * their URLs, so they must run between those two calls.
	 */
	private String cid;
	private String username;
	/**
	 * Static, so it is shared by every poller; the scheduled task uses it to skip runs that come
	 * closer than 30 seconds apart.
	 */
	private static long lastExecutedTime;

	private void createFolder(String path) throws IOException
	{
		resty.xml(createFolderUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path));
	}

	private void delete(String path) throws IOException
	{
		resty.xml(deleteUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path));
	}

	/**
	 * A null path leaves out the path parameter, which is how the poller lists the whole inbox in
	 * one request.
	 */
	private String list(String cid, String path) throws IOException
	{
		String url = listUrl + "?cid=" + cid;
		if (path != null)
		{
			url += "&path=" + IO.urlEncode(path);
		}
		return resty.text(url).toString();
    }

	private void getFile(String path, OutputStream out) throws IOException
    {
		IO.downloadFile(new URL(getUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path)), out);
    }

    /**
     * Creates a remote folder named after the album root and stores the user as inboxUserName, the
     * property the poller checks. The finally block clears the connection state even when a call
     * fails.
     */
    void attachInbox(AlbumObject root, AccountProfile ap) throws IOException, RemoteFSException
    {
		try
		{
			Tracer.getInstance().trace("Attach inbox");
			connect(ap);
	    	createFolder(root.getName());
	    	AlbumObjectProperties props = root.getProperties();
	    	props.put("inboxUserName", ap.getFtpUser());
			props.save();
		}
		finally
		{
			disconnect();
		}
    }

    void detachInbox(AlbumObject root, AccountProfile ap) throws IOException, RemoteFSException
    {
		try
		{
			Tracer.getInstance().trace("Detach inbox");
			connect(ap);
	        delete(root.getName());
	        AlbumObjectProperties props = root.getProperties();
			props.remove("inboxUserName");
			props.save();
		}
		finally
		{
			disconnect();
		}
    }

    boolean isConnected() throws RemoteFSException
    {
		return cid != null;
    }

	void disconnect()
	{
		cid = null;
		username = null;
	}

	/**
	 * Makes no network call: it only copies the profile's cid and user into this object.
	 */
	void connect(AccountProfile ap) throws RemoteFSException, IOException
	{
		cid = ap.getCid();
		username = ap.getFtpUser();
	}

    List<RemoteFile> listNewObjects(AccountProfile ap, AlbumObject root) throws IOException, RemoteFSException, ParseException
	{
		return getFileTree(ap, root.getName());
	}

	public void fetchNewObjects(List<RemoteFile> newObjects, AlbumObject root) {
		String lastDir = "";
		int count = 0;
		System.out.println(Msg.get("ui.fetchingObjects", newObjects.size(), root.getName()));
		try {
			for (RemoteFile rf : newObjects) {
				if (MileNix.logger.isLoggable(Level.FINEST))
					System.out.println(Msg.get("ui.fetchingObject", rf.getName()));
				// srcPath is the remote path used for both get and delete; rf's path is relative
				// to the album because filter removed the project prefix.
				String srcPath = IO.combinePaths(root.getName(), rf.getFullPath());
				if (!rf.isDirectory()) {
					File dest = new File(root.getFile(), rf.getFullPath());
					// Entries whose canonical destination falls outside the album folder, such as
					// a path containing "../", are skipped and left on the server.
					if (!isWithin(root.getFile(), dest)) {
						continue;
					}
					String srcDir = new File(rf.getFullPath()).getParent();
					if (srcDir == null)
						srcDir = "";
					// Parent folders are created only when this entry's directory differs from the
					// previous entry's.
					if (!srcDir.equals(lastDir)) {
						// optimization: only ensure directory exists if we need
						// to move elsewhere
						dest.getParentFile().mkdirs();
					}
					lastDir = srcDir;
					try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
						getFile(srcPath, bos);
						IO.writeBytes(bos.toByteArray(), dest);
						count++;
						// The remote copy is deleted only after the local write succeeds; if the
						// download or the write throws, the file stays in the inbox and is listed
						// again on a later poll.
						delete(srcPath);
					} catch (FileNotFoundException ex) {
						// assume previously downloaded
					} catch (IOException ex) {
						// ignore
					}
				} else {
					// Clean up server
					try {
						// Directory entries are not downloaded; they are deleted on the server,
						// and any failure is ignored.
						delete(srcPath);
					} catch (IOException ex) {
						// ignore
					}
				}
			}
			System.out.println(Msg.get("edit.doneInfo"));
		} finally {
			// Runs even if the loop throws, so a partial fetch still notifies the user and records
			// lastFetchedDate in milliseconds.
			if (count > 0) {
				JNotification note = new JNotification(Msg.get("note.newObjectsArrived", count, root.getName()),
						JNotification.Type.MILENIX);
				note.setExpiration(10);
				MileNixContext.getInstance().getFrame().showNotification(note);
				AlbumObjectProperties props = root.getProperties();
				props.put("lastFetchedDate", (new Date()).getTime());
				props.save();
			}
		}
	}

    /**
     * Parses one entry per line as rights, size, epoch seconds and path. For "-rw 1024 60
     * /Trip/a.jpg" this gives size 1024, time 60000 ms and path "/Trip/a.jpg". substring(1) drops
     * the single space before the path, so the path may itself contain spaces. A rights token
     * starting with 'd' marks a directory, and a malformed line throws a runtime exception from
     * Scanner or parseLong.
     */
    private List<RemoteFile> getFileTree(AccountProfile ap, String path) throws IOException, ParseException
	{
		String content = list(ap.getCid(), path);
		LinkedList<RemoteFile> files = new LinkedList<RemoteFile>();
		Scanner sc = new Scanner(content);
		while (sc.hasNextLine() && sc.hasNext()) {
			String rights = sc.next();
			long size = sc.nextLong();
			Date date = new Date(1000 * Long.parseLong(sc.next()));
			String pathFromRoot = sc.nextLine().substring(1);
			RemoteFileImpl rf = new RemoteFileImpl(pathFromRoot, size, date.getTime());
			if (rights.charAt(0) == 'd')
				rf.setDirectory(true);
			files.add(rf);
		}
		return files;
	}

	private static boolean isWithin(File base, File file)
	{
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as "albums/Trip2" from counting as
			// inside "albums/Trip". Canonical paths resolve ".." first, and any I/O error counts
			// as outside.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Keeps the entries under startsWith and returns copies with that prefix removed, so
	 * "/Trip/sub/a.jpg" with "/Trip/" becomes "sub/a.jpg"; the shared listing is not changed.
	 */
	private static List<RemoteFile> filter(List<RemoteFile> list, String startsWith)
	{
		return list.stream().filter(rf -> rf.getFullPath().startsWith(startsWith)).map(rf -> {
			RemoteFileImpl rf2 = new RemoteFileImpl(rf);
			rf2.setFullPath(rf.getFullPath().substring(startsWith.length()));
			return rf2;
		}).collect(Collectors.toList());
	}

	public static void enablePolling(List<AlbumProject> projects)
	{
		// Shuts down any earlier poller first, so only the new one keeps running.
		disablePolling();
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("Inbox checker"));
		minutelyExecutor = executor;
		// Runs first at once and then with a one-minute delay between runs. Each run makes its own
		// CollaborationBean, so no connection state carries over between runs.
		executor.scheduleWithFixedDelay(() -> {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastExecutedTime < 30000)
			{
				// Skip if the previous run was less than 30 seconds ago
				return;
			}
			lastExecutedTime = currentTime;
			AccountProfile ap = CollaborationBean.getSignedInAccountProfile();
			CollaborationBean cb = new CollaborationBean();
			boolean connected = false;
			try {
				List<AlbumProject> projectsClone;
				synchronized (projects) {
					// Iterates a copy taken under the list's lock, so callers can change the
					// projects list while a fetch runs.
					projectsClone = new ArrayList<>(projects);
				}

				long attachedCount = projectsClone.stream()
						.filter(p -> p.getRootFolder() != null)
						.filter(p -> p.getRootFolder().getProperties().containsKey("inboxUserName")).count();
				// When no album is armed, no listing request is made.
				if (attachedCount == 0)
					return;

				List<RemoteFile> list = cb.getFileTree(ap, null);
				for (AlbumProject project : projectsClone) {
					// Lets disablePolling stop a run between albums.
					if (executor.isShutdown())
						return;
					AlbumObject root = project.getRootFolder();
					if (root == null)
						continue;
					// An album will contain an inboxUserName property if it is "armed"
					String inboxUserName = (String) root.getProperties().get("inboxUserName");
					// Albums armed by a different user are skipped.
					if (inboxUserName == null || !inboxUserName.equals(ap.getFtpUser()))
						continue;
					if (MileNix.logger.isLoggable(Level.FINE))
						System.out.println(Msg.get("ui.checkingObjects", root.getName()));
					
					List<RemoteFile> filtered = filter(list, "/" + project.getName() + "/");
					if (!filtered.isEmpty())
					{
						try {
							// Flag to the world that we're busy
							project.workStarted();
							// Connects once per run, and only when some album has files waiting.
							if (!connected) {
								cb.connect(ap);
								connected = true;
							}
							cb.fetchNewObjects(filtered, project.getRootFolder());
						} finally {
							// ... and we're done
							project.workDone();
						}
					}
				}
			} catch (RemoteFSException | IOException | ParseException ex) {
				// Ok, failed to connect for some reason. Ignore
				MileNix.logger.fine(ex.getMessage());
			} catch (RuntimeException ex) {
				// Malformed listing or other unexpected error; keep polling
				MileNix.logger.log(Level.WARNING, ex.getMessage(), ex);
			} finally {
				// Clears cid and user whether the run finished, returned early or failed.
				cb.disconnect();
			}
		}, 0, 1, TimeUnit.MINUTES);
	}

	public static void disablePolling()
	{
		if (minutelyExecutor != null)
		{
			minutelyExecutor.shutdown();
			minutelyExecutor = null;
		}
	}

	/**
	 * Builds a temporary profile from the current sign-in; its user selects the armed albums, and
	 * its cid is sent with every inbox request.
	 */
	private static AccountProfile getSignedInAccountProfile()
	{
		SignInManager mgr = SignInManager.getInstance();
		AccountProfile ap = new AccountProfile();
		ap.setTransferProtocol(TransferProtocol.sftp);
		ap.setFtpServer(mgr.getUserName().toLowerCase() + ".albumhost.example");
		ap.setFtpPort(22);
		ap.setFtpUser(mgr.getUserName());
		ap.setFtpPassword(mgr.getPassword());
		ap.setWebRootURL("http://" + ap.getFtpUser());
		ap.setName();
		return ap;
	}
}
