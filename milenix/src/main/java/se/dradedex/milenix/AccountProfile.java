package se.dradedex.milenix;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import se.dradedex.util.annotations.Unbound;

/**
 * A profile for access to a webserver or ftp site
 * 
 * <p>The following attributes are defined:</p>
 * <p>
 * <table>
 * <tr><th>Attribute</th><th>Type</th><th>Description</th></tr>
 * <tr><td>name</td><td>String</td><td>The account name</td></tr>
 * <tr><td>ftpServer</td><td>String</td><td>The name of/address to the server</td></tr>
 * <tr><td>ftpUser</td><td>String</td><td>The user name for the server</td></tr>
 * <tr><td>ftpPassword</td><td>String</td><td>The password for the server</td></tr>
 * <tr><td>passiveMode</td><td>boolean</td><td>Passive transfer mode</td></tr>
 * <tr><td>protocol</td><td>TransferProtocol</td><td>Specifies which protocol is used to transfer between client and server.</td></tr>
 * </table>
 * </p>
 *  
 */
public class AccountProfile {
	static private byte XOR_SALT = 31;

	/**
	 * Marks the web root directory as not set
	 */
	public static final String VALUE_UNSET = "VALUE_UNSET";

	private String name = ""; //$NON-NLS-1$
	private String ftpServer = ""; //$NON-NLS-1$
	private int ftpPort = 21;
	private String ftpUser = ""; //$NON-NLS-1$
	private String ftpPassword = ""; //$NON-NLS-1$
	private boolean passiveMode = true;
	private TransferProtocol protocol = TransferProtocol.ftp;
	private boolean ftpForceUTF8 = true;
	private String ftpWebRootDirectory = VALUE_UNSET;
	private String webRootURL = "";
	private boolean showServerRootDirectory = false;
	private boolean protect = false;
	private boolean myjalbum = false;
	private String privateKeyPath = ""; //$NON-NLS-1$
	private String passphrase = ""; //$NON-NLS-1$
	private boolean ignoreSecureSetting;
	private boolean useHexPassword;

	public AccountProfile() {
	}

	public AccountProfile(String name) {
		setName(name);
		useHexPassword = true;
	}

	private static String makeSafe(String name) {
		if (name == null) {
			return "";
		}
		
		name = name.replaceAll("<", "");
		name = name.replaceAll(">", "");
		name = name.replaceAll("\"", "");
		return name;
	}

	public String getName() {
		return name.replaceAll(".myjalbum.net",".milenix.net"); //$NON-NLS-1$
	}

	public void setName(String name) {
		this.name = makeSafe(name);
	}

	/**
	 * Names the profile after its server, as activated hosting accounts are named.
	 */
	public void setName() {
		setName(ftpServer);
	}

	public String getFtpServer() {
		return ftpServer.replaceAll(".myjalbum.net",".milenix.net");//$NON-NLS-1$
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = makeSafe(ftpServer);
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}
	
	public TransferProtocol getProtocol() {
		return protocol;
	}
	
	public void setProtocol(TransferProtocol protocol) {
		this.protocol = protocol;
		ignoreSecureSetting = true;
	}

	public void setTransferProtocol(TransferProtocol protocol) {
		setProtocol(protocol);
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = makeSafe(ftpUser);
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public void setHexPassword(String hexPassword) {
		ftpPassword = fromHexString(hexPassword, XOR_SALT);
		useHexPassword = true;
	}
	boolean usingHexPassword() {
		return useHexPassword;
	}

	public String getHexPassword() {
		return toHexString(ftpPassword, XOR_SALT);
	}

	public void setSecureFtp(boolean secureFtp) {
		if (!ignoreSecureSetting) {
			protocol = secureFtp ? TransferProtocol.sftp : TransferProtocol.ftp;
		}
	}
	public boolean isSecureFtp() {
		return protocol != TransferProtocol.ftp;
	}
	
	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(boolean passiveMode) {
		this.passiveMode = passiveMode;
	}
	
	public boolean isFtpForceUTF8() {
		return ftpForceUTF8;
	}

	public void setFtpForceUTF8(boolean b) {
		ftpForceUTF8 = b;
	}
	
	public String getFtpWebRootDirectory() {
		return ftpWebRootDirectory;
	}

	public void setFtpWebRootDirectory(String rootDirectory) {
		this.ftpWebRootDirectory = makeSafe(rootDirectory);
	}

	public String getWebRootURL() {
		if (webRootURL == null || webRootURL.length()==0) {
			return "http://"+getFtpServer().replaceFirst("^ftp\\.","www.");
		} else {
			return webRootURL.replaceAll(".myjalbum.net",".milenix.net");
		}
	}

	public void setWebRootURL(String url) {
		url = url.trim();
		if (!url.toLowerCase().startsWith("http://")) {
			System.err.println("Account profile "+getName()+": Invalid format for web root URL: "+url);
		}
		this.webRootURL = makeSafe(url);
	}

	public boolean isShowServerRootDirectory() {
		return showServerRootDirectory;
	}

	public void setShowServerRootDirectory(boolean b) {
		showServerRootDirectory = b;
	}
	
	public boolean isProtected() {
		return protect;
	}

	public void setProtected(boolean b) {
		protect = b;
	}
	
	public boolean isMyjalbum() {
		return myjalbum;
	}

	public void setMyjalbum(boolean b) {
		myjalbum = b;
	}
	
	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public void setPrivateKeyPath(String privateKeyPath) {
		this.privateKeyPath = privateKeyPath;
	}
	
	/**
	 * The account's credentials in the form the account server takes them; unbound, so that it is
	 * never saved with the account.
	 */
	@Unbound
	public String getCid() {
		return AccountManager.getCid(this);
	}

	public String toString() {
		return name; 
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else {
			return name.equals(o.toString());
		}
	}
	
	public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * Gets a simple obfuscated hex-string of the UTF-8 bytes:
	 * <p>
	 * <code>(b[i] xor xor_salt)</code>
	 * </p>
	 * 
	 * @param s
	 *            The string to encode
	 * @return String with length 2n, n is the number of UTF-8 bytes of the string
	 */
	private static String toHexString(String s, byte xor_salt) {
		byte[] bytes = null;
		try {
			StringBuilder sb = new StringBuilder();
			bytes = s.getBytes("UTF-8"); //$NON-NLS-1$
			for (int i=0; i<bytes.length; i++) {
				String hex = "0"+Integer.toHexString(bytes[i]^xor_salt);
				sb.append(hex.substring(hex.length()-2,hex.length()));
			}
			return sb.toString();
		} catch(UnsupportedEncodingException ex) {
			return null;
		}
	}
	
	/**
	 * Decodes a string made by {@link #toHexString}.
	 * 
	 * @param hex
	 *            The hex-string to decode
	 * @return The decoded string
	 */
	private static String fromHexString(String hex, byte xor_salt) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i=0; i<hex.length()-1; i+=2) {
			out.write(Integer.parseInt(hex.substring(i, i+2), 16) ^ xor_salt);
		}
		try {
			return new String(out.toByteArray(),"UTF-8");
		} catch(UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
}
