/*
 * Attaches editing behaviour to one JTextComponent: an UndoManager fed by its document, platform
 * undo and redo keystrokes, replacement clipboard actions, a right-click popup, an optional HTML
 * editor hover button and spell-checker registration. The constructor wires all of it. After that,
 * state travels through the component's client properties and property-change events, so setting
 * "spelling", "allowHTMLEditing" or "fullHTMLEditing" on the component reaches the matching
 * setters here. The popup's MenuContext is built lazily, cached and discarded whenever spelling
 * state changes. Static fields shared by all instances track which component and hover box the
 * mouse last entered.
 */
package se.dradedex.component;

import io.github.geniot.jortho.SpellChecker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.AliasAction;

public class SmartTextComponentSupport implements UndoableEditListener, MouseListener {

	/**
	 * These icons are loaded once per class and shared by every instance's actions.
	 */
	static Icon undoIcon = Icons.small("undo");
	static Icon redoIcon = Icons.small("redo");
	static Icon cutIcon = Icons.small("cut");
	static Icon copyIcon = Icons.small("copy");
	static Icon pasteIcon = Icons.small("paste");
	static Icon removeSelectionIcon = Icons.small("delete");
	static Icon selectAllIcon = Icons.small("select");

	/**
	 * No text is selected.
	 */
	public static final int NO_SELECTION = 0;

	/**
	 * Some, but not all, text is selected.
	 */
	public static final int SOME_SELECTED = 1;

	/**
	 * All text is selected.
	 */
	public static final int ALL_SELECTED = 2;
	
	/**
	 * Undo limit for all smart text components.
	 */
	public static final int UNDO_LIMIT = 1500;

	/**
	 * This is the decorated component, which every action and listener here reads or edits.
	 */
	JTextComponent comp;
	private UndoManager undoManager;
	private MenuContext menuContext;
	private boolean allowHTMLEditing;
	private boolean fullHTMLEditing;
	/**
	 * Set once the HTML editor button has been added, so it is never installed twice.
	 */
	private boolean htmlEditorButtonInstalled;
	/**
	 * Created on the first installHoverButton call and docked at the top of comp; it stays null
	 * until then.
	 */
	private Box buttonBox;
	/**
	 * Shared by all instances: the box shown for the component the mouse last entered, hidden when
	 * another component is entered.
	 */
	private static Box currentButtonBox;
	private static JTextComponent currentComponent; 

	/**
	 * @return the component that was most recently considered current. The
	 *         component will be {@code null} if the mouse wasn't hovering over
	 *         a text area at all or has crossed a border or gap since.
	 */
	public static JTextComponent getCurrentComponent() {
		// Set by mouseEntered and cleared by mouseExited of any instance.
		return currentComponent;
	}

	private final Action openHtmlEditorAction = new AbstractAction(
			Msg.get("ui.openHTMLEditor"), Icons.small("edit-html")) {
		{
			putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.openHTMLEditor"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			String oldText = comp.getText();
			comp.requestFocusInWindow();

			// Holding Alt or Shift when the action fires forces full HTML mode for this one
			// opening, even while fullHTMLEditing is off.
			String result = JHtmlEditor.showEditor(comp, oldText,
					fullHTMLEditing || (e.getModifiers() & (java.awt.event.ActionEvent.ALT_MASK | java.awt.event.ActionEvent.SHIFT_MASK)) != 0);
			// A null result from the editor leaves the text untouched.
			if (result != null) {
				comp.setText(result);
			}
		};
	};

	public boolean isAllowHTMLEditing() {
		return allowHTMLEditing;
	}

	public void setAllowHTMLEditing(boolean allowHTMLEditing) {
		// The button is added at most once, on a false-to-true change, so repeated calls add no duplicates.
		// Turning editing off later does not remove the button, and the preference is read only at
		// that change.
		if (allowHTMLEditing && !this.allowHTMLEditing && !htmlEditorButtonInstalled && Config.getConfig().isShowOpenHTMLEditorButton()) {
			installHoverButton(openHtmlEditorAction);
			htmlEditorButtonInstalled = true;
		}
		this.allowHTMLEditing = allowHTMLEditing;
	}

	public boolean isFullHTMLEditing() {
		return fullHTMLEditing;
	}

	public void setFullHTMLEditing(boolean fullHTMLEditing) {
		// Turning full editing on implies basic editing, which may also install the hover button.
		// Turning full editing off leaves allowHTMLEditing as it is.
		if (fullHTMLEditing)
			setAllowHTMLEditing(true);

		this.fullHTMLEditing = fullHTMLEditing;
	}

