package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.milenix.Msg;

/**
 * Smarter behavior of dialogs that handle escape buttons and location
 * on screen a bit smarter than a normal dialog.
 *
 */
public class JSmartDialog extends JDialog {
	/**
	 * Callers add their content here; getContentPane returns this panel so the button row added to
	 * the real content pane stays separate.
	 */
	private JPanel content = new JPanel();

	/**
	 * Actions given to addAction, shown as buttons ahead of the ok and cancel buttons.
	 */
	private List<Action> extraActions = new ArrayList<>();
	
	public JSmartDialog() throws HeadlessException {
		super();
		init();
	}

	public JSmartDialog(Dialog owner) throws HeadlessException {
		super(owner);
		init();
	}

	public JSmartDialog(Dialog owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		init();
	}

	public JSmartDialog(Frame owner) throws HeadlessException {
		super(owner);
		init();
	}

	public JSmartDialog(Frame owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		init();
	}

	public JSmartDialog(Dialog owner, String title) throws HeadlessException {
		super(owner, title);
		init();
	}

	public JSmartDialog(Dialog owner, String title, boolean modal)
			throws HeadlessException {
		super(owner, title, modal);
		init();
	}

	public JSmartDialog(Frame owner, String title) throws HeadlessException {
		super(owner, title);
		init();
	}

	public JSmartDialog(Frame owner, String title, boolean modal)
			throws HeadlessException {
		super(owner, title, modal);
		init();
	}

	public JSmartDialog(Dialog owner, String title, boolean modal,
			GraphicsConfiguration gc) throws HeadlessException {
		super(owner, title, modal, gc);
		init();
	}

	public JSmartDialog(Frame owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		init();
	}

	public JSmartDialog(Window owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
		init();
	}

	private void init() {
		content.setLayout(new BorderLayout());
		content.setBorder(null);
		super.getContentPane().add(content,BorderLayout.CENTER);
	}

	/**
	 * Add ok button, cancel button and add keyboard bindings.
	 * OS dependent ordering is used.
	 */
	public void registerActions(Action okAction) {
		registerActions(okAction,null);
	}

	/**
	 * Add ok button, cancel button and add keyboard bindings.
	 * OS dependent ordering is used.
	 */
	public void registerActions(final Action okAction, final Action cancelAction) {
		JPanel buttonPanel = new JPanel();

		// Two buttons or more align right; a lone OK button is centered.
		buttonPanel.setLayout(new FlowLayout(cancelAction != null || !extraActions.isEmpty() ? FlowLayout.RIGHT
				: FlowLayout.CENTER));
		for (Action a : extraActions) {
			buttonPanel.add(new JButton(a));
		}
		JButton okButton = new JButton(okAction);
		JButton cancelButton = null;
		if (cancelAction != null)
			cancelButton = new JButton(cancelAction);

		// Mac puts Cancel before OK; other platforms put OK first.
		if (isMac()) {
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 9, 7, 13));
			if (cancelAction != null)
				buttonPanel.add(cancelButton);
			buttonPanel.add(okButton);
		} else {
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
			buttonPanel.add(okButton);
			if (cancelAction != null)
				buttonPanel.add(cancelButton);
		}

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
		JComponent pane = getLayeredPane();
		Action closeAction = new AbstractAction("close") {
			public void actionPerformed(ActionEvent e) {
				// Escape runs cancel, or OK when there is no cancel action; the event passed is
				// null, so actions must accept null.
				if (cancelAction != null)
					cancelAction.actionPerformed(null);
				else
					okAction.actionPerformed(null);
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus.
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The window close button takes the same route as Escape; each registerActions call adds
		// another listener, so call it once.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (cancelAction != null)
					cancelAction.actionPerformed(null);
				else
					okAction.actionPerformed(null);
			}
		});

		// Enter triggers the OK button.
		getRootPane().setDefaultButton(okButton);

		Container c = super.getContentPane();
		c.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Add an ok button that runs the listener, with the keyboard bindings of registerActions.
	 */
	public void onOk(ActionListener listener) {
		registerActions(new AbstractAction(Msg.get("ok")) {
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(e);
			}
		});
	}

	/**
	 * Add an extra button for the given action. Call this before registerActions, which puts the
	 * buttons ahead of the ok and cancel buttons.
	 */
	public void addAction(Action action) {
		extraActions.add(action);
	}

	private static boolean isMac() {
		// A Mac is detected by the mrj.version system property being set.
		if (System.getProperty("mrj.version") != null) {
			return true;
		}

		return false;
	}

	public Container getContentPane() {
		return content;
	}

  /**
   * Use this method to modify the real content pane.
   */
	protected Container getRealContentPane() {
	  // Bypasses the overridden getContentPane to reach the pane that holds the content panel and
	  // the button row.
	  return super.getContentPane();
	}
	
	/**
	 * Center dialog on its owner before displaying it
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			Dimension	dialogSize = getPreferredSize();
			// Without a showing owner the dialog is centered on its screen. Example: owner 800x600
			// at (100,50) and dialog 400x300 gives (300,200); a dialog larger than its owner gets
			// negative offsets and starts left of or above it.
			Window	owner = getOwner();
			Rectangle	parentBounds = (owner != null && owner.isShowing()) ? owner.getBounds()
					: getGraphicsConfiguration().getBounds();
		
			int	xpos = ((parentBounds.width - dialogSize.width) / 2) + parentBounds.x;
			int	ypos = ((parentBounds.height - dialogSize.height) / 2) + parentBounds.y;
			setLocation(xpos, ypos);
		}
		
		super.setVisible(visible);
	}
}
