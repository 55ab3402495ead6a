/*
 * Loads every share icon into public constants once, when the class is initialised. A coloured set
 * and a grey set are cut by index from two sprite sheets. The larger 32-pixel icons mostly come
 * from Icons by name, with one cut from a third sheet. Each sprite helper resolves its sheet
 * relative to this class and passes 0 and the index to SpriteIcon.createFromSprite. A sheet that
 * fails with an IOException prints the exception and yields an empty ImageIcon, so class loading
 * carries on.
 */
package se.dradedex.component;

import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.dradedex.milenix.Icons;

public class ShareIcons {

	/**
	 * Pixel size passed to Icons.get for the large set.
	 */
	private static final int BIG_ICON_SIZE = 32;

	/**
	 * The argument is the icon's index in the coloured sheet; each grey constant uses the same
	 * index as its coloured counterpart.
	 */
	public static final ImageIcon like = getShareIcon(0);
	public static final ImageIcon facebook = getShareIcon(1);
	public static final ImageIcon twitter = getShareIcon(2);
	public static final ImageIcon digg = getShareIcon(3);
	public static final ImageIcon myspace = getShareIcon(4);
	public static final ImageIcon delicious = getShareIcon(5);
	public static final ImageIcon stumbleupon = getShareIcon(6);
	public static final ImageIcon email = getShareIcon(7);
	public static final ImageIcon reddit = getShareIcon(8);
	public static final ImageIcon tumblr = getShareIcon(9);
	public static final ImageIcon flickr = getShareIcon(10);
	public static final ImageIcon foursquare = getShareIcon(11);
	public static final ImageIcon googleplus = getShareIcon(12);
	public static final ImageIcon linkedin = getShareIcon(13);
	public static final ImageIcon picasa = getShareIcon(14);
	/**
	 * Constants are not declared in index order here; the index, not the position, picks the icon.
	 */
	public static final ImageIcon vimeo = getShareIcon(16);
	public static final ImageIcon skype = getShareIcon(15);
	public static final ImageIcon youtube = getShareIcon(17);
	public static final ImageIcon phone = getShareIcon(18);
	public static final ImageIcon milenix = getShareIcon(19);
	public static final ImageIcon pinterest = getShareIcon(20);
	public static final ImageIcon instagram = getShareIcon(21);
	public static final ImageIcon github = getShareIcon(22);

	public static final ImageIcon rss = getShareIcon(23);
	public static final ImageIcon embed = getShareIcon(24);

	/**
	 * The same indices as above, cut from the darker sheet.
	 */
	public static final ImageIcon like_grey = getDisabledShareIcon(0);
	public static final ImageIcon facebook_grey = getDisabledShareIcon(1);
	public static final ImageIcon twitter_grey = getDisabledShareIcon(2);
	public static final ImageIcon digg_grey = getDisabledShareIcon(3);
	public static final ImageIcon myspace_grey = getDisabledShareIcon(4);
	public static final ImageIcon delicious_grey = getDisabledShareIcon(5);
	public static final ImageIcon stumbleupon_grey = getDisabledShareIcon(6);
	public static final ImageIcon email_grey = getDisabledShareIcon(7);
	public static final ImageIcon reddit_grey = getDisabledShareIcon(8);
	public static final ImageIcon tumblr_grey = getDisabledShareIcon(9);
	public static final ImageIcon flickr_grey = getDisabledShareIcon(10);
	public static final ImageIcon foursquare_grey = getDisabledShareIcon(11);
	public static final ImageIcon googleplus_grey = getDisabledShareIcon(12);
	public static final ImageIcon linkedin_grey = getDisabledShareIcon(13);
	public static final ImageIcon picasa_grey = getDisabledShareIcon(14);
	public static final ImageIcon vimeo_grey = getDisabledShareIcon(16);
	public static final ImageIcon skype_grey = getDisabledShareIcon(15);
	public static final ImageIcon youtube_grey = getDisabledShareIcon(17);
	public static final ImageIcon phone_grey = getDisabledShareIcon(18);
	public static final ImageIcon milenix_grey = getDisabledShareIcon(19);
	public static final ImageIcon pinterest_grey = getDisabledShareIcon(20);
	public static final ImageIcon instagram_grey = getDisabledShareIcon(21);
	public static final ImageIcon github_grey = getDisabledShareIcon(22);

	public static final ImageIcon rss_grey = getDisabledShareIcon(23);
	public static final ImageIcon embed_grey = getDisabledShareIcon(24);

	/**
	 * Named icons come from Icons at the large size rather than from a sprite sheet.
	 */
	public static final Icon embed_big = Icons.get("embed", BIG_ICON_SIZE);
	public static final Icon facebook_big = Icons.get("share-facebook", BIG_ICON_SIZE);
	public static final Icon google_big = Icons.get("share-google", BIG_ICON_SIZE);
	/**
	 * The only large icon cut from a sprite sheet, at index 3 of the large sheet.
	 */
	public static final Icon mail_big = getBigShareIcon(3);
	public static final Icon tumblr_big = Icons.get("share-tumblr", BIG_ICON_SIZE);
	public static final Icon twitter_big = Icons.get("share-twitter", BIG_ICON_SIZE);
	public static final Icon pinterest_big = Icons.get("share-pinterest", BIG_ICON_SIZE);
	public static final Icon reddit_big = Icons.get("share-reddit", BIG_ICON_SIZE);
	public static final Icon milenix_big = Icons.get("share-milenix", BIG_ICON_SIZE);

	private static ImageIcon getShareIcon(final int i) {
		try {
			return SpriteIcon.createFromSprite(ShareIcons.class.getResource("images/share.png"), 0, i);
		} catch (IOException ex) {
			// The error is printed rather than rethrown, because an exception escaping a static
			// initialiser would leave the whole class unusable.
			System.err.println(ex);
			return new ImageIcon();
		}
	}

	/**
	 * Same loading and fallback as getShareIcon, reading the darker sheet.
	 */
	private static ImageIcon getDisabledShareIcon(final int i) {
		try {
			return SpriteIcon.createFromSprite(ShareIcons.class.getResource("images/share_dark.png"), 0, i);
		} catch (IOException ex) {
			System.err.println(ex);
			return new ImageIcon();
		}
	}

	/**
	 * Same loading and fallback, reading the large sheet; only mail_big uses it.
	 */
	private static ImageIcon getBigShareIcon(final int i) {
		try {
			return SpriteIcon.createFromSprite(ShareIcons.class.getResource("images/share_big.png"), 0, i);
		} catch (IOException ex) {
			System.err.println(ex);
			return new ImageIcon();
		}
	}

}
