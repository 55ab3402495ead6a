/*
 * Adds undo/redo and a cut, copy, paste, delete and select-all context menu to any JTextComponent.
 * The constructor registers this object as the document's undoable edit listener, feeding an
 * UndoManager, and attaches mouse and key listeners. A popup trigger calls doPopup, which
 * refreshes every action's enabled state from the undo manager, the selection and the system
 * clipboard before showing the menu. Edits made by the menu actions go through setText, so they
 * reach the same undo manager as typed edits.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import se.dradedex.milenix.Msg;

public class JSmartTextComponentSupport implements UndoableEditListener {
	
	/**
	 * Icons are loaded from resources in an images folder beside this class, once at class load.
	 */
	static ImageIcon undoIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/undo.png"));
	static ImageIcon redoIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/redo.png"));
	static ImageIcon cutIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/cut.png"));
	static ImageIcon copyIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/copy.png"));
	static ImageIcon pasteIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/paste.png"));
	static ImageIcon removeSelectionIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/selection_delete.png"));
	static ImageIcon selectAllIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/selection.png"));

	/**
	 * Ctrl on most platforms, Cmd on Mac; matched against the key event's modifiers for undo and
	 * redo.
	 */
	static int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	public static final int NO_SELECTION = 0;
	public static final int SOME_SELECTED = 1;
	public static final int ALL_SELECTED = 2;
	
	JTextComponent comp;

	private UndoManager undoManager;

	/**
	 * Created lazily by getPopupMenu; doPopup uses it if present, otherwise builds a context just
	 * for that showing without keeping it.
	 */
	private MenuContext menuContext;

	private class MenuContext {

		private JPopupMenu popup = new JPopupMenu();

		/**
		 * No exception handling here; preparePopup enables this action only when canUndo is true.
		 */
		Action undoAction = new AbstractAction(Msg.getString("edit.undo"), undoIcon) {
			public void actionPerformed(ActionEvent e) {
				undoManager.undo();
			}
		};

		Action redoAction = new AbstractAction(Msg.getString("edit.redo"), redoIcon) {
			public void actionPerformed(ActionEvent e) {
				undoManager.redo();
			}
		};
		
		Action cutAction = new AbstractAction(Msg.getString("edit.cut"), cutIcon) {
			public void actionPerformed(ActionEvent e) {
				// cutSelection removes the text from the component; the removed string is then
				// placed on the system clipboard.
				String selection = cutSelection();
				// Put selection in system clipboard too
				Clipboard clipboard  = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(new StringSelection(selection), null);
			}
		};
		
		Action copyAction = new AbstractAction(Msg.getString("edit.copy"), copyIcon) {
			public void actionPerformed(ActionEvent e) {
				Clipboard clipboard  = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(new StringSelection(comp.getSelectedText()), null);
			}
		};

		Action pasteAction = new AbstractAction(Msg.getString("edit.paste"), pasteIcon) {
			public void actionPerformed(ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable t = clipboard.getContents(comp);
				try {
					// Replaces the selection with the clipboard string. Example: text "abcdef",
					// selection 2..4, clipboard "XY" gives "abXYef" with caret at 4.
					String content = (String)t.getTransferData(DataFlavor.stringFlavor);
					int start = comp.getSelectionStart();
					int end = comp.getSelectionEnd();
					StringBuilder buf = new StringBuilder(comp.getText());
					buf.delete(start, end);
					buf.insert(start, content);
					comp.setText(buf.toString());
					comp.setCaretPosition(start + content.length());
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (UnsupportedFlavorException ex) {
					ex.printStackTrace();
				}
			}
		};

		Action deleteAction = new AbstractAction(Msg.getString("edit.delete"), removeSelectionIcon) {
			public void actionPerformed(ActionEvent e) {
				cutSelection();
			}
		};

		Action selectAllAction = new AbstractAction(Msg.getString("edit.selectAll"), selectAllIcon) {
			public void actionPerformed(ActionEvent e) {
				comp.requestFocusInWindow();
				comp.selectAll();
			}
		};		

		public MenuContext() {
			popup.add(undoAction);
			popup.add(redoAction);
			popup.addSeparator();
			popup.add(cutAction);
			popup.add(copyAction);
			popup.add(pasteAction);
			popup.add(deleteAction);
			popup.addSeparator();
			popup.add(selectAllAction);
		}

		/**
		 * Must run before each show, since selection, clipboard and undo history change between
		 * showings.
		 */
		void preparePopup() {
			undoAction.setEnabled(undoManager.canUndo());
			redoAction.setEnabled(undoManager.canRedo());

			int status = getSelectionStatus();

			cutAction.setEnabled(status != NO_SELECTION);
			copyAction.setEnabled(status != NO_SELECTION);
			pasteAction.setEnabled(isStringInClipboard());
			deleteAction.setEnabled(status != NO_SELECTION);
			selectAllAction.setEnabled(status != ALL_SELECTED);

			// Read-only components keep copy and select all but lose every action that would
			// change the text.
			if (!comp.isEditable()) {
				cutAction.setEnabled(false);
				pasteAction.setEnabled(false);
				deleteAction.setEnabled(false);
			}
		}
	}
	
	/**
	 * Returns the cached context's menu, creating it on first call.
	 */
	public JPopupMenu getPopupMenu() {
		if (menuContext == null) {
			menuContext = new MenuContext();
		}
		return menuContext.popup;
	}

	public static final int UNDO_LIMIT = 1500;

	public JSmartTextComponentSupport(JTextComponent c) {
		comp = c;
		undoManager = new UndoManager();
		// The undo history keeps at most this many edits.
		undoManager.setLimit(UNDO_LIMIT);
		c.getDocument().addUndoableEditListener(this);

		// Both press and release are checked because platforms differ in which event is the popup
		// trigger.
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					doPopup(e);
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					doPopup(e);
				}
			}
		});
		
		c.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Z with the shortcut modifier undoes and Y redoes; an empty history beeps instead
				// of throwing.
				if (e.getKeyCode() == KeyEvent.VK_Z && (e.getModifiers() & shortcutMask) != 0) {
					try {
						undoManager.undo();
					} catch (CannotUndoException cue) {
						Toolkit.getDefaultToolkit().beep();
					}
				} else if (e.getKeyCode() == KeyEvent.VK_Y && (e.getModifiers() & shortcutMask) != 0) {
					try {
						undoManager.redo();
					} catch (CannotRedoException cue) {
						Toolkit.getDefaultToolkit().beep();
					}
				}
			}
		});
	}
	
	public void doPopup(MouseEvent e) {
		// Disabled components show no menu.
		boolean enabled = ((Component)e.getSource()).isEnabled();
		if (!enabled) {
			return;
		}
		MenuContext tmpContext = menuContext;
		if (menuContext == null) {
			tmpContext = new MenuContext();
		}
		tmpContext.preparePopup();
		tmpContext.popup.show((Component)e.getSource(), e.getX(), e.getY());
	}
	
	private boolean isStringInClipboard() {
		Clipboard clipboard  = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = clipboard.getContents(comp);
		return t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor);
	}
	
	/**
	 * Rebuilds the whole text without the selected range and puts the caret at its start. Example:
	 * "hello world" with 6..11 selected becomes "hello " with caret 6; returns "world".
	 */
	private String cutSelection() {
		int start = comp.getSelectionStart();
		int end = comp.getSelectionEnd();
		String selection = comp.getSelectedText();
		StringBuilder buf = new StringBuilder(comp.getText());
		buf.delete(start, end);
		comp.setText(buf.toString());
		comp.setCaretPosition(start);
		return selection;
	}
	
	/**
	 * Example: length 5 with 0..5 selected is ALL_SELECTED. Empty text has end-start 0, so it
	 * reports NO_SELECTION, never ALL_SELECTED, and select all stays enabled.
	 */
	private int getSelectionStatus() {
		int start = comp.getSelectionStart();
		int end = comp.getSelectionEnd();
		int length = comp.getText().length();
		if (end-start == 0) {
			return NO_SELECTION;
		} else if (end-start == length) {
			return ALL_SELECTED;
		} else if (end > start) {
			return SOME_SELECTED;
		} else {
			return NO_SELECTION;
		}
	}

	public void undoableEditHappened(UndoableEditEvent e) {
		undoManager.addEdit(e.getEdit());
	}

}