	public JPopupMenu getPopupMenu() {
		// The spelling listeners clear this cache, so the next request builds a menu with current
		// spelling entries.
		if (menuContext == null)
			menuContext = new MenuContext();
		return menuContext.popup;
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Creates a new instance of SmartTextComponentSupport.
	 */
	@SuppressWarnings({ "serial", "unchecked" })
	public SmartTextComponentSupport(JTextComponent comp) {
		super();
		this.comp = comp;
		this.undoManager = new UndoManager();
		undoManager.setLimit(UNDO_LIMIT);
		// Every undoable edit of this document passes through undoableEditHappened into
		// undoManager.
		comp.getDocument().addUndoableEditListener(this);
		comp.addMouseListener(this);
		try {
			// This call yields the platform's menu modifier, so Z and Y bind to Ctrl or Command.
			// In a headless environment it throws HeadlessException, and undo and redo then get no
			// keys.
			@SuppressWarnings("deprecation")
			int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
			// Undo
			comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutMask), "undo");
			// undoAction and the other action fields are already set here, because field
			// initialisers run before the constructor body.
			comp.getActionMap().put("undo", undoAction);
			// Redo
			comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcutMask), "redo");
			comp.getActionMap().put("redo", redoAction);
		} catch (HeadlessException e) {
			// Headless, don't care
		}
		// Wrap the component's own cut and copy actions
		cutAction.setAction(comp.getActionMap().get("cut-to-clipboard"));
		// The originals must be read before being replaced below; otherwise each alias would wrap
		// itself.
		copyAction.setAction(comp.getActionMap().get("copy-to-clipboard"));
		// Install own clipboard actions
		comp.getActionMap().put("cut-to-clipboard", cutAction);
		comp.getActionMap().put("copy-to-clipboard", copyAction);
		// Paste is replaced outright rather than wrapped, so keyboard pastes also run the onPaste
		// hook.
		comp.getActionMap().put("paste-from-clipboard", pasteAction);

		// Fires when setSpelling stores a changed value. The checker is registered only if both
		// this component and the global checkSpelling preference want it, and the preference
		// listener stays attached only while this component wants spelling.
		comp.addPropertyChangeListener("spelling", pce -> {
			Config cfg = Config.getConfig();
			boolean checkSpellingPreference = cfg.isCheckSpelling();
			boolean doCheck = isSpelling();
			if (checkSpellingPreference)
				menuContext = null;
			if (doCheck)
				cfg.addPropertyChangeListener("checkSpelling", spellingPreferenceListener);
			else
				cfg.removePropertyChangeListener("checkSpelling", spellingPreferenceListener);
			/* Register spell checker only if the global preference allows it */
			if (doCheck && checkSpellingPreference) {
				SpellChecker.register(comp, false, false, true, true);
			} else {
				SpellChecker.unregister(comp);
			}
		});
		comp.addPropertyChangeListener("allowHTMLEditing", pce -> {
			// Lets callers toggle HTML editing through putClientProperty without holding the
			// support. The new value must be a Boolean, and null fails the unboxing.
			setAllowHTMLEditing((Boolean) pce.getNewValue());
		});
		comp.addPropertyChangeListener("fullHTMLEditing", pce -> {
			setFullHTMLEditing((Boolean) pce.getNewValue());
		});

	}

	void setSpelling(boolean doCheck) {
		// JComponent fires the "spelling" change only when the stored value differs, so repeating
		// a setting does nothing.
		comp.putClientProperty("spelling", doCheck);
	}

	/**
	 * Helper method that opens a popup.
	 */
	public void doPopup(MouseEvent e) {
		// A disabled source gets no popup at all.
		boolean enabled = ((Component) e.getSource()).isEnabled();
		if (!enabled)
			return;

		// Uses the cached menu when present; otherwise it builds a menu for this popup only and
		// does not cache it.
		MenuContext tmpContext = menuContext;
		if (menuContext == null) {
			tmpContext = new MenuContext();
		}
		tmpContext.preparePopup();

		/* If selection is empty, set caret to corresponding position */
		if (comp.getSelectedText() == null) {
			// The caret moves to the click point only when nothing is selected, so right-clicking
			// keeps an existing selection for cut or copy.
			comp.setCaretPosition(comp.viewToModel2D(e.getPoint()));
		}
		tmpContext.popup.show((Component) e.getSource(), e.getX(), e.getY());
	}

	/**
	 * Is there a string in the clipboard?
	 */
	private boolean isStringInClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = clipboard.getContents(comp);
		// Only the flavor is checked here; the text itself is read when paste runs.
		return t.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	/**
	 * Remove selection and return it.
	 * 
	 * @return Selected text
	 */
	private String cutSelection() {
		// Example: "hello world" with selection 0..6 becomes "world", the caret goes to 0 and
		// "hello " is returned. With no selection nothing is deleted and null is returned.
		int start = comp.getSelectionStart();
		int end = comp.getSelectionEnd();
		String selection = comp.getSelectedText();
		StringBuilder buf = new StringBuilder(comp.getText());
		buf.delete(start, end);
		comp.setText(buf.toString());
		/* Move caret to where the selection started */
		comp.setCaretPosition(start);
		return selection;
	}

	/**
	 * @return status of current selection
	 */
	private int getSelectionStatus() {
		// Example: for text of length 10, selection 2..5 gives SOME_SELECTED, 0..10 gives
		// ALL_SELECTED and 4..4 gives NO_SELECTION. Empty text yields NO_SELECTION because the
		// zero-width test comes first.
		int start = comp.getSelectionStart();
		int end = comp.getSelectionEnd();
		int length = comp.getText().length();

		if (end - start == 0)
			return NO_SELECTION;
		if (end - start == length)
			return ALL_SELECTED;
		if (end > start)
			return SOME_SELECTED;
		return NO_SELECTION;
	}

	/*
	 * Actions common for different components
	 */

	/**
	 * Undo action.
	 */
	Action undoAction = new AbstractAction(Msg.get("edit.undo"), undoIcon) {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				// Undoing with nothing left in the history throws CannotUndoException, which is
				// turned into a beep.
				undoManager.undo();
			} catch (javax.swing.undo.CannotUndoException e1) {
				Toolkit.getDefaultToolkit().beep();
			}
		};
	};

	/**
	 * Redo action.
	 */
	Action redoAction = new AbstractAction(Msg.get("edit.redo"), redoIcon) {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				// Likewise, a beep sounds when nothing is left to redo.
				undoManager.redo();
			} catch (javax.swing.undo.CannotRedoException e1) {
				Toolkit.getDefaultToolkit().beep();
			}
		};
	};

	/**
	 * Cut action.
	 */
	AliasAction cutAction = new AliasAction(null, Msg.get("edit.cut"), Icons.small("cut"));

	/**
	 * Copy action.
	 */
	AliasAction copyAction = new AliasAction(null, Msg.get("edit.copy"), Icons.small("copy"));

	/**
	 * Paste action.
	 */
	Action pasteAction = new AbstractAction(Msg.get("edit.paste"), pasteIcon) {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Read-only components ignore paste, including from the keyboard binding.
			if (!comp.isEditable())
				return;
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable t = clipboard.getContents(comp);
			try {
				// A clipboard without text throws UnsupportedFlavorException, which is only
				// printed and leaves the text unchanged.
				String content = (String) t.getTransferData(DataFlavor.stringFlavor);
				int start = comp.getSelectionStart();
				int end = comp.getSelectionEnd();
				Document doc = comp.getDocument();
				// Removing the selection and inserting at its start makes the paste replace the
				// selection, and it leaves two separate edits in the undo history.
				doc.remove(start, end - start);
				doc.insertString(start, content, null);
				
				/* Optional hook called with the pasted text */
				@SuppressWarnings("unchecked")
				Consumer<String> onPaste = (Consumer<String>) comp.getClientProperty("onPaste");
				// When the "onPaste" client property holds a Consumer<String>, it receives the
				// pasted text after insertion.
				if (onPaste != null)
					onPaste.accept(content);
			} catch (IOException | UnsupportedFlavorException | BadLocationException ex) {
				ex.printStackTrace();
			}
		};
	};

	/**
	 * Listen for undo.
	 */
	@Override
	public void undoableEditHappened(UndoableEditEvent e) {
		// The UndoManager drops the oldest edits once more than UNDO_LIMIT are held.
		undoManager.addEdit(e.getEdit());
	}

	public boolean isSpelling() {
		// Only a stored Boolean.TRUE counts; an unset property means off.
		return Boolean.TRUE.equals(comp.getClientProperty("spelling"));
	}
	
	/* 
	 * The spelling preference was changed.
	 */
	private final PropertyChangeListener spellingPreferenceListener = pce -> {
		// Attached only while this component wants spelling. Both branches drop the cached menu so
		// that its spelling submenus match the new preference.
		boolean active = (Boolean) pce.getNewValue();
		if (active) {
			menuContext = null;
			SpellChecker.register(comp, false, false, true, true);
		} else {
			menuContext = null;
			SpellChecker.unregister(comp);
		}
	};

	/**
	 * Add specified button on hover
	 */
	public void installHoverButton(Action action) {
		// The first call gives comp a BorderLayout and docks a hidden horizontal box at NORTH,
		// with glue that pushes the buttons to the right end. Later calls only append buttons.
		if (buttonBox == null) {
			buttonBox = Box.createHorizontalBox();
			buttonBox.setVisible(false);
			comp.setLayout(new BorderLayout());
			buttonBox.add(Box.createGlue());
			comp.add(buttonBox, BorderLayout.NORTH);
			comp.addMouseListener(this);
		}

		JPlainButton button = new JPlainButton(action, false);
		// Without this, the button would inherit the text cursor of the component it sits in.
		button.setCursor(Cursor.getDefaultCursor());
		button.setOpaque(true);
		buttonBox.add(button);

		// Lays out the new button right away.
		comp.validate();
	}

	/**
	 * Show popup on mouse press/release.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Checked on both press and release because platforms differ in which of the two reports
		// the popup trigger.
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

	@Override
	public void mouseEntered(MouseEvent e) {
		// Shows this component's buttons only while it is enabled, hides the box another component
		// left visible, and records this component as current.
		if (buttonBox != null && comp.isEnabled())
			buttonBox.setVisible(true);
		if (currentButtonBox != buttonBox && currentButtonBox != null)
			currentButtonBox.setVisible(false);
		currentButtonBox = buttonBox;
		currentComponent = comp;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Moving onto a hover button, which is a child of comp, also fires an exit, but the point
		// is still inside comp's bounds, so the box stays visible.
		if (!SwingUtilities.getLocalBounds(comp).contains(e.getPoint())) {
			if (buttonBox != null)
				buttonBox.setVisible(false);
			currentComponent = null;
			currentButtonBox = null;
		}
	}

	/**
	 * Creates and holds a popup menu.
	 */
	@SuppressWarnings("serial")
	private class MenuContext {
		/**
		 * The menu's items are fixed when it is built; preparePopup only toggles their enabled
		 * state.
		 */
		private JPopupMenu popup = new JPopupMenu();

		/**
		 * Cut action.
		 */
		Action cutAction = new AbstractAction(Msg.get("edit.cut"), cutIcon) {
			// These menu-only cut, copy and delete actions work on the selection directly, apart
			// from the aliased clipboard actions in the key map.
			public void actionPerformed(java.awt.event.ActionEvent e) {
				String selection = cutSelection();
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(new StringSelection(selection), null);
			};
		};

		Action copyAction = new AbstractAction(Msg.get("edit.copy"), copyIcon) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(new StringSelection(comp.getSelectedText()), null);
			};
		};

		Action deleteAction = new AbstractAction(Msg.get("edit.delete"), removeSelectionIcon) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Deletes the selection without touching the clipboard.
				cutSelection();
			};
		};

		Action selectAllAction = new AbstractAction(Msg.get("edit.selectAll"), selectAllIcon) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Focus is requested first so that the new selection is shown.
				comp.requestFocusInWindow();
				comp.selectAll();
			};
		};

		public MenuContext() {
			// The HTML entries go at the top, and only if HTML editing is allowed when this menu
			// is built.
			if (allowHTMLEditing) {
				popup.insert(openHtmlEditorAction, 0);
				popup.insert(new JSeparator(), 1);
			}
			boolean checkSpellingPreference = Config.getConfig().isCheckSpelling();
			// The spelling submenus need the component's own setting, the global preference and a
			// current checker locale.
			if (isSpelling() && checkSpellingPreference && SpellChecker.getCurrentLocale() != null) {
				popup.add(SpellChecker.createCheckerMenu());
				popup.add(SpellChecker.createLanguagesMenu());
				popup.addSeparator();
			}
			// undoAction, redoAction and pasteAction are the same objects bound to keystrokes, so
			// the enabled state set in preparePopup applies to those keys too.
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
		 * Prepare the popup menu before displaying it.
		 */
		void preparePopup() {
			// Refreshes the label from Msg before each showing.
			openHtmlEditorAction.putValue(Action.NAME, Msg.get("ui.openHTMLEditor"));
			undoAction.setEnabled(comp.isEditable() && undoManager.canUndo());
			redoAction.setEnabled(comp.isEditable() && undoManager.canRedo());
			// Example: with all of "abc" selected, cut, copy and delete are enabled and Select All
			// is disabled.
			int status = getSelectionStatus();
			cutAction.setEnabled(status != NO_SELECTION);
			copyAction.setEnabled(status != NO_SELECTION);
			pasteAction.setEnabled(isStringInClipboard());
			deleteAction.setEnabled(status != NO_SELECTION);
			selectAllAction.setEnabled(status != ALL_SELECTED);
			// Read-only components keep copy and Select All but lose the actions that change text.
			if (!comp.isEditable()) {
				cutAction.setEnabled(false);
				pasteAction.setEnabled(false);
				deleteAction.setEnabled(false);
			}
		}

	}

}
