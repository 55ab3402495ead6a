/*
 * Builds a horizontal bar of tab-like buttons that draw themselves with shared code instead of the
 * look and feel. The create methods make plain or toggle tab buttons, each wrapping a child label
 * set up by initComp and filled by paintComp. The add method places a button and puts toggle
 * buttons into one ButtonGroup, so at most one stays selected. The shared mouseAdapter drives
 * rollover and pressed state on each model, which paintComp reads to choose the fill.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.util.Platform;

/**
 * RiverLayout based bar of tab-styled buttons
 */
public class JTabButtonBar extends JPanel {

	/**
	 * Holds only toggle buttons, so plain tab buttons are never mutually exclusive.
	 */
	private ButtonGroup bg = new ButtonGroup();

	public JTabButtonBar() throws HeadlessException {
		setLayout(new RiverLayout(0, 0));
	}
	
	public JButton createButton(String text, Icon icon) {
		return new JTabButton(text, icon);
	}
	
	public JToggleButton createToggleButton(String text, Icon icon) {
		return new JToggleTabButton(text, icon);
	}
	
	public JButton createButton(Action action) {
		return new JTabButton(action);
	}
	
	public JToggleButton createToggleButton(Action action) {
		return new JToggleTabButton(action);
	}

	public AbstractButton add(AbstractButton b) {
		return add(b, -1);
	}
	
	/**
	 * Index -1 appends. The count is checked after adding, so only the first button placed in an
	 * empty bar gets selected, e.g. adding three toggles selects just the first.
	 */
	public AbstractButton add(AbstractButton b, int index) {
		if (b instanceof JToggleButton) {
			bg.add(b);
		}
		super.add(b, "vfill", index); 
		if (getComponentCount() == 1) {
			b.setSelected(true);
		}
		return b;
	}
	
	/**
	 * Compares by identity and looks only at direct children, not nested components.
	 */
	public boolean contains(Component comp) {
		for (Component c: getComponents()) {
			if (comp == c) {
				return true;
			}
		}
		return false;
	}
	
	public AbstractButton remove(AbstractButton b) {
		if (b instanceof JToggleButton) {
			bg.remove(b);
		}
		super.remove(b);
		return b;
	}

	/**
	 * Sets model state by hand from raw mouse events, so paintComp sees rollover and pressed even
	 * though the button's border is not painted.
	 */
	private MouseAdapter mouseAdapter = new MouseAdapter() {
		public void mouseEntered(MouseEvent e) {
			getModel(e).setRollover(true);
		}
		public void mouseExited(MouseEvent e) {
			getModel(e).setRollover(false);
		}
		public void mouseReleased(MouseEvent e) {
			getModel(e).setPressed(false);
		}
		public void mousePressed(MouseEvent e) {
			getModel(e).setPressed(true);
		}
		private ButtonModel getModel(MouseEvent e) {
			return ((AbstractButton) e.getSource()).getModel();
		}
	};

	/**
	 * The label added here shows the text and icon, since paintComp does not call the superclass
	 * painting. The change listener keeps its color in step with the model: highlight text only
	 * while selected and enabled.
	 */
	private void initComp(AbstractButton b, String text, Icon icon) {
		JLabel label = new JFallbackLabel(text, icon, SwingConstants.LEADING);
		label.setFont(MileNixFrame.TITLE_FONT);
		Font f = label.getFont();
		if (!Platform.isMac()) {
			label.setFont(f.deriveFont(f.getSize2D()+1f));
		}
		b.add(label);
		b.setBorderPainted(false);
		b.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
		b.addMouseListener(mouseAdapter);
		b.getModel().addChangeListener((e) -> label.setForeground(b.getModel().isSelected() && b.getModel().isEnabled() ? MileNixColor.textHighlightText : MileNixColor.textText));
	}

	/**
	 * Fill priority: selected and enabled, or armed, gets the highlight; otherwise an enabled
	 * rollover gets the hover color; else the bar background. For a disabled button a
	 * half-transparent composite is left set on g for whatever is drawn with it afterwards.
	 */
	void paintComp(AbstractButton b, Graphics g) {
		if (b.isEnabled() && b.isSelected() || b.getModel().isArmed()) {
			g.setColor(MileNixColor.textHighlight);
		} else if (b.isEnabled() && b.getModel().isRollover()) {
			g.setColor(MileNixColor.albumHover);
		} else {
			g.setColor(getBackground());
		}
		g.fillRect(0, 0, b.getWidth(), b.getHeight());
		
		if (b.isEnabled() && b.isSelected()) {
			g.setColor(MileNixColor.controlShadow);
			g.drawLine(0, 0, 0, b.getHeight());
			g.drawLine(b.getWidth()-1, 0, b.getWidth()-1, b.getHeight());
		}
		Graphics2D g2d = (Graphics2D) g;
		if (!b.isEnabled()) {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		}
	}
	private class JToggleTabButton extends JToggleButton {
		public JToggleTabButton(Action action) {
			// Name and small icon are read from the action first so the label is built with them;
			// setAction then binds the action.
			this((String) action.getValue(Action.NAME), (Icon) action.getValue(Action.SMALL_ICON));
			setAction(action);
		}
		public JToggleTabButton(String text) {
			this(text, null);
		}
		public JToggleTabButton(String text, Icon icon) {
			super(text, icon);
			initComp(this, text, icon);
			addMouseListener(mouseAdapter);
		}
		protected void paintComponent(Graphics g) {
			paintComp(this, g);
		}
		/**
		 * While the superclass constructor runs, initComp has not added the label yet, so the
		 * count check skips it. A non-null icon must be an SVGIcon, since it is cast to make the
		 * selected copy with color adaptation off.
		 */
		public void setIcon(Icon icon) {
			if (getComponentCount() == 1) {
				JLabel l = (JLabel) getComponent(0);
				l.setIcon(icon);
			}
			super.setIcon(icon);
			if (icon != null) {
				SVGIcon selectedIcon = ((SVGIcon) icon).cloneMe();
				selectedIcon.setAdaptColors(false);
				super.setSelectedIcon(selectedIcon);
			}
		}
		public void setText(String text) {
			if (getComponentCount() == 1) {
				JLabel l = (JLabel) getComponent(0);
				l.setText(text);
			}
			super.setText(text);
		}
	}

	private class JTabButton extends JButton {
		public JTabButton(Action action) {
			this((String) action.getValue(Action.NAME), (Icon) action.getValue(Action.SMALL_ICON));
			setAction(action);
		}
		public JTabButton(String text) {
			this(text, null);
		}
		public JTabButton(String text, Icon icon) {
			super(text, icon);
			initComp(this, text, icon);
			addMouseListener(mouseAdapter);
		}
		protected void paintComponent(Graphics g) {
			paintComp(this, g);
		}
		public void setIcon(Icon icon) {
			if (getComponentCount() == 1) {
				JLabel l = (JLabel) getComponent(0);
				l.setIcon(icon);
			}
			super.setIcon(icon);
		}
		public void setText(String text) {
			if (getComponentCount() == 1) {
				JLabel l = (JLabel) getComponent(0);
				l.setText(text);
			}
			super.setText(text);
		}
	}
}
