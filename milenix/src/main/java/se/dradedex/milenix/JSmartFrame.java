package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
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
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.util.Platform;

/**
 * Frame that self adds all buttons and has one JPanel as content pane.
 */
class JSmartFrame extends JFrame {

	private final JPanel content = new JPanel();
	private final List<Action> additionalActions = new ArrayList<Action>(2);
	/** The frame that owns this frame. */
	private final JFrame owner;

	public JSmartFrame(JFrame owner) throws HeadlessException {
		this.owner = owner;
		init();
	}

	private void init() {
		content.setLayout(new BorderLayout());
		content.setBorder(null); // No border around the content
		super.getContentPane().add(content, BorderLayout.CENTER);
		if(!Platform.isMac()) {
			// Use icon if not Mac
			MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
			/*
			 * setIconImages may not exist on older Java versions, in which case
			 * NoSuchMethodError is thrown and a single icon is used instead.
			 */
			try {
				setIconImages(icons.getWindowIcons());
			} catch (NoSuchMethodError ex) {
				setIconImage(icons.windowIcon.getImage());
			}
		}
	}

	protected void addAction(Action action) {
		additionalActions.add(action);
	}

	protected void registerActions(final Action okAction) {
		registerActions(okAction, null);
	}

	protected void registerActions(final Action okAction, final Action cancelAction) {

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(cancelAction != null ? FlowLayout.RIGHT : FlowLayout.CENTER));
		JButton okButton = new JButton(okAction);
		JButton cancelButton = null;
		if (cancelAction != null) {
			cancelButton = new JButton(cancelAction);
		}
		if (isMac()) {
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 9, 7, 13));
			for (Action a : additionalActions) {
				buttonPanel.add(new JButton(a));
			}
			if (cancelAction != null) {
				buttonPanel.add(cancelButton);
			}
			buttonPanel.add(okButton);
		} else {
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
			buttonPanel.add(okButton);
			if (cancelAction != null) {
				buttonPanel.add(cancelButton);
			}
			for (Action a : additionalActions) {
				buttonPanel.add(new JButton(a));
			}
		}
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JComponent pane = getLayeredPane();
		// Added in order to close the window when pressing ESC
		Action closeAction = new AbstractAction("close") {

			public void actionPerformed(ActionEvent e) {
				if (cancelAction != null) {
					cancelAction.actionPerformed(null);
				} else {
					okAction.actionPerformed(null);
				}
			}
		};
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Closing the window is the same as cancel
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				if (cancelAction != null) {
					cancelAction.actionPerformed(null);
				} else {
					okAction.actionPerformed(null);
				}
			}
		});
		getRootPane().setDefaultButton(okButton);
		Container c = super.getContentPane();
		c.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Simple method for determining if we are running on a Mac.
	 * 
	 * @return <code>true</code> if running on a Mac
	 */
	private static boolean isMac() {
		return System.getProperty("mrj.version") != null;
	}

	@Override
	public Container getContentPane() {
		return content;
	}

	/**
	 * Gets the real content pane though the normal method {@link #getContentPane()}
	 * returns a modified content panel.
	 * 
	 * @return the real content pane
	 */
	protected Container getRealContentPane() {
		return super.getContentPane();
	}

	/**
	 * Returns the real owner of this frame.
	 * 
	 * @return the real owner of this frame.
	 */
	public Window getMyOwner() {
		return owner;
	}

	@Override
	public void setVisible(boolean visible) {

		/*
		 * Center the frame inside the owner when it becomes visible.
		 */
		if (visible && !isVisible()) {
			Dimension dialogSize = getPreferredSize();
			Rectangle parentBounds = getMyOwner().getBounds();
			int xpos = (parentBounds.width - dialogSize.width) / 2 + parentBounds.x;
			int ypos = (parentBounds.height - dialogSize.height) / 2 + parentBounds.y;
			setLocation(xpos, ypos);
		}
		super.setVisible(visible);
	}
}
