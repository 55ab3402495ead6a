/*
 * Checks that account profiles added to the singleton account manager are written to its file and
 * read back field by field. A temporary home is set before the tests so the accounts file goes
 * there. resetAccounts empties whatever the singleton already held in this JVM.
 */
package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Accounts are kept in accounts.xml in the configuration folder.
 */
public class AccountManagerTest {

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	@Test
	public void accountsAreSavedAndReloaded() throws Exception {
		AccountManager mgr = AccountManager.getInstance();
		mgr.resetAccounts();
		AccountProfile a = new AccountProfile("My site");
		a.setFtpServer("ftp.example.org");
		a.setFtpUser("anna");
		a.setFtpPassword("s3cret");
		a.setFtpPort(2121);
		a.setPassiveMode(false);
		mgr.addAccount(a);
		AccountProfile b = new AccountProfile("My site");
		b.setFtpServer("files.example.org");
		b.setProtocol(TransferProtocol.sftp);
		mgr.addAccount(b);
		// The second profile has a name that is already taken, so the manager appends a number to
		// it.
		assertEquals("My site1", b.getName());

		// loadAccounts reads the file again, so a2 is a new object that carries the saved values.
		mgr.loadAccounts();
		assertEquals(2, mgr.getAccounts().size());
		AccountProfile a2 = mgr.findAccountByName("My site");
		assertNotSame(a, a2);
		assertEquals("ftp.example.org", a2.getFtpServer());
		assertEquals("anna", a2.getFtpUser());
		assertEquals("s3cret", a2.getFtpPassword());
		assertEquals(2121, a2.getFtpPort());
		assertFalse(a2.isPassiveMode());
		// The protocol of the renamed second profile also survives the reload.
		assertEquals(TransferProtocol.sftp, mgr.findAccountByName("My site1").getProtocol());
		// The password is stored in its obfuscated form only
		String xml = new String(Files.readAllBytes(Config.getConfigFile("accounts.xml", ".milenix-ftp-accounts.xml").toPath()), "UTF-8");
		assertFalse(xml.contains("s3cret"));
	}
}
