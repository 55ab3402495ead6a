package se.dradedex.util;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;

/**
 * Handles the generation and presentation of error messages using various
 * means.
 */
public class Debug {

  /**
   * Gernerates an error popup based on the exception thrown.
   * @param parent the parent window to use
   * @param t the Throwable to handle
   */
  public static void showErrorDialog(Component parent, Throwable t) {
    showErrorDialog(parent, t, false);
  }

  /**
   * Gernerates an error popup based on the exception thrown.
   * Unless the exception is a runtime exception or we are in debug mode
   * (see {@link se.dradedex.milenix.Config}) only the cause error message is
   * displayed without the stack trace. The error message is also recorded in
   * the trace log file.
   * @param parent the parent window to use
   * @param t the Throwable to handle
   */
  public static void showFriendlyErrorDialog(Component parent, Throwable t) {
    showErrorDialog(parent, t, true);
  }

  private static void showErrorDialog(Component parent, Throwable t, boolean friendly) {
    // Runtime exceptions other than IllegalArgumentException, or debug mode, always get the full
    // stack trace; && binds tighter than ||.
    if (t instanceof RuntimeException && !(t instanceof IllegalArgumentException) ||
        Config.getConfig().isDebugMode()) {
      showStackTraceDialog(parent, t);
    } else {
      Tracer.getInstance().trace("crash", t);
      // Friendly mode shows the bare message when it is non-empty; otherwise toString shows the
      // class name and the message.
      String message = friendly && t.getMessage() != null && t.getMessage().length()>0? t.getMessage() : t.toString();
      JOptionPane.showMessageDialog(parent, message, Msg.get("ui.errorOccured"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Generates an error popup with the given message followed by the exception's message (or,
   * when it has none, its class). The exception is recorded in the trace log file.
   * @param parent the parent window to use
   * @param message what failed
   * @param t the cause, or null
   */
  public static void showErrorDialog(Component parent, String message, Throwable t) {
    if (t != null) {
      Tracer.getInstance().trace("crash", t);
      message += "\n" + (t.getMessage() != null && t.getMessage().length() > 0 ? t.getMessage() : t.toString());
    }
    JOptionPane.showMessageDialog(parent, message, Msg.get("ui.errorOccured"),
                                  JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Prints a diagnostic line to the console, in debug mode only (see
   * {@link se.dradedex.milenix.Config}).
   */
  public static void log(String s) {
    if (Config.getConfig().isDebugMode()) {
      System.out.println(s);
    }
  }

  /**
   * Displays a popup box with the stack trace of the exception provided. If
   * user chooses copy, the stack trace in text is put into the system's
   * clipboard.
   */
  public static void showStackTraceDialog(Component parent, Throwable t) {
    // Printed to the console as well as traced, so the trace survives if the dialog cannot be
    // shown.
    t.printStackTrace(System.out);
    Tracer.getInstance().trace("crash", t);
    JScrollPane sp = new JScrollPane();
    StringWriter sw = new StringWriter();
    PrintWriter err = new PrintWriter(sw);
    err.println("An unexpected error occurred. Please see detailed description below:");
    err.println("");
    t.printStackTrace(err);
    err.close();
    JTextArea ta = new JSmartTextArea(sw.toString());
    ta.setEditable(false);
    sp.getViewport().add(ta, null);

    JCopyableOptionPane.showCopyableMessageDialog(parent, sp, sw.toString(),
                                                  Msg.get("ui.unexpectedErrorOccured"),
                                                  JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Displays a JOptionPane.showMessageDialog() dialog with a "Copy to clipboard"
   * button added.
   * @param parent the parent component to use for location and painting information.
   * @param t the exception to show the information of
   * @param title not used; the dialog gets the standard error title
   */
  public static void showCopyableError(Component parent, Throwable t, String title) {
    JScrollPane sp = new JScrollPane();
    StringWriter sw = new StringWriter();
    PrintWriter err = new PrintWriter(sw);
    // Only the message is shown; a null message prints the text "null".
    err.println(t.getMessage());
    err.close();
    JTextArea ta = new JSmartTextArea(sw.toString());
    ta.setEditable(false);
    ta.setLineWrap(true);
    ta.setColumns(80);
    ta.setRows(15);
    sp.getViewport().add(ta, null);

    JCopyableOptionPane.showCopyableMessageDialog(parent, sp, sw.toString(),
                                                  Msg.get("ui.unexpectedErrorOccured"),
                                                  JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Prints information about inherited class loaders. Usefull to find loader
   * problems etc.
   */
  public static void printClassInfo(Class c) {
    System.out.println("Class info:");
    // do-while so the given class itself is printed before its superclasses, stopping after
    // Object.
    do {
      System.out.println(c.getName() + " Loader: " + c.getClassLoader());
    } while ((c = c.getSuperclass()) != null);
  }


  private static class JCopyableOptionPane {

    public static void showCopyableMessageDialog(Component parentComponent,
                                                 Object message,
                                                 String stringMessage,
                                                 String title, int messageType)
        throws HeadlessException {

      JCopyableOptionPane pane =
          new JCopyableOptionPane(parentComponent, message, stringMessage,
                                  title, messageType);

      // setVisible blocks because createDialog returns a modal dialog; dispose runs only after it
      // closes.
      pane.dialog.setVisible(true);
      pane.dialog.dispose();
    }

    private String stringMessage;
    private JButton copyButton = new JButton(Msg.get("ui.copyToClipboard"));
    private JButton okButton = new JButton(Msg.get("ok"));
    private JDialog dialog;

    private JCopyableOptionPane(final Component parentComponent,
                                final Object message, final String stringMessage,
                                final String title, final int messageType) {

      this.stringMessage = stringMessage;

      /* Add all the listeners */

      copyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          // Copying leaves the dialog open, so the user can still press OK.
          clipboard.setContents(new StringSelection(JCopyableOptionPane.this.stringMessage),
                                null);
        }
      });

      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dialog.setVisible(false);
        }
      });

      /* Create an optionpane using JOptionPane */

      JOptionPane pane = new JOptionPane(message,
                                         messageType,
                                         messageType,
                                         null,
                                         new Object[]{copyButton, okButton},
                                         okButton);

      // The custom buttons replace the standard options; OK closes the dialog through its own
      // listener.
      dialog = pane.createDialog(parentComponent, title);
      dialog.setResizable(true);
    }

  }

}
