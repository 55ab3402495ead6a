package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MakerServer;

/**
 * The maker's services are found through the program's own site file, which points them at the
 * local stand-in; it refuses sign-in and licence activation, so the program stays unlicensed.
 */
public class MakerServicesTest {
	private static MakerServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Config.getConfig().setProgramDirectory(new File("src/main/prog").getAbsoluteFile());
		try {
			server = new MakerServer(MakerServer.DEFAULT_PORT);
			server.start();
		} catch (BindException ex) {
			// A stand-in already runs there
		}
	}

	@AfterClass
	public static void tearDown() {
		if (server != null)
			server.stop();
	}

	@Test
	public void activationRefused() throws Exception {
		LicenseManagerImpl mgr = new LicenseManagerImpl(MileNixContext.getInstance());
		try {
			mgr.activateLicense("someone", "secret");
			fail("activation accepted");
		} catch (AuthenticationException ex) {
			assertEquals(MakerServer.ERROR_CODE, ex.getMessage());
		}
		assertFalse(mgr.isLicenseValid());
		assertNull(mgr.getUIC());
	}
}
