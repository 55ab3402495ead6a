/*
 * Sends album added, deleted and moved notices to the remote site as form posts through
 * RobustResty. Each call is gated by allowedToNotify, which makes it return null without sending
 * anything. The Bg variants run the same calls on daemon threads and report errors only through
 * the debug log. albumAdded gathers engine settings and root-folder properties, and counts
 * included images recursively. On success it writes the returned albumId back into the root
 * properties. URLs are passed through urlEncode before they are sent.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import us.monoid.web.RobustResty;

import se.dradedex.tags.ElementException;
import se.dradedex.util.IO;

public class Notifier {
	/**
	 * Looked up by urlEncode, once for the high nibble and once for the low nibble of each byte.
	 */
	private static char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	MileNixContext context;
	MileNixSite site;

	public Notifier(MileNixContext context) throws ElementException,
			IOException {
		this.context = context;
		this.site = MileNixSite.getTrueInstance();
	}

	public boolean allowedToNotify(AccountProfile account) {
		context.getEngine();
		// Notifying is allowed only for myjalbum accounts or while SignInManager reports a
		// signed-in user.
		return account.isMyjalbum() || SignInManager.getInstance().isSignedIn();
	}
	
	/**
	 * Counts the total number of included images in a folder and
	 * its sub-folders.
	 */
	private static int countImages(AlbumObject folder) {
		// Excluded children are skipped together with their whole subtree, and included non-image
		// files are not counted. For example, 2 images, an included folder of 3 images and an
		// excluded folder of 5 give 5.
		int counter = 0;
		for (AlbumObject ao : folder.getChildren()) {
			if (!ao.isIncluded()) {
				continue;
			} else if (ao.isFolder()) {
				counter += countImages(ao);
			} else if (ao.isDisplayableImage()) {
				counter++;
			}			
		}
		return counter;
	}

	public String albumAdded(AccountProfile account, String albumUrl,
			AlbumObject root) throws IOException {
		AlbumBean engine = context.getEngine();
		if (!allowedToNotify(account))
			return null;

		String thumbnailPath = root.getThumbnailPath();

		String cid = AccountManager.resolveCid(account);

		RobustResty r = new RobustResty();
		Properties data = new Properties();
		data.setProperty("milenix.version", AlbumBean.getInternalVersion());
		data.setProperty("albumUrl", urlEncode(albumUrl));
		// thumbnailUrl is sent only when the root has a thumbnail; its path is joined onto the
		// album URL and then encoded.
		if (thumbnailPath != null) {
			String thumbnailUrl = urlEncode(IO.combinePaths(albumUrl,
					thumbnailPath));
			data.setProperty("thumbnailUrl", thumbnailUrl);
		}
		data.setProperty("albumName", context.getFrame().getProjectName());
		AlbumObjectProperties props = root.getProperties();
		String albumTitle = (String) props.get("title");
		if (albumTitle != null)
			data.setProperty("albumTitle", albumTitle);
		String tags = (String) props.get("tags");
		if (tags != null)
			data.setProperty("tags", tags);
		data.setProperty("albumDescription", root.getComment());
		data.setProperty("skin", engine.getSkin());
		data.setProperty("style", engine.getStyle());
		data.setProperty("imageCount", "" + countImages(root));		
		// cid is left out entirely when resolveCid returns null.
		if(cid != null) {
			data.setProperty("cid", cid);
		}
        data.setProperty("visibleOnProfilePage", "" + engine.isVisibleOnProfilePage());
        data.setProperty("notifyFollowers", "" + engine.isNotifyFollowers());
        data.setProperty("showInRecentAlbumsList", "" + engine.isShowInRecentAlbumsList());
		// The web password is posted only for myjalbum accounts; log masks it as "****".
		if (account.isMyjalbum()) {
			data.setProperty("password", engine.getWebPassword());
		}
		
		if(props.containsKey("widgets")) {
			@SuppressWarnings("unchecked")
			List<Widget> widgets = (List<Widget>) props.get("widgets");
			// Only widgets whose active state is non-null are sent, each under the key "widget."
			// plus the widget id.
			for(Widget widget : widgets) {
				if(widget.getActive() != null) {
					data.setProperty("widget." + widget.getId(), widget.getActive().toString());
				}
			}
		}

		log("albumAdded", data);
		try {
			// The reply is read as XML and albumId is taken from the first match of "//albumId".
			String albumId = r.xml(site.getAddAlbumUrl(), RobustResty.form(data)).get("//albumId",
					String.class);
			// An empty albumId leaves the properties unchanged and makes the method return null.
			// Any failure from the request or parsing is rethrown unchecked.
			if(albumId.length() > 0) {
				props.put("albumId", albumId);
				props.remove("widgetsLocalChange");
			}
			return (albumId.length() > 0 ? albumId : null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public void albumAddedBg(final AccountProfile account, final String albumUrl,
			final AlbumObject root) {		
        // Daemon thread, so a pending notice does not keep the JVM alive. Failures are printed
        // only in debug mode.
        Thread t = new Thread() {
            {
            	setDaemon(true);
            }
            public void run() {
        		try {
					albumAdded(account, albumUrl, root);
				} catch(Exception ex) {
					log(ex);
				}
            }
        };
        t.start();		
	}

	public String albumDeleted(AccountProfile account, String oldUrl)
			throws IOException {
		if (!allowedToNotify(account))
			return null;

		RobustResty r = new RobustResty();
		String cid = AccountManager.resolveCid(account);
		Properties p = new Properties();
		p.setProperty("oldUrl", urlEncode(oldUrl));
		if (cid != null)
			p.setProperty("cid", cid);
		// A deletion is posted to the update URL carrying only oldUrl, and the method returns the
		// raw response text.
		return r.text(site.getUpdateAlbumUrl(), RobustResty.form(p))
				.toString();
	}
	
	public void albumDeletedBg(final AccountProfile account, final String oldUrl) {		
        Thread t = new Thread() {
            {
            	setDaemon(true);
            }
            public void run() {
            	try {
        			albumDeleted(account, oldUrl);
        		} catch(Exception ex) {
        			log(ex);
        		}
            }
        };
        t.start();		
	}

	public String albumMoved(AccountProfile account, String oldUrl,
			String newUrl) throws IOException {
		context.getEngine();
		if (!allowedToNotify(account)) {
			return null;
		}

		String cid = AccountManager.resolveCid(account);
		
		Properties data = new Properties();
		// A move goes to the same update URL as a deletion but also carries newUrl.
		data.setProperty("oldUrl", urlEncode(oldUrl));
		data.setProperty("newUrl", urlEncode(newUrl));
		if (cid != null)
			data.setProperty("cid", cid);
		log("albumMoved", data);
		RobustResty r = new RobustResty();
		return r.text(site.getUpdateAlbumUrl(), RobustResty.form(data))
				.toString();
	}
	
	public void albumMovedBg(final AccountProfile account, final String oldUrl,
			final String newUrl) {		
        Thread t = new Thread() {
            {
            	setDaemon(true);
            }
            public void run() {
            	try {
        			albumMoved(account, oldUrl, newUrl);
        		} catch(Exception ex) {
        			log(ex);
        		}
            }
        };
        t.start();		
	}
	
	private void log(String text, Properties data) {
		// Nothing is printed unless debug mode is on.
		if (Config.getConfig().isDebugMode()) {
			System.out.println(text + ":");
			for (Map.Entry<Object, Object> e : data.entrySet()) {
				//Never print the password itself
				Object value = "password".equals(e.getKey()) ? "****" : e.getValue();
				System.out.println(e.getKey() + "=" + value);
			}
		}
	}
	
	private void log(Throwable t) {
	    if (Config.getConfig().isDebugMode()) {
	        t.printStackTrace();
	    }
	}


    /**
     * Percent-encodes the bytes of the UTF-8 form of the string that are
     * non-ASCII, as well as space, '#', '%' and '\''.
     */
    static String urlEncode(String s) {
        StringBuilder sb = new StringBuilder();

        //Work on the UTF-8 bytes, one char per byte
        try {
            // Decoding the UTF-8 bytes as ISO-8859-1 maps each byte to one char from 0 to 255, so
            // the loop below encodes bytes rather than characters.
            byte[] bytes = s.getBytes("UTF-8");
            s = new String(bytes, "8859_1");
        } catch (UnsupportedEncodingException ex) {
        }

        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            // For example, "é" becomes UTF-8 bytes C3 A9 and is output as "%C3%A9", and a space
            // becomes "%20". Other ASCII characters, including '&' and '?', pass through
            // unchanged.
            if(chars[i] > 127 || chars[i] == ' ' || chars[i] == '#' ||
                    chars[i] == '%' || chars[i] == '\'') {
                sb.append('%');
                sb.append(hexDigits[(chars[i] & 0xf0) >> 4]);
                sb.append(hexDigits[chars[i] & 0x0f]);
            } else {
                sb.append(chars[i]);
            }
        }
        return sb.toString();
    }
}
