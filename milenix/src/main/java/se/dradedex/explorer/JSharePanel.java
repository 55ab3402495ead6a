/*
 * Builds the Swing panel for sharing an album: an address box with a copy button, a two-column
 * grid of large share buttons that open service pages in the browser, and an embed panel.
 * updateAlbumInformation stores the album URL, title and thumbnail path in mutable fields. The
 * social actions and the address box read those fields only when clicked or shown, so the latest
 * values are used. The MileNix button works differently: it reads the URL from the current
 * project's root folder, notifies the service for the signed-in account, and follows sign-in state
 * for its enabled flag and tooltip.
 */
package se.dradedex.explorer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import net.milenix.browser.BrowserToolBar;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.ShareIcons;
import se.dradedex.milenix.AccountManager;
import se.dradedex.milenix.AccountProfile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.JEmbedPanel;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Notifier;
import se.dradedex.milenix.SignInManager;
import se.dradedex.tags.ElementException;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.IO;
import se.dradedex.util.annotations.Text;

/**
 * Scrollable sharing panel whose buttons act on the album data last passed to
 * updateAlbumInformation.
 */
public class JSharePanel extends JPanel {

  private String albumURL;

  private String title;

  private String thumbnailPath;

  private final MileNixContext context;

  public static final String NAME = "SharePanel";

  /**
   * Shared MigLayout cell constraints; appending ",span 2" makes a component fill a whole row of
   * the two-column grid.
   */
  private final String LAYOUT_CONSTRAINTS = "grow, gap 4 4 4 4";

  private JAddressPanel addressPanel = new JAddressPanel();

  /**
   * Field initializers, including every action and addressPanel, run before this body, so the
   * actions already exist when the buttons are built below.
   */
  public JSharePanel(MileNixContext context) {
    setOpaque(true);
    setBackground(MileNixColor.text);

    this.context = context;

    setLayout(new BorderLayout());

    // With "wrap 2", the six social buttons from MileNix to Pinterest fill three rows in pairs,
    // while the address, email and embed components each span both columns.
    JPanel content = new JPanel(new MigLayout("align center, wrap 2"));
    content.setOpaque(false);

    JScrollPane scroller = new JScrollPane(content);
    scroller.setBorder(null);
    add(scroller);

    // Assigned here rather than at its declaration, and it must be set before it is added to the
    // content grid further down.
    embedPanel = new JEmbedPanel(context);
    Msg.maintainTranslated(this);

    content.add(addressPanel, LAYOUT_CONSTRAINTS + ",span 2");

    content.add(polish(new JPlainButton(milenixSharingAction, true)), LAYOUT_CONSTRAINTS);
    content.add(polish(new JPlainButton(facebookAction, true)), LAYOUT_CONSTRAINTS);
    content.add(polish(new JPlainButton(twitterAction, true)), LAYOUT_CONSTRAINTS);
    content.add(polish(new JPlainButton(tumblrAction, true)), LAYOUT_CONSTRAINTS);
    content.add(polish(new JPlainButton(redditAction, true)), LAYOUT_CONSTRAINTS);
    content.add(polish(new JPlainButton(pinterestAction, true)), LAYOUT_CONSTRAINTS);
    content.add(polish(new JPlainButton(emailAction, true)), LAYOUT_CONSTRAINTS + ",span 2");

    content.add(embedPanel, LAYOUT_CONSTRAINTS + ",span 2");

    ContextHelp.getInstance().add(this, "Share");
  }

  /**
   * Only stores the values; the address label picks them up the next time it becomes showing, and
   * the share actions read them on each click.
   */
  public void updateAlbumInformation(String albumURL, String title, String thumbnailPath) {
    this.albumURL = albumURL;
    this.title = title;
    this.thumbnailPath = thumbnailPath;
  }

  /**
   * Gives every share button the same look (16pt font, left-aligned text, wider margins and icon
   * gap) and returns it for inline use.
   */
  private static JButton polish(JButton button) {
    button.setMargin(new Insets(4, 10, 4, 10));
    button.setFont(button.getFont().deriveFont(16f));
    button.setHorizontalAlignment(SwingConstants.LEFT);
    button.setIconTextGap(15);
    return button;
  }

