/*
 * Keeps the saved hosting and FTP account profiles in one shared, list-backed singleton and
 * exchanges credentials with the account server. Profiles are read from the XML accounts file when
 * the instance is first built. Each add, remove or reset then notifies listeners and rewrites the
 * whole file. The static helpers build the hex credential string (cid) from a user name and
 * password and post it to site URLs to fetch account quota, status and protected paths. When a
 * profile lacks its own hosting credentials, the signed-in user of SignInManager is used instead.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListModel;

import us.monoid.web.RobustResty;

import org.w3c.dom.NodeList;

import se.dradedex.milenix.event.AccountManagerListener;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.XMLDocument;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;

/**
 * Handles access to the account store and creates account profiles.
 * 
 * <p>
 * The accounts xml file contains:
 * 
 * <pre>
 * 	&lt;ftp-accounts&gt;
 * 		&lt;account ftpServer=&quot;ftp.host.example&quot; ftpUser=&quot;xx&quot; ftpPassword=&quot;yy&quot; passiveMode=&quot;true&quot;/&gt;
 * 	&lt;/ftp-accounts&gt;
 * </pre>
 * 
 */
public class AccountManager {
	/**
	 * Location is resolved by Config from the two given names; both loading and saving use this
	 * one file.
	 */
	private static final File ACCOUNTS_FILE = Config.getConfigFile("accounts.xml", ".milenix-ftp-accounts.xml"); //$NON-NLS-1$

	/**
	 * Created lazily on first call; if loading fails in the constructor the field stays null, so
	 * the next call tries again.
	 */
	private static AccountManager instance;

	/**
	 * Holds AccountProfile objects; the same model is handed out by getAccounts, so views see
	 * every change directly.
	 */
	private DefaultListModel accounts = new DefaultListModel();

	/**
	 * Copy-on-write: add and remove build a new Vector and swap it in, so firing can walk its
	 * snapshot while listeners change.
	 */
	private transient Vector<AccountManagerListener> accountManagerListeners;

