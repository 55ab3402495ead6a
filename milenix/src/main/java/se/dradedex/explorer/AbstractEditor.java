/*
 * Shows a caption as a label and swaps it for a scrollable, word-wrapping text area while editing.
 * Subclasses supply the text through readText and writeText and a prompt through getPromptText.
 * setEditing is the only switch between the two states. Entering the edit state builds the text
 * area on first use and fills it from readText. Leaving it writes the text back, but only when it
 * changed. Each document change resizes the scroll pane to fit the text, and removeNotify drops
 * the text area so the next edit builds a fresh one.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.WaitCursor;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.util.Debug;

abstract class AbstractEditor extends MileNixObject.LabelEditor {

	/**
	 * Plain Enter is remapped to end editing, while Alt+Enter and Shift+Enter take over the area's
	 * original newline binding.
	 */
	static KeyStroke enterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
	static KeyStroke altEnterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK);
	static KeyStroke shiftEnterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK);

	protected AlbumObject ao;
	
	/**
	 * setEditing sets this flag before it moves focus away. The focusLost that follows Enter then
	 * sees no change and returns, so the text is not written twice.
	 */
	private boolean editing;

	/**
	 * The preferred width follows the icon width, so the caption wraps to the width of the icon
	 * above it.
	 */
	protected WrappableJLabel label = new WrappableJLabel() {
		@Override
		public int getPreferredWidth() {
			return jao.context.getIconBounds().width;
		}
	};

	protected JSmartTextArea editArea;

	Dimension lastCaptionAreaDimension = new Dimension(0, 0);

	private JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	/**
	 * The colour the label returns to when it is deselected; refresh switches it to the inactive
	 * colour when the text is empty.
	 */
	private Color deselectedTextColor = getTextColor();

	public abstract String readText();

	public abstract void writeText(String text) throws IOException;

	public abstract String getPromptText();

	@Override
	public void removeNotify() {
		super.removeNotify();
		remove(scrollPane);
		scrollPane.setViewportView(null);
		editArea = null;
	}

	public AbstractEditor(MileNixObject jao) {
		super(jao);
		ao = jao.ao;
		init();
	}

	protected Color getTextColor() {
		UIDefaults defaults = UIManager.getDefaults();
		Color c = defaults.getColor("TextArea.foreground");
		return (c != null) ? c : MileNixColor.textText;
	}

	/**
	 * Builds the text area lazily and wires all of its handlers once. Callers after removeNotify
	 * get a new instance.
	 */
	protected JTextArea getEditArea() {

		if (editArea == null) {
			editArea = new JSmartTextArea(2, 10) {
				{
					spelling();
					addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent event) {
							// Tab moves focus out instead of inserting a tab character: Shift+Tab
							// goes backward from jao, plain Tab goes forward. consume stops the
							// character reaching the document.
							if (event.getKeyCode() == KeyEvent.VK_TAB
									|| event.getKeyChar() == '\t') {
								MileNixObject.tabCycling = true;
								if (event.isShiftDown())
									jao.transferFocusBackward();
								else
									editArea.transferFocus();
								event.consume();
							}
						}
					});
				}

				// Returning true lets this area receive Tab and Shift+Tab itself, so the key
				// listener above can handle them.
				@Override
				public boolean isManagingFocus() {
					return true;
				}
			};
			editArea.setForeground(getTextColor());
			editArea.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					// A temporary loss, such as the window losing focus, keeps the edit open; a
					// permanent loss ends it and saves the text.
					if (!e.isTemporary())
						setEditing(false);
				}
			});
			editArea.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent ke) {
					// The stored text is restored first, so setEditing(false) finds no change and
					// skips writeText.
					if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
						editArea.setText(readText());
						setEditing(false);
					}
				}
			});
			editArea.setFont(label.getFont());
			editArea.setText(label.getText());
			editArea.setLineWrap(true);
			editArea.setWrapStyleWord(true);
			editArea.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					updateCaptionAreaSize();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					updateCaptionAreaSize();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					updateCaptionAreaSize();
				}
			});

			final Action myEnterAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					setEditing(false);
				}
			};
			// The existing newline key has to be read before plain Enter is rebound. Reading it
			// afterwards would copy the commit binding to Alt/Shift+Enter.
			InputMap im = editArea.getInputMap();

			// Attach enterStrokes for newline (standard mac/windows keystrokes)
			Object enterActionKeyName = im.get(enterStroke);
			im.put(altEnterStroke, enterActionKeyName);
			im.put(shiftEnterStroke, enterActionKeyName);

			// Attach stroke without modificator for accepting edit
			im.put(enterStroke, myEnterAction);

			// After removeNotify the scroll pane is no longer a child, so it is added again here.
			scrollPane.setViewportView(editArea);
			add(scrollPane, BorderLayout.SOUTH);
		}
		return editArea;
	}

	private void init() {

		label.setOpaque(false);

		label.setHorizontalAlignment(SwingConstants.CENTER);
		int w = jao.context.getIconBounds().width;
		// The label gets an empty border with the scroll pane's insets, so its text lines up with
		// the text area's position.
		Border originalScrollBorder = scrollPane.getBorder();
		if (originalScrollBorder != null) {
			Insets in = originalScrollBorder.getBorderInsets(scrollPane);
			Border emptyBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
			label.setBorder(emptyBorder);
		}

		setLayout(new BorderLayout());
		setOpaque(false);
		add(label, BorderLayout.NORTH);
		scrollPane.setVisible(false);
		add(scrollPane, BorderLayout.SOUTH);

		// Hovering over an object with an empty caption shows the prompt, and leaving restores the
		// normal text through refresh.
		jao.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {
				if (e.getButton() == MouseEvent.NOBUTTON) {
					if (readText().length() == 0) {
						label.setText(getPromptText());
					}
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				refresh();
			}

		});

	}

	private void updateCaptionAreaSize() {
		// Deferred so the preferred size reflects the document after the change. Only a size
		// different from the last one leads to a revalidate; for example, an area of 120x34 inside
		// a 1-pixel border becomes 122x36.
		SwingUtilities.invokeLater(() -> {
			Dimension dim = getEditArea().getPreferredSize();
			if (!dim.equals(lastCaptionAreaDimension)) {
				lastCaptionAreaDimension = dim;
				Insets in = new Insets(0, 0, 0, 0);
				Border originalScrollBorder = scrollPane.getBorder();
				if (originalScrollBorder != null)
					in = originalScrollBorder.getBorderInsets(
							scrollPane);
				dim = editArea.getPreferredSize(); // querying the preferred
				// size of the component
				dim.width += (in.left + in.right);
				dim.height += (in.top + in.bottom);
				scrollPane.setPreferredSize(dim);
				revalidate();
			}
		});
	}

	@Override
	void setEditing(boolean editing) {
		if (this.editing == editing)
			return;
		this.editing = editing;
		// Focus is moved to jao before the area is hidden, so the focus does not stay on a
		// component that is being hidden.
		if (this.editArea != null && this.editArea.hasFocus()) {
			jao.requestFocusInWindow();
		}
		scrollPane.setVisible(editing);
		label.setVisible(!editing);

		if (editing) {
			getEditArea();
			this.editArea.setInitialText(readText());

			validate();
			repaint();
			this.editArea.requestFocusInWindow();

			updateCaptionAreaSize();

		}
		else {

			if (this.editArea != null) {
				String newText = this.editArea.getText();

				// Only changed text is written, under a wait cursor that closes when the block
				// ends. If the write throws an IOException, a dialog is shown and editing still
				// ends.
				if (!newText.equals(readText())) {
					try (WaitCursor.WaitToken waitToken = new WaitCursor.WaitToken(this)) {
						writeText(newText);
					} catch (IOException ex) {
						Debug.showFriendlyErrorDialog(this, ex);
					}
				}
			}
			refresh();
			validate();
			repaint();
		}
	}

	@Override
	void refresh() {
		// The text is read on the calling thread and the label is updated on the AWT thread. An
		// empty caption shows the object's name in the inactive colour.
		final String text = readText();
		MileNixUtilities.runOnAWT(() -> {
			if ("".equals(text)) {
				deselectedTextColor = MileNixColor.textInactiveText;
				label.setText(ao.getName());
			} else {
				deselectedTextColor = getTextColor();
				label.setText(text);
			}
			label.setForeground(jao.isSelected() ? MileNixColor.textHighlightText : deselectedTextColor);
		});
	}

	@Override
	boolean isEditing() {
		return editing;
	}

	@Override
	void setSelected(boolean selected) {
		// When selected, the label becomes opaque so the highlight background paints; when
		// deselected, it turns transparent and uses the deselected colour.
		if (selected) {
			label.setOpaque(true);
			label.setForeground(MileNixColor.textHighlightText);
			label.setBackground(MileNixColor.textHighlight);
		} else {
			label.setOpaque(false);
			label.setForeground(deselectedTextColor);
		}
	}

}
