/*
 * Shows one radio button per Effect in a grid, each with a preview of that effect applied to a
 * sample image. The selection stays in step with an ArtyFilter in both directions: clicks call the
 * filter's setEffect, and the filter's effect property events call back into setEffect here. The
 * selection is also saved and restored as a one-element list holding the effect name.
 */
package net.milenix.filters.arty;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.plaf.basic.BasicRadioButtonUI;

import net.milenix.filters.arty.effects.ArtySupport;

import se.dradedex.component.MarginIcon;
import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.util.PersistentList;

public class JArtySelector extends JPanel implements PersistentList {

	private ArtyFilter filter;
	private final Color highColor = MileNixColor.textHighlight;
	private BufferedImage image;
	
	private static class JBasicRadioButton extends JRadioButton {
		@Override
		public void updateUI() {
			setUI(BasicRadioButtonUI.createUI(this));
		}
	}
	
	private final ButtonGroup group = new ButtonGroup();
	private JPanel content = new JPanel();

         /**
          * Loads the bundled sample relative to this class's package and converts it to
          * TYPE_INT_ARGB unless it already is; a read failure becomes a RuntimeException.
          */
         JArtySelector(ArtyFilter filter) {
            try {
                this.filter = filter;
                image = ImageIO.read(JArtySelector.class.getResource("res/sample.jpg"));
			    if (image.getType()!=BufferedImage.TYPE_INT_ARGB || image.getType()==BufferedImage.TYPE_INT_RGB) {
					image = ArtySupport.convertType(image, BufferedImage.TYPE_INT_ARGB);            
			    }
            }
            catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            initComponents();            
         }
	
        /**
         * Uses the given image as the preview sample without conversion and drives a new
         * ArtyFilter of its own.
         */
        public JArtySelector(BufferedImage bi) {
            filter = new ArtyFilter();
            image = bi;
            initComponents();
        }
        
	private void initComponents() {
		this.setLayout(new FlowLayout(FlowLayout.CENTER));
		// The 3 x 4 cells hold the 12 Effect constants.
		content.setLayout(new GridLayout(3, 4, 0, 0)); // rows x columns
		
		ActionListener buttonListener = e -> {
			JRadioButton source = (JRadioButton) e.getSource();
			// Buttons are named with the enum constant name, so valueOf maps a click straight back
			// to its Effect.
			filter.setEffect(Effect.valueOf(source.getName()));
		};	
		
		Insets insets = new Insets(2, 2, 2, 2);
		for (Effect f : Effect.values()) {
			// none keeps this plain ARGB copy of the sample as its preview.
			BufferedImage temp = ArtySupport.convertType(image, BufferedImage.TYPE_INT_ARGB);
			JRadioButton btn = new JBasicRadioButton();
			if (f != Effect.none) {
				JAFilter effectFilter = f.getFilter();
				temp = effectFilter.filter(image,null);	
				if (f.hasBorder()) {
					temp = ArtySupport.adjustBorder(temp);
				}
			} 
			else {
				btn.setSelected(true);
			}
			
			btn.setName(f.name());
			btn.setToolTipText(f.toString() + ": " + f.getToolTip());
			btn.setBorder(BorderFactory.createEmptyBorder());
			btn.addActionListener(buttonListener);
			
			group.add(btn);
			content.add(btn);
			this.add(content);
			
			// Previews go back to the sample's own image type before being wrapped with a 2-pixel
			// margin.
			temp = ArtySupport.convertType(temp, image.getType());
			btn.setIcon(new MarginIcon(insets, new ImageIcon(temp)));
			
			if (f == Effect.none) {
				// none's normal icon carries a dark gray frame; every button's selected icon uses
				// the highlight color instead.
				btn.setIcon(getHighligthedIcon(btn, Color.DARK_GRAY));
			}
			
			btn.setSelectedIcon(getHighligthedIcon(btn, highColor));
			
			// add listener if edited from somewhere else
			filter.addPropertyChangeListener(ArtyFilter.EFFECT_PROPERTY, evt -> setEffect((Effect)evt.getNewValue()));
			
			// correct the selected effect
			setEffect(filter.getEffect());
		}
	}

	/**
	 * Paints the button's current icon into a translucent image compatible with the main frame and
	 * draws a 4-pixel stroke centered on a rectangle inset 2 pixels. For a 100x80 icon the
	 * rectangle spans x 2 to 97, so the stroke covers pixels 0 to 99.
	 */
	private Icon getHighligthedIcon(JRadioButton button, Color borderColor) {
		Icon icon = button.getIcon();
		GraphicsConfiguration gfx_config = MileNixContext.getInstance().getFrame().getGraphicsConfiguration();
		BufferedImage bi = gfx_config.createCompatibleImage(icon.getIconWidth(), icon.getIconHeight(),
				Transparency.TRANSLUCENT);
		Graphics2D g = bi.createGraphics();
		icon.paintIcon(button, g, 0, 0);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(borderColor);
		g.setStroke(new BasicStroke(4f));
		g.drawRect(2, 2, bi.getWidth()-5, bi.getHeight()-5);
		g.dispose();
		return new ImageIcon(bi);
	}
	
	public Effect getEffect() {
		return filter.getEffect();
	}

	public void setEffect(Effect effect) {
		for (Component c : content.getComponents()) {
			// Matches by button name; an effect with no matching button leaves both the selection
			// and the filter unchanged.
			if (c.getName().equals(effect.name())) {
				((JRadioButton) c).setSelected(true);
				filter.setEffect(effect);
				break;
			}
		}
	}

	@Override
	public List<String> getContent() {
		List<String> theList = new ArrayList<>();
		theList.add(getEffect().name());
		return theList;
	}

	@Override
	public void setContent(List<String> list) {
		// An empty list throws here, outside the try. A null or empty name resets to none, and an
		// unknown name is logged and leaves the current effect in place.
		String effect = list.get(0);
		if (effect == null || effect.isEmpty())
			setEffect(Effect.none);
		else {
			try {
				setEffect(Effect.valueOf(list.get(0)));
			} catch (Exception ex) {
				System.err.println("ArtySelector ignoring illegal effect: " + ex.toString());
			}
		} 
	}

}