	private AccountManager() {
		try {
			loadAccounts();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}

	/**
	 * The profile passed in is renamed in place when its name is already used, e.g. a second
	 * "Site" becomes "Site1".
	 */
	public void addAccount(AccountProfile newAccount) {
		Vector<String> names = new Vector();
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			AccountProfile account = (AccountProfile) e.nextElement();
			names.add(account.getName());
		}
		newAccount.setName(uniqueName(newAccount.getName(), names));
		accounts.addElement(newAccount);
		fireAccountListUpdated();
		try {
			saveAccounts();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * DefaultListModel finds the element with AccountProfile.equals, which compares names, so the
	 * first profile with an equal name is removed.
	 */
	public void removeAccount(AccountProfile oldAccount) {
		accounts.removeElement(oldAccount);
		fireAccountListUpdated();
		try {
			saveAccounts();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Removes an account manager listener.
	 */
	public synchronized void removeAccountManagerListener(AccountManagerListener l) {
		if (accountManagerListeners != null && accountManagerListeners.contains(l)) {
			Vector<AccountManagerListener> v = (Vector) accountManagerListeners.clone();
			v.removeElement(l);
			accountManagerListeners = v;
		}
	}

	/**
	 * Adds an account manager listener.
	 */
	public synchronized void addAccountManagerListener(AccountManagerListener l) {
		Vector v = accountManagerListeners == null ? new Vector(2) : (Vector<AccountManagerListener>) accountManagerListeners
				.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			accountManagerListeners = v;
		}
	}

	protected void fireAccountListUpdated() {
		if (accountManagerListeners != null) {
			// Takes the current Vector once; a listener added or removed during the loop only
			// affects the next notification.
			Vector<AccountManagerListener> listeners = accountManagerListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i).accountListUpdated();
			}
		}
	}

	public boolean hasAccounts() {
		return !accounts.isEmpty();
	}

	public void resetAccounts() {
		accounts.removeAllElements();
		fireAccountListUpdated();
		try {
			saveAccounts();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void loadAccounts() throws ElementException, IOException {
		// A missing file leaves the current list unchanged and fires no event.
		if (!ACCOUNTS_FILE.exists()) {
			return;
		}
		
		String doc = IO.readTextFile(ACCOUNTS_FILE);
		accounts.removeAllElements();
		Element ae;
		// Each pass continues the search in the text after the previous account element, so every
		// account element in the file becomes a profile in file order.
		for (String rest = doc; (ae = Elements.getElementByName("account", rest, false)) != null; rest = ae.getPostElement()) { //$NON-NLS-1$
			AccountProfile a = new AccountProfile();
			// Attributes go through the profile's setters, so a hexPassword attribute is decoded
			// into the password and marks the profile as using hex.
			BeanBinder.setProperties(a, ae.getAttributes());
			accounts.addElement(a);
		}
		fireAccountListUpdated();
	}

	public AccountProfile getFirstMyjalbumAccount() {
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			AccountProfile account = (AccountProfile) e.nextElement();
			if (account.isMyjalbum()) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Finds account by user name. Only my. milenix accounts are considered.
	 * 
	 * @param userName
	 *            The my. milenix username
	 * @return The account profile, or null
	 */
	public AccountProfile findMileNixAccountByUserName(String userName) {
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			AccountProfile account = (AccountProfile) e.nextElement();
			// Both sides are lowercased, so "Bob" matches a stored user "bob"; only
			// hosting-flagged profiles take part.
			if (account.isMyjalbum() && account.getFtpUser().toLowerCase().equals(userName.toLowerCase())) {
				return account;
			}
		}
		return null;
	}

	public AccountProfile findAccountByName(String name) {
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			AccountProfile account = (AccountProfile) e.nextElement();
			if (account.getName().equals(name)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * @return null if no current account.
	 */
	public AccountProfile findCurrentAccount(AlbumBean engine) {
		String name = engine.getAccountProfileName();
		AccountProfile account = findAccountByName(name);
		// When no profile carries the album's stored name, the signed-in user's hosting account is
		// used, if one is signed in.
		if (account == null) {
			SignInManager mgr = SignInManager.getInstance();
			if (mgr.isSignedIn()) {
				return findMileNixAccountByUserName(mgr.getUserName());
			} else {
				return null;
			}
		} else {
			return account;
		}
	}
	
	public static String getCid(String userName, String password) {
		// The cid is the hex form of "user:password" as made by StringUtil.
		return StringUtil.toHexString(userName+":"+password);
	}
	
	public static String getCid(AccountProfile account) {
		return getCid(account.getFtpUser(), account.getFtpPassword());
	}
	
	public static String resolveCid(AccountProfile account) {
		// Hosting accounts carry their own credentials; other profiles borrow the signed-in
		// user's, and the result is null when nobody is signed in.
		if (account.isMyjalbum()) {
			return getCid(account.getFtpUser(), account.getFtpPassword());
		} else {
			SignInManager mgr = SignInManager.getInstance();
			if (mgr.isSignedIn()) {
				return getCid(mgr.getUserName(), mgr.getPassword());
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Instances of this class contains the account status attributes, i e
	 * attributes in the &lt;result&gt; element of the server response.
	 * In addition it has some other useful methods.
	 */
	public static class AccountStatus extends HashMap<String,String> {
		/**
		 * These constants are attribute names of the server's result element and serve as the map
		 * keys.
		 */
		public static final String quota = "quota";
		public static final String limit = "limit";
		public static final String usage = "usage";
		public static final String accountType = "accountType";
		public static final String accountExpires = "accountExpires";
		public static final String validLicense = "validLicense";
		public static final String username = "username";
		public static final String email = "email";
		public static final String name = "name";
		public static final String donor = "donor";
		public static final String uic = "uic";
		
		public String get(String key, String defaultValue) {
			// The default is used only when the key is absent, not when it maps to an empty
			// string.
			if (!containsKey(key)) {
				return defaultValue;
			} else {
				return get(key).toString();
			}
		}
		
		public boolean isFree() {
			return "FREE".equals(get(accountType));
		}
		
		public boolean isPaid() {
			String type = get(accountType);
			// A missing accountType gives null, which is neither FREE nor TRIAL, so isPaid returns
			// true in that case.
			return !"FREE".equals(type) && !"TRIAL".equals(type);
		}

		public boolean isDonor() {
			return "true".equals(get(donor));
		}
		
		public Date getAccountExpires() {
			if (containsKey(accountExpires)) {
				// Expects the server form, e.g. "2030-01-31"; a value that does not parse gives
				// null rather than an exception.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
				try {
					return dateFormatter.parse(get(accountExpires));
				} catch (ParseException ex) {
					return null;
				}
			} else {
				return null;
			}
		}
		
		public String getFormattedAccountExpires() {
			Date d = getAccountExpires();
			if (d == null) {
				// Absent or unparseable expiry shows as an empty string.
				return "";
			} else {
				DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
				return formatter.format(d);
			}
		}
	}
	
	/**
	 * Gets the quota and other information about a milenix account.
	 * 
	 * @param username
	 *            username
	 * @param password
	 *            password
	 * @return quota and other information about a milenix account
	 * @throws IOException
	 */
	public static AccountStatus getMilenixAccountQuota(String username, String password) throws IOException {
		try {
			RobustResty r = new RobustResty();
			Properties p = new Properties();
			p.setProperty("userName",username);
			p.setProperty("cid",getCid(username,password));
			// Posts the user name and cid as form fields and reads the reply as text.
			String doc = r.text(MileNixSite.getInstance().getMyMileNixQuotaUrl(),RobustResty.form(p)).toString();
			Element el = Elements.getElementByName("result", doc, false); //$NON-NLS-1$
			// A reply without a result element is reported with the whole reply text included.
			if (el == null) {
				throw new RuntimeException("Script error. Please contact hosting@mail.example:\n" + doc); //$NON-NLS-1$
			}
			
			AccountStatus result = new AccountStatus();
			
    		// Every attribute of the result element is copied as is; the element content is not
    		// checked here.
    		for (Map.Entry<String,String> ent : el.getAttributes().entrySet()) {
    			result.put(ent.getKey(),ent.getValue());
    		}
			
			return result;
		} catch (ElementException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Checks the account status.
	 * 
	 * @param profile
	 * @return The account status, i e parameters from the account as supplied by
	 * a server call.
	 * @throws IOException
	 * @throws AuthenticationException If the username or password seems to be wrong.
	 */
	public static AccountStatus getMilenixAccountStatus(AccountProfile profile) throws IOException, AuthenticationException {
		return getMilenixAccountStatus(profile.getFtpUser(),profile.getFtpPassword());
	}
	/**
	 * Checks the account status.
	 * 
	 * @param uic
	 * @return The account status, i e parameters from the account as supplied by
	 * a server call.
	 * @throws IOException
	 * @throws AuthenticationException If the unique id seems to be wrong.
	 */
	public static AccountStatus getMilenixAccountStatus(String uic) throws IOException, AuthenticationException {
		return getMilenixAccountStatus(null,null,uic);
	}

	public static AccountStatus getMilenixAccountStatus(String username, String password) throws IOException, AuthenticationException {
		return getMilenixAccountStatus(username,password,null);
	}

	private static AccountStatus getMilenixAccountStatus(String username, String password, String uic) throws IOException, AuthenticationException {
		try {
			Map data = new HashMap();
			// Validates the URL; a malformed one fails here
			new URL(MileNixSite.getInstance().getVerifyCidUrl());
			// A non-null user name selects the cid form and the uic is ignored; otherwise only the
			// uic is sent and no password is needed.
			if (username != null) {
				data.put("cid", getCid(username, password)); //$NON-NLS-1$
			} else {
				data.put("uic", uic);
			}
			data.put("language", Config.getConfig().getInterpretedLanguage());
			data.put("internalVersion",AlbumBean.getInternalVersion());
			data.put("guid",""+MileNix.getGUID());
			data.put("os.name",""+System.getProperty("os.name"));

			RobustResty r = new RobustResty();

			String doc = r.text(MileNixSite.getInstance().getVerifyCidUrl(),RobustResty.form(data)).toString();
			if (Config.getConfig().isDebugMode()) System.out.println("Response from getMilenixAccountStatus: " + doc);
			Element el = Elements.getElementByName("result", doc, false); //$NON-NLS-1$
			// The error code is taken from the whole reply before the result element is checked,
			// so it is ready for the exception below.
			String errorCode = Elements.contentOfElement("errorCode",doc);
			if (el == null) {
				throw new RuntimeException("Script error. Please contact hosting@mail.example:\n" + doc); //$NON-NLS-1$
			}
			
			// The credentials count as accepted only when the result element's content is exactly
			// "ok"; anything else raises AuthenticationException with the server's error code,
			// which may be null.
			if (!"ok".equals(el.getContent())) {
				throw new AuthenticationException(errorCode);
			}
			
			AccountStatus result = new AccountStatus();
			
    		for (Map.Entry<String,String> ent : el.getAttributes().entrySet()) {
    			result.put(ent.getKey(),ent.getValue());
    		}
			
			return result;
		} catch (ElementException ex) {
			throw new RuntimeException(ex);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Gets the protected paths for an account. 
	 * The paths are rooted on the server and of the form /dir1/dir2 etc.
	 * 
	 * @return The protected paths.
	 * @throws IOException
	 */
	static Set<String> getProtectedPaths(AccountProfile profile) throws IOException {
		// A TreeSet keeps the paths sorted and drops duplicates.
		TreeSet<String> paths = new TreeSet<String>();
		if (!profile.isMyjalbum()) {
			return paths;
		}
		String username = profile.getFtpUser();
		String password = profile.getFtpPassword();
		
		try {
			String protectedPaths = MileNixSite.getInstance().getProtectedPathsUrl();
			// No protected-paths URL on the site means no paths, not an error.
			if (protectedPaths == null) {
				return paths;
			}
			RobustResty r = new RobustResty();
			Properties p = new Properties();
			p.setProperty("cid",getCid(username, password));
			NodeList nodes = r.xml(protectedPaths,RobustResty.form(p)).get("//protected-paths/path",NodeList.class);
			for (int i=0;i<nodes.getLength();i++) {
				// Each path text is joined to "/" so that every entry is rooted on the server.
				paths.add(IO.combinePaths("/", nodes.item(i).getTextContent()));
			}
	        return paths;
		} catch (IOException ex) {
			// IOException passes through unchanged; any other failure, such as an XPath error, is
			// wrapped.
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private String uniqueName(String name, AbstractCollection names) {
		if (names.contains(name)) {
			int i;
			// Walks back over trailing digits so that a number already at the end is replaced
			// rather than extended.
			for (i = name.length() - 1; i >= 0; i--) {
				if (!Character.isDigit(name.charAt(i))) {
					break;
				}
			}
			// Examples: "Site2" gives base "Site", "Home" gives "Home", and "3" gives an empty
			// base.
			String base = name.substring(0, i + 1);
			// Counts up from 1 and returns the first free name, e.g. "Site1" when only "Site" and
			// "Site2" are taken.
			for (i = 1;; i++) {
				name = base + i;
				if (!names.contains(name)) {
					return name;
				}
			}
		}

		return name;
	}

	public void saveAccounts() throws IOException, Exception {
		// Opening the writer truncates the file at once; the full document is written only after
		// all profiles are converted.
		FileWriter out = new FileWriter(ACCOUNTS_FILE);
		Element ftpAccounts = new Element("ftp-accounts");
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			AccountProfile account = (AccountProfile) e.nextElement();
			Element el = new Element("account");
			Properties props = BeanBinder.getProperties(account);
			
			// Only one password form is written per profile: the hex form for hex profiles, the
			// plain one for the others.
			if (account.usingHexPassword()) props.remove("ftpPassword");
			else props.remove("hexPassword");
			
			el.setAttributes(props);
			ftpAccounts.addContentElement(el);
		}
		XMLDocument doc = new XMLDocument(ftpAccounts);
		out.write(doc.toString());
		out.close();
	}

	/**
	 * Returns the live model, so changes made through it are neither saved nor announced by this
	 * class.
	 */
	public DefaultListModel getAccounts() {
		return accounts;
	}
}
