/*
 * Stand-in for the desktop integration library's tray icon (the library is not served), handing
 * on to java.awt.TrayIcon. The Swing popup menu is shown on the tray icon's popup trigger.
 */
package org.jdesktop.jdic.tray;

import java.awt.TrayIcon.MessageType;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class TrayIcon {
	final java.awt.TrayIcon awtIcon;
	private JPopupMenu popupMenu;

	public TrayIcon(Icon icon, String caption) {
		BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, image.getGraphics(), 0, 0);
		awtIcon = new java.awt.TrayIcon(image, caption);
		awtIcon.setImageAutoSize(true);
		awtIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
	}

	private void showPopup(MouseEvent e) {
		if (popupMenu != null && e.isPopupTrigger()) {
			popupMenu.setLocation(e.getX(), e.getY());
			popupMenu.setInvoker(popupMenu);
			popupMenu.setVisible(true);
		}
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	public void addActionListener(ActionListener listener) {
		awtIcon.addActionListener(listener);
	}

	/**
	 * Shows a balloon message; type 0 is an information message.
	 */
	public void displayMessage(String caption, String text, int type) {
		awtIcon.displayMessage(caption, text, type == 0 ? MessageType.INFO : MessageType.NONE);
	}
}
