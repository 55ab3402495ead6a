/*
 * A JButton for toolbars: on a Mac it uses segmented, unfocusable, 11-point styling, and elsewhere
 * it uses tight margins. It can send its label into the tooltip instead. In hover style it paints
 * its border and fill only while the mouse is over it.
 */
package se.dradedex.milenix;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JButton;

import se.dradedex.util.Platform;

public class JToolBarButton extends JButton
{
	private boolean showLabel = true;
	private Action action;
	private boolean hoverStyle = false;
	private MouseListener myMouseListener;
	
	public JToolBarButton() 
	{
		init();
	}
	
	public JToolBarButton(Action action) 
	{
		super(action);
		this.action = action;
		init();
	}
	
	public JToolBarButton(Action action, boolean showLabel) 
	{
		super(action);
		this.action = action;
		this.showLabel = showLabel;
		init();
	}

	public boolean isHoverStyle()
	{
		return hoverStyle;
	}

	/**
	 * Turning hover style on hides the border and fill until mouseEntered, and turning it off
	 * detaches the listener and restores them.
	 */
	public void setHoverStyle(boolean hoverStyle)
	{
		this.hoverStyle = hoverStyle;
		setBorderPainted(!hoverStyle);
		setContentAreaFilled(!hoverStyle);

		if (hoverStyle)
			addMouseListener(myMouseListener);
		else
			removeMouseListener(myMouseListener);
	}

	private void init()
	{
		if (Platform.isMac())
		{
			setFocusable(false);
			putClientProperty("JButton.buttonType", "segmentedTextured");
			putClientProperty("JButton.segmentPosition", "only");
			setFont(getFont().deriveFont(Font.PLAIN, 11f));
		}
		else
		{
			setMargin(new Insets(1, 2, 1, 3));
		}
		// super(action) set the text before the field initialisers ran, while showLabel still read
		// false. Setting it again here routes the name by the real setting.
		if (action!=null)
			setText((String) action.getValue(Action.NAME));
		// The listener must exist before setHoverStyle below, which adds or removes it.
		myMouseListener = new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				setBorderPainted(true);
				setContentAreaFilled(true);
			};

			@Override
			public void mouseExited(MouseEvent e)
			{
				setBorderPainted(false);
				setContentAreaFilled(false);
			};
		};
		setHoverStyle(hoverStyle);		
	}

	@Override
	public void setText(String text)
	{
		// With the label hidden, the text becomes the tooltip, so the button shows only its icon.
		if (showLabel)
			super.setText(text);
		else
			setToolTipText(text);
	}
}
