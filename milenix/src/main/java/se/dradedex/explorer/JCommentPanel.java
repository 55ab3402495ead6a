/*
 * Edits the comment of one album object in a wrapping text area inside a scroll pane, and writes
 * the text back when the object is switched or the area loses focus. setAlbumObject first saves
 * pending text for the previous object, then loads the new one. save writes only changed text,
 * traces the edit and shows an error dialog on IOException. While empty and unfocused, the area
 * paints a gray prompt centered in its bounds. Page Up and Page Down typed in the area run the
 * edit panel's previous and next image actions.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;

public class JCommentPanel extends JPanel
{
	public static class JSmallTextArea extends JSmartTextArea
	{
		public JSmallTextArea()
		{
			init();
		}

		public JSmallTextArea(int rows, int columns)
		{
			super(rows, columns);
			init();
		}

		private void init()
		{
			// Copying the font of a fresh JTextField makes the area match single-line fields; on
			// Mac it is then made 2 points smaller.
			JTextField dummyField = new JTextField();
			setFont(dummyField.getFont());
			if (Platform.isMac())
				setFont(getFont().deriveFont(getFont().getSize2D() - 2));

			setLineWrap(true);
			setWrapStyleWord(true);
		}

		public void setText(String text)
		{
			super.setText(text);
			// Repainting here makes the prompt appear or vanish as soon as the text becomes or
			// stops being empty.
			repaint();
		}
		
		public void paintComponent(Graphics graphics)
		{
			Graphics2D g = (Graphics2D) graphics;
			super.paintComponent(g);
			// The prompt shows only while empty and unfocused; the panel's focus listener repaints
			// on every focus change so it toggles.
			if (getText().equals("") && !hasFocus())
			{
				// Draw text with differing color
				g.setColor(Color.gray);
				FontMetrics fm = g.getFontMetrics();

				// Desktop font hints give the prompt the platform's antialiasing; when the toolkit
				// returns null, the defaults stay.
				Map hints = (Map)Toolkit.getDefaultToolkit().
						getDesktopProperty("awt.font.desktophints");
				if (hints != null)
					g.setRenderingHints(hints);

				String s = Msg.get("edit.commentPrompt");
				Rectangle2D rect = fm.getStringBounds(s, g);
				LineMetrics lm = fm.getLineMetrics(s, g);
				// The string is centered: x is (width minus text width) / 2 and the baseline is
				// ascent plus (height minus text height) / 2, so a 100-wide prompt in a 300-wide
				// area starts at x 100.
				g.drawString(s,
						     (int)(getWidth()-rect.getWidth())/2,
						     (int)(lm.getAscent() + (getHeight()-rect.getHeight())/2));
			}
		}
	}
	
	private JSmallTextArea comment = new JSmallTextArea(3, 40); 
	private JScrollPane scrollPane = new JScrollPane(comment);
	private Border originalScrollBorder;
	private Border emptyScrollBorder;
	private AlbumObject ao;
	
	JEditPanel editPanel;
	
	Action previousImage = new AbstractAction()
	{
		public void actionPerformed(ActionEvent e)
		{
			editPanel.previousImageAction.actionPerformed(e);			
		}
	};
	
	Action nextImage = new AbstractAction()
	{
		public void actionPerformed(ActionEvent e)
		{
			editPanel.nextImageAction.actionPerformed(e);			
		}
	};

	public JCommentPanel(JEditPanel editPanel)
	{
		this.editPanel = editPanel;
		init();
	}
	
	/**
	 * Focusability is passed to the text area, the part that takes keys, instead of this panel.
	 */
	public void setFocusable(boolean focusable)
	{
		comment.setFocusable(focusable);
	}
	
	public void setAlbumObject(AlbumObject ao)
	{
		// Saving before the switch keeps edits for the previous object. With null the old text
		// stays on screen, but later saves return early because no object is set.
		save();
		this.ao = ao;
		if (ao == null)
			return;
		comment.setText(ao.getComment()); 
		// Moving the caret to the start shows the top of a long comment.
		comment.setCaretPosition(0);
	}

	public void componentShown()
	{
		comment.requestFocusInWindow();
	}

	private void init()
	{
		setBackground(SystemColor.text);
		setOpaque(true);
		setLayout(new BorderLayout());
		// A null set makes the area inherit its container's traversal keys, so Tab moves focus
		// instead of inserting a tab.
		comment.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		comment.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		comment.registerKeyboardAction(previousImage, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), WHEN_FOCUSED);
		comment.registerKeyboardAction(nextImage, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), WHEN_FOCUSED);

		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setOpaque(false);
		originalScrollBorder = scrollPane.getBorder();
		// The visible border is swapped for an empty one with the same insets, so the area keeps
		// its size and position while no line is drawn.
		if (originalScrollBorder != null)
		{
			Insets in = originalScrollBorder.getBorderInsets(scrollPane);
			emptyScrollBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
			scrollPane.setBorder(emptyScrollBorder);
		}
		add(scrollPane, BorderLayout.CENTER);
		
		FocusListener fl = new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				repaint();
			}

			public void focusLost(FocusEvent e)
			{
				repaint();
				// Leaving the area commits the text to the current object.
				save();
			}
		};
		comment.addFocusListener(fl);
	}
	
	void save()
	{
		if (ao == null)
			return;
		try
		{
			// The comparison skips the write and the trace when nothing changed.
			if (!comment.getText().equals(ao.getComment()))
			{
				Tracer.getInstance().trace("caption edited", "location:edit");
				ao.setComment(comment.getText());
			}
		}
		catch (IOException ex)
		{
			Debug.showErrorDialog(this, ex);
		}
	}
	
	private static Component emptyArea(int size)
	{
		return Box.createRigidArea(new Dimension(size, size));
	}
}
