/*
 * Answers java.net credential requests by asking the user in a Swing dialog with user name and
 * password fields. The instance method shows the dialog directly on the event thread, otherwise
 * through invokeAndWait, handing the answer back via the pa field. Cancelling returns null. A
 * static lookup returns entries from a shared map keyed by URL string, or null when there is none.
 */
package se.dradedex.net;

import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.Msg;

public class MyAuthenticator extends Authenticator {
  private JComponent parentComponent;
  /**
   * Carries the dialog's answer from the event thread back to the requesting thread.
   */
  private PasswordAuthentication pa;

  public MyAuthenticator(JComponent parent) {
    parentComponent = parent;
  }
  
  private static final Map<String, PasswordAuthentication> authenticatedUrls = new HashMap<>();
        
  public static PasswordAuthentication getPasswordAuthentication(String url) {
    return authenticatedUrls.get(url);
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // Cleared first, so an interrupted or failing dialog yields null rather than an earlier
    // answer.
    pa = null;
    
    if(SwingUtilities.isEventDispatchThread()) {
      return doGetPasswordAuthentication();
    }
    else {
      try {
        // Blocks the requesting network thread until the user closes the dialog.
        SwingUtilities.invokeAndWait(() -> {
          pa = doGetPasswordAuthentication();
        });
      }
      catch (InterruptedException ex) {
        System.getLogger(MyAuthenticator.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      }
      catch (InvocationTargetException ex) {
        System.getLogger(MyAuthenticator.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      }

      return pa;
    }
  }

  private PasswordAuthentication doGetPasswordAuthentication() {
    ControlPanel panel = new ControlPanel();
    JTextField userName = new JTextField(20);
    JPasswordField password = new JPasswordField(20);
    
    panel.add(new JLabel(getRequestingPrompt()));
    panel.add("br", new JLabel(Msg.get("ui.userName")));
    panel.add("tab", userName);
    panel.add("br", new JLabel(Msg.get("ui.password")));
    panel.add("tab", password);

    // The request's prompt serves as the dialog title, with a fixed fallback when it is null or
    // empty.
    String prompt = getRequestingPrompt();
    if(prompt == null || prompt.isEmpty()) {
      prompt = "Authorization required";
    }
    int answer = JOptionPane.showConfirmDialog(parentComponent, panel, prompt, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    // Any answer other than OK, including closing the dialog, supplies no credentials.
    if(answer != JOptionPane.OK_OPTION)
      return null;

    return new PasswordAuthentication(userName.getText(), password.getPassword());
  }
  
}