  @Text(value = "share.milenix")
  public Action milenixSharingAction = new AbstractAction(null, ShareIcons.milenix_big) {

    {
      // Instance initializer: from the moment the action is built, each "signIn" property change
      // re-syncs the enabled flag.
      SignInManager.getInstance().addPropertyChangeListener("signIn", e -> syncEnabledState());
      syncEnabledState();
    }

    private void syncEnabledState() {
      setEnabled(SignInManager.getInstance().isSignedIn());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        AccountManager mgr = AccountManager.getInstance();
        // A missing account or unuploaded album raises IllegalStateException, which the catch
        // below only logs, so the click then has no visible effect.
        AccountProfile account = mgr.findCurrentAccount(context.getEngine());
        if (account == null)
          throw new IllegalStateException("Not signed in");

        AlbumProject project = context.getFrame().getCurrentProject();
        AlbumObject root = project.getRootFolder();
        AlbumObjectProperties props = root.getProperties();
        String url = (String) props.get("albumURL");
        if (url == null)
          throw new IllegalStateException("Album not uploaded");
        new Notifier(context).albumAdded(account, url, root);
        // The recent-albums page opens only after the notifier call returns without throwing.
        BrowserLauncher.openURL(MileNixSite.getInstance().getRecentAlbumsUrl());
      } catch (IOException | IllegalStateException | ElementException ex) {
        Logger.getLogger(JSharePanel.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

    // Enabling is refused while signed out. When the flag does change, a ShortDescription change
    // is fired so the button rereads its tooltip through getValue below.
    @Override
    public void setEnabled(boolean newValue) {
      if (newValue && !SignInManager.getInstance().isSignedIn())
        return;
      boolean oldValue = isEnabled();
      super.setEnabled(newValue);
      if (newValue != oldValue) { // Trigger something that syncs the tooltip
        firePropertyChange("ShortDescription", "", getValue("ShortDescription"));
      }
    }

    @Override
    public Object getValue(String key) {
      // While disabled, the tooltip gives the reason: not signed in, or otherwise not available
      // offline.
      if (key.equals("ShortDescription") && !isEnabled())
        return !SignInManager.getInstance().isSignedIn() ? Msg.get("ui.notSignedIn") : Msg.get("ui.notAvailableOffline");
      else
        return super.getValue(key);
    }

  };

  @Text(value = "share.facebook")
  public Action facebookAction = createSocialAction(ShareIcons.facebook_big, "https://www.facebook.com/sharer/sharer.php?u=");

  @Text(value = "share.twitter")
  public Action twitterAction = createSocialAction(ShareIcons.twitter_big, "http://twitter.com/home?status=");

  /**
   * Non-reversed, this gives prefix + encoded URL + "&name=" + encoded title.
   */
  @Text(value = "share.tumblr")
  public Action tumblrAction = createSocialTitleAction(ShareIcons.tumblr_big, "http://www.tumblr.com/share/link?url=", "&name=", false);

  @Text(value = "share.reddit")
  public Action redditAction = createSocialTitleAction(ShareIcons.reddit_big, "http://www.reddit.com/submit?url=", "&title=", false);

  /**
   * With reverse set, the arguments yield "mailto:?to=&subject=<encoded title>&body=<encoded mail
   * body> <encoded url>".
   */
  @Text(value = "share.mail")
  public Action emailAction = createSocialTitleAction(ShareIcons.mail_big, "&body=" + IO.urlEncode(Msg.get("browser.mailBody") + " "), "mailto:?to=&subject=", true);

  @Text(value = "share.pinterest")
  public Action pinterestAction = new AbstractAction(null, ShareIcons.pinterest_big) {

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        BrowserLauncher.openURL("http://www.pinterest.com/pin/create/button/?media="
            + URLEncoder.encode(albumURL + "/" + thumbnailPath, "utf-8") + "&url="
            + URLEncoder.encode(albumURL, "utf-8") + "&description=" + URLEncoder.encode(title, "utf-8"));
      } catch (IOException ex) {
        Logger.getLogger(JSharePanel.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

  };

  /**
   * Package-private and created in the constructor rather than at its declaration.
   */
  JEmbedPanel embedPanel;

  /**
   * An inner class, so refresh can read the enclosing panel's albumURL.
   */
  public class JAddressPanel extends ControlPanel {

    private JLinkLabel link = new JLinkLabel();

    Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Puts the IO.urlEncode form of the label text on the clipboard, not the raw text.
        clipboard.setContents(new StringSelection(IO.urlEncode(link.getText())), null);
      }

    };

    public JAddressPanel() {
      super(Msg.get("share.url"));
      TitledBorder border = getTitledBorder();
      border.setTitleFont(border.getTitleFont().deriveFont(16f));
      setLayout(new FlowLayout());
      setOpaque(false);
      link.setFont(link.getFont().deriveFont(16f));
      add(link);
      add(new JButton(copyToClipboardAction));
      // Refreshes on every transition to showing, not just the first, so the label reflects the
      // URL from the most recent update.
      addHierarchyListener(e -> {
        if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) && isShowing()) {
          refresh();
        }
      });
    }

    public void refresh() {
      link.setURL(albumURL);
      link.setText(albumURL);
    }

  }

  /**
   * Builds an action that opens shareURL followed by the encoded album URL, for example the
   * Facebook sharer prefix plus the encoded link.
   */
  private Action createSocialAction(final Icon shareIcon, final String shareURL) {
    return new AbstractAction(null, shareIcon) {

      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          BrowserLauncher.openURL(shareURL + IO.urlEncode(albumURL));
        } catch (IOException ex) {
          Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    };
  }

  /**
   * The order of the two parts depends on reverse. Each part is a fixed prefix followed by encoded
   * data, so each prefix must end with its own parameter name and "=".
   */
  private Action createSocialTitleAction(final Icon shareIcon, final String shareURL, final String titleURL, final boolean reverse) {
    return new AbstractAction(null, shareIcon) {

      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          // URLEncoder writes spaces as "+", so they are rewritten here. For example, "My Trip"
          // becomes "My%20Trip". A literal plus in the title was already encoded as "%2B", so this
          // replace does not touch it.
          String encodedTitle = URLEncoder.encode(title, "utf-8").replace("+", "%20");
          // The reversed order is used for email: the subject prefix and title come first, then
          // the body prefix and the encoded URL.
          if (reverse)
            BrowserLauncher.openURL(titleURL + encodedTitle + shareURL + IO.urlEncode(albumURL));
          else
            BrowserLauncher.openURL(shareURL + IO.urlEncode(albumURL) + titleURL + encodedTitle);
        } catch (IOException ex) {
          Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    };
  }

}
