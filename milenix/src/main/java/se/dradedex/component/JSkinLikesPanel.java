package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import us.monoid.web.RobustResty;

import org.w3c.dom.Node;

import se.dradedex.milenix.AccountManager;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.SignInManager;

/**
 * A panel that displays skin likes for a skin and displays the number of likes
 * and a like button used by the skin browser.
 */
public class JSkinLikesPanel extends JPanel {
  // The skin name
  private String skinName;
  // The label
  private WrappableJLabel label = new WrappableJLabel();
  // Does it like it?
  private boolean likes;
  /**
   * Null until a reply with result "ok" supplies a count; shown as "--" meanwhile.
   */
  private Integer likesCount;

  // An Action and a ToggleButton
  private Action likeAction = new AbstractAction(Msg.get("ui.like")) {
    {
      putValue(SMALL_ICON, Icons.getIcon("tiny.like"));
    }

    public void actionPerformed(ActionEvent e) {
      // Change the text
      likeButton.setText(likeButton.isSelected() ? Msg.get("ui.liking") : Msg.get("ui.like"));
      // Call the API url in the background
      callLikesAPIBg(likeButton.isSelected());
    }
  };

  private JToggleButton likeButton = new JToggleButton(likeAction);

  /**
   * Create a skin like panel with a skin name - uses current signed-in user as default user.
   */
  public JSkinLikesPanel(String skinName) {
    this.skinName = skinName;
    init();
  }

  /**
   * Whether the user likes the skin or not.
   */
  public boolean isLikes() {
    return likes;
  }

  /**
   * The number of likes.
   */
  public Integer getLikesCount() {
    return likesCount;
  }

  public JToggleButton getLikeButton() {
    return likeButton;
  }

  private void updateVisuals() {
    label.setText(Msg.get("ui.skinLikes", skinName, likesCount != null ? likesCount : "--"));
    boolean signedIn = SignInManager.getInstance().isSignedIn();
    // Liking is possible only while signed in.
    likeButton.setEnabled(signedIn);
    likeButton.setToolTipText(signedIn ? null : Msg.get("ui.notSignedIn"));
    likeButton.setText(likeButton.isSelected() ? Msg.get("ui.liking") : Msg.get("ui.like"));
    validate();
  }

  private void init() {
    // Refresh the button state whenever the sign-in state changes.
    SignInManager.getInstance().addPropertyChangeListener("signIn", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        updateVisuals();
      }
    });
    setLayout(new RiverLayout());
    setOpaque(false);
    updateVisuals();

    add("hfill", label);
    add("br center", likeButton);
    validate();

    // Start to fetch likes in background
    callLikesAPIBg(null);
  }

  private Thread updater;

  public void waitForUpdate() {
    // Blocks the caller until the running fetch ends; an interrupt just ends the wait.
    if (updater != null && updater.isAlive()) {
      try {
        updater.join();
      } catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Returns true if the mileNix API for fetching skin likes seems to work as expected.
   */
  public boolean foundLikes() {
    // Waits for the pending fetch, so the answer reflects its reply.
    waitForUpdate();
    return likesCount != null;
  }

  /**
   * Call the API (specified in MileNixSite.getSkinLikesUrl) as a background thread and
   * update the skin likes based on the result.
   *
   * @param like if non null then change like state to that
   */
  public void callLikesAPIBg(final Boolean like) {
    // Waits for any earlier fetch, so only one request runs at a time and the updater field is
    // never replaced while alive.
    waitForUpdate();
    updater = new Thread("Skin likes updater") {
      public void run() {
        try {
          // Disable the like action while updating likes
          SwingUtilities.invokeLater(() -> likeAction.setEnabled(false));
          callLikesAPI(like);
          SwingUtilities.invokeLater(() -> updateVisuals());
        } catch (IOException ex) {
        } finally {
          SwingUtilities.invokeLater(() -> updateVisuals());
        }
      }
    };
    updater.start();
  }

  private void callLikesAPI(Boolean like) throws IOException, IllegalStateException {
    // Call the API method
    RobustResty r = new RobustResty();
    Map<String, String> data = new HashMap<String, String>();
    data.put("skin",skinName);
    // "like" is sent only when the state should change.
    if (like != null)
      data.put("like", like.toString());
    SignInManager mgr = SignInManager.getInstance();
    // The cid goes along only while signed in.
    if (mgr.isSignedIn()) {
      String cid = AccountManager.getCid(mgr.getUserName(),mgr.getPassword());
      data.put("cid",cid);
    }
    try {
      // This is XML data
      Node result = r.xml(MileNixSite.getInstance().getSkinLikesUrl(),RobustResty.form(data)).get("/reply/result", Node.class);
      boolean oldLikes = likes;
      XPath xpath = XPathFactory.newInstance().newXPath();
      // Fields change only when the reply result reads "ok".
      if ("ok".equals(result.getTextContent())) {
        likes = "true".equals(xpath.evaluate("@likes", result,
            XPathConstants.STRING));
        // An XPath NUMBER is a Double; a missing attribute gives NaN, whose intValue is 0.
        Double lc = (Double) xpath.evaluate("@likesCount", result,
            XPathConstants.NUMBER);
        if (lc != null) {
          // The event is queued before the field is assigned and carries the new count as a Double.
          final Integer oldCount = likesCount;
          if (likesCount == null || lc.intValue() != likesCount.intValue())
            SwingUtilities.invokeLater(() -> firePropertyChange("likesCount", oldCount, lc));
          likesCount = lc.intValue();
        }
      }
      // The fields above are set on this thread, so waitForUpdate sees them; the components and
      // listeners are updated on the event thread.
      final boolean newLikes = likes;
      SwingUtilities.invokeLater(() -> {
        // Resyncs the toggle with the stored likes, so a toggle without an "ok" reply flips back.
        likeButton.setSelected(newLikes);
        updateVisuals();
        if (newLikes != oldLikes)
          firePropertyChange("likes", oldLikes, newLikes);
      });
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      // Runtime exceptions instead.
      throw new RuntimeException(ex);
    }
  }
}
