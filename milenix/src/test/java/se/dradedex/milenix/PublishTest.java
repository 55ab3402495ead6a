/*
 * Runs UploadBean's publish, import and delete paths against in-process servers: an Apache FTP
 * server and an Apache SSHD SFTP server. Each server listens on a free loopback port, has the
 * single user u and stores files under its own temporary folder. setUp also writes a small album
 * of an index page, thumbs and slides, and puts into the shared MileNixContext an AlbumBean that
 * has this album as its output folder and web/album as its remote folder. Each test connects
 * through an AccountProfile, publishes, and then checks the server's folder directly on disk.
 */
package se.dradedex.milenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipFile;

import net.milenix.remotefs.RemoteFSException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;

/**
 * Publishes an album folder to an FTP and an SFTP server on 127.0.0.1, as the console upload
 * does (connect, then uploadAlbum with the context), and imports it back.
 */
public class PublishTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File ftpRoot, sftpRoot, album;
	private FtpServer ftpServer;
	private SshServer sshServer;
	private int ftpPort, sftpPort;
	private MileNixContext context = MileNixContext.getInstance();

	@Before
	public void setUp() throws Exception {
		// The program directory is made absolute so it does not depend on later changes of the
		// working directory.
		Config.getConfig().setProgramDirectory(new File("src/main/prog").getAbsoluteFile());
		ftpRoot = tmp.newFolder("ftp");
		sftpRoot = tmp.newFolder("sftp");

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the actual port is read back once the server
		// has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(ftpRoot.getPath());
		// Without write permission the user could log in but not store or delete files.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		// The server refuses files named refused.jpg, as a host may refuse some files
		factory.getFtplets().put("refuse", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException {
				// Only uploads whose argument ends in refused.jpg are stopped; every other upload
				// carries on the normal way.
				if (!request.getArgument().endsWith("refused.jpg")) {
					return FtpletResult.DEFAULT;
				}
				// The 553 reply is sent by hand, and SKIP keeps the server from storing the file,
				// so the client sees a failed transfer.
				session.write(new DefaultFtpReply(553, "Refused"));
				return FtpletResult.SKIP;
			}
		});
		ftpServer = factory.createServer();
		ftpServer.start();
		// The cast is needed because the FtpServer interface gives no access to its listeners.
		ftpPort = ((DefaultFtpServer) ftpServer).getListener("default").getPort();

		sshServer = SshServer.setUpDefaultServer();
		sshServer.setHost("127.0.0.1");
		sshServer.setPort(0);
		// The host key is generated into the temporary folder, so it changes each run.
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey").toPath()));
		sshServer.setPasswordAuthenticator((name, password, session) -> name.equals("u") && password.equals("p"));
		sshServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The virtual file system roots every SFTP session at sftpRoot, so remote paths such as
		// web/album land under that folder.
		sshServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.toPath()));
		sshServer.start();
		sftpPort = sshServer.getPort();
		// The test server's key is new each run; the program would ask the user to accept it
		JSch.setConfig("StrictHostKeyChecking", "no");

		album = tmp.newFolder("album");
		write("index.html", "<html>index</html>");
		write("thumbs/a.jpg", "thumb a");
		write("thumbs/b.jpg", "thumb b");
		write("slides/a.jpg", "slide a");
		write("slides/c.jpg", "slide c");
		AlbumBean engine = new AlbumBean();
		// The album folder sits inside the source directory, and the source directory is the
		// temporary root.
		engine.setDirectory(tmp.getRoot().getPath());
		engine.setOutputDirectory(album.getPath());
		engine.setIncludeHiResImages(false);
		// The remote path is relative to the user's home, so files arrive in web/album under the
		// server's root folder.
		engine.setRemoteDirectory("web/album");
		// The context is a single shared instance, so each setUp replaces its engine with a fresh
		// one.
		context.setEngine(engine);
	}

	@After
	public void tearDown() throws Exception {
		ftpServer.stop();
		sshServer.stop();
	}

	private void write(String path, String content) throws IOException {
		File f = new File(album, path);
		// mkdirs creates the subfolders of nested paths such as thumbs/a.jpg.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * The password is a parameter so that the failing-login test can pass a wrong one; a failed
	 * login surfaces from the connect call here.
	 */
	private UploadBean connect(TransferProtocol protocol, int port, String password) throws Exception {
		AccountProfile account = new AccountProfile("local " + protocol.name());
		account.setProtocol(protocol);
		account.setFtpServer("127.0.0.1");
		account.setFtpPort(port);
		account.setFtpUser("u");
		account.setFtpPassword(password);
		UploadBean uploadBean = new UploadBean();
		uploadBean.setAccountProperties(account);
		uploadBean.connect();
		return uploadBean;
	}

	@Test
	public void publishSendsTheAlbumAndItsManifest() throws Exception {
		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
		}
		File remote = new File(ftpRoot, "web/album");
		assertEquals("<html>index</html>", read(new File(remote, "index.html")));
		assertEquals("thumb b", read(new File(remote, "thumbs/b.jpg")));
		assertEquals("slide c", read(new File(remote, "slides/c.jpg")));
		// The manifest is stored beside the album on the server and must not be empty.
		assertTrue(new File(remote, AlbumManifest.MANIFEST_NAME).length() > 0);
	}

	@Test
	public void publishWithSeveralTransfersReportsAFileTheServerRefused() throws Exception {
		write("slides/refused.jpg", "slide refused");
		int transfers = Config.getConfig().getMaxSimultaneousTransfers();
		// The transfer limit is global and is put back in the finally block; with 3 parallel
		// transfers, the refusal of one file must still end the publish with an error.
		Config.getConfig().setMaxSimultaneousTransfers(3);
		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
			fail("the publish ended normally without slides/refused.jpg");
		} catch (RemoteFSException | IOException expected) {
		} finally {
			Config.getConfig().setMaxSimultaneousTransfers(transfers);
		}
	}

	@Test
	public void smartPublishSendsOnlyChangedFilesAndRemovesUnused() throws Exception {
		try (UploadBean uploadBean = connect(TransferProtocol.sftp, sftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
		}
		File remote = new File(sftpRoot, "web/album");
		assertTrue(new File(remote, AlbumManifest.MANIFEST_NAME).exists());
		// Marks an unchanged file on the server: a second send would overwrite the mark
		Files.write(new File(remote, "thumbs/b.jpg").toPath(), "mark".getBytes("UTF-8"));
		// The new time lies 10 seconds ahead, so index.html counts as changed even when it is
		// rewritten within the file system's time resolution.
		write("index.html", "<html>changed</html>");
		new File(album, "index.html").setLastModified(System.currentTimeMillis() + 10000);
		// Deleting c.jpg locally makes the second publish remove it from the server.
		assertTrue(new File(album, "slides/c.jpg").delete());

		try (UploadBean uploadBean = connect(TransferProtocol.sftp, sftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
		}
		assertEquals("<html>changed</html>", read(new File(remote, "index.html")));
		// The mark is still there, so the unchanged b.jpg was not sent a second time.
		assertEquals("mark", read(new File(remote, "thumbs/b.jpg")));
		assertFalse(new File(remote, "slides/c.jpg").exists());
	}

	@Test
	public void smartPublishKeepsFilesWhenAFolderToCleanIsGoneFromTheServer() throws Exception {
		write("old/index.html", "<html>old</html>");
		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
		}
		File remote = new File(ftpRoot, "web/album");
		// The folder is gone from the album and, removed by other means, from the server
		for (File root : new File[] { album, remote }) {
			// The file is deleted first, because deleting a folder that is not empty fails.
			assertTrue(new File(root, "old/index.html").delete());
			assertTrue(new File(root, "old").delete());
		}

		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
		}
		// The second publish has to finish despite the missing folder and leave the remaining
		// files in place.
		assertEquals("<html>index</html>", read(new File(remote, "index.html")));
	}

	@Test
	public void smartPublishReadsEnglishListingDatesOnAnyLocale() throws Exception {
		// No manifest on the server: the listing's dates decide. The remote copy is older.
		File remote = new File(sftpRoot, "web/album/thumbs/b.jpg");
		remote.getParentFile().mkdirs();
		Files.write(remote.toPath(), "old".getBytes("UTF-8"));
		// The remote copy is two days old and the local one is one day old, so the local file is
		// newer and has to be uploaded.
		remote.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		new File(album, "thumbs/b.jpg").setLastModified(System.currentTimeMillis() - 86400000L);
		Locale locale = Locale.getDefault();
		// The Japanese default locale makes the test fail if the listing's English dates are
		// parsed with the default locale.
		Locale.setDefault(Locale.JAPAN);
		try (UploadBean uploadBean = connect(TransferProtocol.sftp, sftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("thumb b", read(remote));
	}

	@Test
	public void importDownloadsThePublishedAlbum() throws Exception {
		File target = new File(tmp.getRoot(), "imported");
		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
			// Fetches everything under the remote path into a local folder that does not exist
			// yet.
			uploadBean.downloadFiles("web/album", target);
		}
		assertEquals("<html>index</html>", read(new File(target, "index.html")));
		assertArrayEquals(Files.readAllBytes(new File(album, "slides/a.jpg").toPath()),
				Files.readAllBytes(new File(target, "slides/a.jpg").toPath()));
	}

	@Test
	public void importReportsAFileThatCouldNotBeWritten() throws Exception {
		File target = new File(tmp.getRoot(), "imported");
		// A folder where the download has to write slides/a.jpg
		new File(target, "slides/a.jpg").mkdirs();
		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
			try {
				uploadBean.downloadFiles("web/album", target);
				fail("the import ended normally without slides/a.jpg");
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void ftp4jSendsFilesByteForByte() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff, '\r', '\n', '\n' };
		Files.write(new File(album, "slides/a.jpg").toPath(), png);
		try (UploadBean uploadBean = connect(TransferProtocol.ftp4j, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
		}
		// The server's copy must match the written bytes exactly, so any change to the data in
		// transfer, such as line-ending translation, fails the test.
		assertArrayEquals(png, Files.readAllBytes(new File(ftpRoot, "web/album/slides/a.jpg").toPath()));
	}

	@Test
	public void deleteRemovesWhatThePublishRecorded() throws Exception {
		AlbumObject root = new AlbumObjectFactory(context.getEngine()).createInstance(tmp.getRoot());
		// A current project gives savePublishedProperties an album root to record the publish in.
		context.getEngine().setCurrentProject(new AlbumProject(new File(tmp.getRoot(), "p.jap"), root));
		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
			// Records the remote path and the album URL in the root's properties, where
			// deleteAlbum reads them back.
			uploadBean.savePublishedProperties(context.getEngine(), uploadBean.getPrintableAlbumURL());
		}
		assertTrue(new File(ftpRoot, "web/album/index.html").exists());
		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.deleteAlbum(root, (String) root.getProperties().get("remotePath"));
		}
		assertFalse(new File(ftpRoot, "web/album").exists());
		// The delete removes both the remote folder and the album URL recorded on the root.
		assertFalse(root.getProperties().containsKey("albumURL"));
	}

	@Test
	public void lifeboatHoldsTheProjectFile() throws Exception {
		// The lifeboat takes the project file from the main window. Needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		AlbumBean engine = context.getEngine();
		// If no main window is up yet, the program is started with a temporary home folder and the
		// checkout's program folder.
		if (MileNix.mainFrame == null) {
			System.setProperty("user.home", tmp.newFolder("home").getPath());
			System.setProperty("milenix.installation.dir", new File("src/main/prog").getAbsolutePath());
			MileNix.main(new String[0]);
		}
		File project = new File(tmp.getRoot(), "p.jap");
		Files.write(project.toPath(), "skin=Turtle".getBytes("UTF-8"));
		// The chooser's selected file is the project that the lifeboat reads.
		MileNix.mainFrame.projectChooser.setSelectedFile(project);
		// Puts the test's engine back into the context, in case starting the program replaced it.
		context.setEngine(engine);
		try (UploadBean uploadBean = connect(TransferProtocol.ftp, ftpPort, "p")) {
			uploadBean.uploadAlbum(context, false);
			uploadBean.uploadLifeboat(context, new AlbumObjectFactory(engine).createInstance(tmp.getRoot()));
		}
		// The lifeboat is a zip file stored in the album folder on the server; its entry is named
		// after the project file.
		try (ZipFile lifeboat = new ZipFile(new File(ftpRoot, "web/album/" + UploadBean.LIFEBOAT_NAME))) {
			assertEquals("skin=Turtle", new String(lifeboat.getInputStream(lifeboat.getEntry("p.jap")).readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void wrongPasswordGivesRemoteFSException() throws Exception {
		// Each row holds a protocol and a port; ftp and ftp4j both go to the same FTP server.
		for (Object[] server : new Object[][] { { TransferProtocol.ftp, ftpPort }, { TransferProtocol.ftp4j, ftpPort },
				{ TransferProtocol.sftp, sftpPort } }) {
			try {
				// close is called in case connect succeeds, so the connection would not stay open
				// before fail reports the problem.
				connect((TransferProtocol) server[0], (Integer) server[1], "wrong").close();
				fail("connected with a wrong password over " + server[0]);
			} catch (RemoteFSException ex) {
				// The message that UploadBean.showErrorDialog shows
				assertTrue(ex.getMessage() != null || ex.getCause() != null);
			}
		}
	}
}
