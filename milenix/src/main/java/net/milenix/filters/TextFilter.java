/*
 * Draws a text string onto an image or a component's graphics after replacing $variables from a
 * map, with optional shadow or background box, rotation, opacity, blending rule, alignment,
 * auto-shrink and tiling. Both public entry points, filter and paint(Component, Graphics2D), feed
 * the private paint. That method measures the rotated bounding box, shrinks the font when the box
 * overflows the margins, places the box by alignment, records it in textBounds and hands each copy
 * of the text to drawString. Every setter fires a property change through changeSupport. The inner
 * panel loads its controls from these properties and writes user edits back through BeanBinder.
 */
package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.milenix.filters.ui.JAlignmentSelector;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JAlphaColorSelector;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JFontComboBox;
import se.dradedex.component.JNarrowSlider;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Colors;
import se.dradedex.util.Replacer;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;
import se.dradedex.util.annotations.Unbound;

public class TextFilter extends AbstractFilter implements Aligneable, Bounded {
	private String text = "";
	private Font font = new Font(Font.SANS_SERIF, Font.BOLD, 40);
	private boolean tile = false;
	/**
	 * Share of the measured string width by which each tiled row is shifted sideways, scaled by
	 * the row index.
	 */
	private int rowOffsetPercent = 0;
	private Color color = new Color(255, 255, 255);
	private Color shadowColor = new Color(0, 0, 0);
	/**
	 * The sign picks the effect in drawString. Positive draws an offset shadow copy, negative
	 * draws a filled box grown by the magnitude behind the text, and zero draws neither.
	 */
	private int shadowDistance = 0;
	/**
	 * Becomes the composite's alpha, so 100 is opaque and 20 gives an alpha of 0.2.
	 */
	private int strengthPercent = 100;
	private boolean antialias = true;
	private Alignment align = Alignment.left;
	private VerticalAlignment valign = VerticalAlignment.top;
	private int margin = 5;
	private int offset = 0;
	private int voffset = 0;
	private int angle = 0;
	/**
	 * When positive, the font size scales with the logical width. For example, size 40 with a
	 * reference of 800 on a 400-wide image gives 20.
	 */
	private int referenceWidth = 0;
	/**
	 * Only affects the box drawn when shadowDistance is negative.
	 */
	private boolean roundedBorder = true;
	private Layering layering = Layering.ALL_OVER;
	
	/**
	 * Built on the first userInterface call and reused afterwards.
	 */
	private MyUI myUI;
	
	public TextFilter() {
		super();
	}
	
	public TextFilter(boolean closeups, boolean thumbnails) {
		super(closeups, thumbnails);
	}

	@Override
	@Unbound
	public String getName() {
		return Msg.get("effects.textName");
	}

	@Override
	@Unbound
	public ImageIcon getIcon() {
		return (ImageIcon) Icons.small("text");
	}

	@Override
	@Unbound
	public String getDescription() {
		return "Overlay a text string on top of an image. The string may contain $variables";
	}
	
	/**
	 * A single instance is overwritten by every paint call, so the rectangle returned by getBounds
	 * always reflects the latest placement.
	 */
	private final Rectangle textBounds = new Rectangle();

	@Override
	@Unbound
	public Rectangle getBounds() {
		return textBounds;
	}
	
	@Override
	public BufferedImage filter(BufferedImage bi, Map vars) {
		// Empty text makes the filter disabled, and the image is then returned untouched.
		if(!isEnabled())
			return bi;
		int width = bi.getWidth();
		int height = bi.getHeight();
		// Drawing happens directly on bi, so the input image itself is modified and returned.
		Graphics2D g = bi.createGraphics();
		// The "scale" entry is cast to Float, so a value of another type throws
		// ClassCastException. A missing entry means 1.
		float scale = (Float) vars.getOrDefault("scale", 1f);
		paint(g, width, height, scale, vars);
		g.dispose();
		return bi;
	}

	/**
	 * Uses scale 1 and an empty variable map, so every $identifier in the text is stripped rather
	 * than replaced.
	 */
	public void paint(Component c, Graphics2D g) {
		paint(g, c.getWidth(), c.getHeight(), 1f, new HashMap<>());
	}

	private void paint(Graphics2D g, int width, int height, float scale, Map<String, Object> vars) {
		// Layout happens in logical units, which g.scale then maps back to pixels. For example, a
		// 1000-pixel width with scale 2 gives 500 logical units. The int division truncates.
		width /= scale;
		height /= scale;
		Font effectiveFont = font;
		if(referenceWidth > 0)
			effectiveFont = font.deriveFont(font.getSize()*(float)width/referenceWidth);
		g.scale(scale, scale);
		if(antialias)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(effectiveFont);
		// Known variables are substituted first, and then any $identifier still left is removed.
		Replacer r = new Replacer();
		fillReplacer(r, vars);
		String s = stripUnknownVariables(r.replace(text));
		FontRenderContext frc = g.getFontRenderContext();
		Rectangle2D rect = effectiveFont.getStringBounds(s, frc);
		double radians = angle/180.0*Math.PI;
		double bw = rect.getWidth();
		double bh = rect.getHeight();
		// These are the extents of the string box rotated by angle. For example, a 100 by 20 box
		// at 90 degrees becomes 20 wide and 100 tall.
		double boxWidth = Math.abs(bw*Math.cos(radians)) + Math.abs(bh*Math.sin(radians));
		double boxHeight = Math.abs(bh*Math.cos(radians)) + Math.abs(-bw*Math.sin(radians));
		// Ratio of the rotated box to the room left inside a margin on each side, where a value
		// above 1 means overflow. For example, a 300-wide box in a 250-wide area with margin 5
		// gives 300/240 = 1.25, so the font shrinks to 80%.
		float adjust = (float)Math.max(boxWidth/(width-2*margin), boxHeight/(height-2*margin));
		// Only single text shrinks; tiled copies keep their size because they fill the whole area
		// anyway.
		if(!tile && adjust > 1) {
			// Dividing the measured size by adjust fits the box inside the margins. The shrink
			// starts from effectiveFont, the size the box was measured with, so any referenceWidth
			// scaling is its base.
			effectiveFont = effectiveFont.deriveFont(effectiveFont.getSize2D()/adjust);
			g.setFont(effectiveFont);
			frc = g.getFontRenderContext();
			// The string is measured again because placement and drawString must use the shrunk
			// size.
			rect = effectiveFont.getStringBounds(s, frc);
			bw = rect.getWidth();
			bh = rect.getHeight();
			boxWidth = Math.abs(bw*Math.cos(radians)) + Math.abs(bh*Math.sin(radians));
			boxHeight = Math.abs(bh*Math.cos(radians)) + Math.abs(-bw*Math.sin(radians));
		}
		// Tiling centres the box by writing the fields directly, without firing change events.
		if(tile) {
			this.align = Alignment.center;
			this.valign = VerticalAlignment.center;
		}
		int x;
		// Left alignment adds the string bounds' x origin to the margin, while right and centre
		// alignment work from the rotated box width.
		if(align == Alignment.left)
			x = (int) rect.getX() + margin;
		else if(align == Alignment.right)
			x = (int) (width - margin - boxWidth);
		else // center
			x = (int) ((width-boxWidth)/2);
		int y;
		if(valign == VerticalAlignment.top)
			y = margin;
		else if(valign == VerticalAlignment.bottom)
			y = (int) (height - margin - boxHeight);
		else // center
			y = (int) ((height-boxHeight)/2);
		// Records the box before offset and voffset are applied, so the stored bounds exclude
		// those shifts.
		textBounds.setBounds(x, y, (int)boxWidth, (int)boxHeight);
		// The layering supplies the Porter-Duff rule, and strengthPercent supplies the alpha.
		AlphaComposite composite = AlphaComposite.getInstance(layering.getRule(), strengthPercent/100f);
		g.setComposite(composite);
		// The origin moves to the box centre plus the offsets, so rotation turns the text about
		// its own centre and drawString can draw centred on the origin.
		g.translate((int)(x+boxWidth/2+offset), (int)(y+boxHeight/2+voffset));
		if(angle != 0)
			g.rotate(-radians);
		// A string that measures zero, for example one emptied by variable stripping, falls
		// through to a single draw and avoids dividing by zero below.
		if(tile && bw > 0 && bh > 0) {
			// The area's diagonal bounds how far copies must reach once rotated. For example, 300
			// by 400 gives hyp 500, and with bh 50 that is ceil(10)/2 = 5 rows on each side, 11 in
			// total.
			int hyp = (int) Math.sqrt(width*width + height*height);
			int rows = (int)Math.ceil(Math.ceil(hyp/bh)/2);
			int cols = (int)Math.ceil(Math.ceil(hyp/bw)/2);
			for(int row = -rows; row <= rows; row++) {
				// The cast applies to bw alone, and the rest is int arithmetic. For example, bw
				// 120.7 at 25% gives 120*25/100 = 30.
				int rowOffset = (int) bw*rowOffsetPercent/100;
				for(int col = -cols; col <= cols; col++) {
					AffineTransform at = g.getTransform();
					// Copies are spaced by the string size plus margin. The row shift is wrapped
					// modulo the string width so rows stagger without drifting; for example, row 5
					// with a shift of 30 and bw 120 gives 150 % 120 = 30. Java's % keeps the
					// dividend's sign, so row -5 gives -30.
					g.translate((int)((bw+margin)*col) + row*rowOffset % bw, (int)((bh+margin)*row));
					drawString(g, s, rect);
					// Restoring the saved transform keeps one copy's translation from adding to
					// the next.
					g.setTransform(at);
				}
			}
		} else {
			drawString(g, s, rect);
		}
	}

	/**
	 * Centres s on the current origin. getStringBounds reports y as a negative ascent, so
	 * subtracting rect's x and y centres the bounds. For example, width 100, height 40 and y -30
	 * put the text at x -50 with baseline 10, spanning -20 to 20.
	 */
	private void drawString(Graphics2D g, String s, Rectangle2D rect) {
		// The shadow is drawn before the main text so the text covers it, and the translation is
		// undone afterwards.
		if(shadowDistance > 0) {
			g.setColor(shadowColor);
			g.translate(shadowDistance, shadowDistance);
			g.drawString(s, (int)(-rect.getWidth()/2-rect.getX()), (int)(-rect.getHeight()/2-rect.getY()));
			g.translate(-shadowDistance, -shadowDistance);
		} else if(shadowDistance < 0) {
			g.setColor(shadowColor);
			// The box is the string bounds grown by the distance's magnitude, so -5 gives 5 pixels
			// of padding.
			Rectangle bgRect = grow(rect, -shadowDistance);
			if(roundedBorder) {
				// The corner arc is a third of the current font size, so size 30 gives 10.
				int borderRadius = g.getFont().getSize()/3;
				g.fillRoundRect((int)(-bgRect.getWidth()/2-bgRect.getX()), (int)(-bgRect.getHeight()/2), 
						(int)bgRect.getWidth(), (int)bgRect.getHeight(), borderRadius, borderRadius);
			}
			else
				g.fillRect((int)(-bgRect.getWidth()/2-bgRect.getX()), (int)(-bgRect.getHeight()/2), 
						(int)bgRect.getWidth(), (int)bgRect.getHeight());
		}
		// The main text is drawn last in color, on top of any shadow or box.
		g.setColor(color);
		g.drawString(s, (int)(-rect.getWidth()/2-rect.getX()), (int)(-rect.getHeight()/2-rect.getY()));
	}

	public void setText(String text) {
		String oldText = this.text;
		boolean oldIsEnabled = isEnabled();
		this.text = text;
		// A second event follows because isEnabled depends on the text being non-empty. For
		// example, going from "" to "abc" reports enabled false to true.
		changeSupport.firePropertyChange("text", oldText, text);
		changeSupport.firePropertyChange("enabled", oldIsEnabled, isEnabled());
	}

	public String getText() {
		return this.text;
	}

	public void setFont(Font font) {
		Font oldFont = this.font;
		this.font = font;
		changeSupport.firePropertyChange("font", oldFont, font);
	}

	@Unbound
	public Font getFont() {
		return this.font;
	}

	public void setSize(int size) {
		Font oldFont = font;
		// Derives the font at the new point size, keeping face and style.
		font = font.deriveFont((float)size);
		changeSupport.firePropertyChange("size", oldFont.getSize(), font.getSize());
	}

	public int getSize() {
		return this.font.getSize();
	}

	public boolean isBold() {
		return this.font.isBold();
	}

	public void setBold(boolean bold) {
		Font oldFont = this.font;
		// Only the BOLD bit changes, so italic survives.
		int style = bold? this.font.getStyle() | Font.BOLD : this.font.getStyle() & ~Font.BOLD;
		this.font = font.deriveFont(style);
		changeSupport.firePropertyChange("bold", oldFont.isBold(), font.isBold());
	}

	public boolean isItalic() {
		return this.font.isItalic();
	}

	public void setItalic(boolean italic) {
		Font oldFont = this.font;
		int style = italic? this.font.getStyle() | Font.ITALIC : this.font.getStyle() & ~Font.ITALIC;
		this.font = font.deriveFont(style);
		changeSupport.firePropertyChange("italic", oldFont.isItalic(), font.isItalic());
	}

	public void setTile(boolean tile) {
		boolean oldTile = this.tile;
		this.tile = tile;
		changeSupport.firePropertyChange("tile", oldTile, tile);
		// Turning tiling on also centres both alignments through the setters so their events fire.
		// Turning it off leaves the alignment centred.
		if(tile) {
			setAlign(Alignment.center);
			setValign(VerticalAlignment.center);
		}
	}
	
	public boolean isTile() {
		return tile;
	}
	
	public int getRowOffsetPercent() {
		return rowOffsetPercent;
	}
	
	public void setRowOffsetPercent(int rowOffsetPercent) {
		int oldRowOffsetPercent = this.rowOffsetPercent;
		this.rowOffsetPercent = rowOffsetPercent;
		changeSupport.firePropertyChange("rowOffsetPercent", oldRowOffsetPercent, rowOffsetPercent);
	}
	
	public void setAngle(int angle) {
		float oldAngle = this.angle;
		this.angle = angle;
		changeSupport.firePropertyChange("angle", oldAngle, angle);
	}

	public int getAngle() {
		return angle;
	}

	public void setFace(String face) {
		Font oldFont = font;
		// Rebuilds the font from the face name, keeping style and integer size.
		font = new Font(face, font.getStyle(), font.getSize());
		changeSupport.firePropertyChange("face", oldFont.getName(), font.getName());
	}

	public String getFace() {
		return font.getFamily();
	}

	public void setStyle(String style) {
		Font oldFont = font;
		int s = Font.PLAIN;
		// Matching ignores case, and any unrecognised string, such as "heavy", gives plain. The
		// event carries Font objects rather than style strings.
		if(style.equalsIgnoreCase("bold"))
			s = Font.BOLD;
		else if(style.equalsIgnoreCase("italic"))
			s = Font.ITALIC;
		else if(style.equalsIgnoreCase("bolditalic"))
			s = Font.BOLD | Font.ITALIC;
		font = new Font(font.getName(), s, font.getSize());
		changeSupport.firePropertyChange("style", oldFont, font);
	}

	public String getStyle() {
		// Returns the same strings setStyle accepts, so a value read here can be set back.
		switch(font.getStyle()) {
			case Font.BOLD : return "bold";
			case Font.ITALIC : return "italic";
			case (Font.BOLD | Font.ITALIC) : return "bolditalic";
			default : return "plain";
		}
	}

	public void setColor(Color color) {
		Color oldColor = this.color;
		this.color = color;
		changeSupport.firePropertyChange("color", oldColor, color);
	}

	public void setColor(String color) {
		// Conversion is left to Colors.getHTMLColor, and the Color overload then fires the usual
		// event.
		setColor(Colors.getHTMLColor(color));
	}

	public Color getColor() {
		return color;
	}

	public void setShadowColor(Color color) {
		Color oldColor = shadowColor;
		shadowColor = color;
		changeSupport.firePropertyChange("shadowColor", oldColor, color);
	}

	public void setShadowColor(String color) {
		setShadowColor(Colors.getHTMLColor(color));
	}

	public Color getShadowColor() {
		return shadowColor;
	}

	public int getShadowDistance() {
		return shadowDistance;
	}

	public void setShadowDistance(int shadowDistance) {
		int oldShadowDistance = this.shadowDistance;
		this.shadowDistance = shadowDistance;
		changeSupport.firePropertyChange("shadowDistance", oldShadowDistance, shadowDistance);
	}

	public int getStrengthPercent() {
		return strengthPercent;
	}

	public void setStrengthPercent(int strengthPercent) {
		int oldStrengthPercent = this.strengthPercent;
		this.strengthPercent = strengthPercent;
		changeSupport.firePropertyChange("strengthPercent", oldStrengthPercent, strengthPercent);
	}

	/**
	 * Each variable with a non-null, non-map value becomes a "$key" replacement taken from its
	 * toString. Nested maps are skipped, and r is returned for chaining.
	 */
	static Replacer fillReplacer(Replacer r, Map<String, Object> vars) {
		for(Iterator<Map.Entry<String, Object>> it = vars.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Object> e = it.next();
			if(e.getValue() != null && !(e.getValue() instanceof Map<?,?>))
				r.add("$" + e.getKey(), e.getValue().toString());
		}
		return r;
	}
	
	public void setMargin(int margin) {
		int oldMargin = this.margin;
		this.margin = margin;
		changeSupport.firePropertyChange("margin", oldMargin, margin);
	}

	public int getMargin() {
		return this.margin;
	}

	@Override
	public void setAlign(Alignment align) {
		Alignment oldAlign = this.align;
		this.align = align;
		changeSupport.firePropertyChange("align", oldAlign, align);
	}

	@Override
	public Alignment getAlign() {
		return align;
	}
	
	@Override
	public void setValign(VerticalAlignment valign) {
		VerticalAlignment oldValign = this.valign;
		this.valign = valign;
		changeSupport.firePropertyChange("valign", oldValign, valign);
	}
	
	@Override
	public VerticalAlignment getValign() {
		return valign;
	}

	public void setAntialias(boolean antialias) {
		boolean oldAntialias = this.antialias;
		this.antialias = antialias;
		changeSupport.firePropertyChange("antialias", oldAntialias, antialias);
	}

	public boolean isAntialias() {
		return antialias;
	}
	
	public void setOffset(int offset) {
		int oldOffset = this.offset;
		this.offset = offset;
		changeSupport.firePropertyChange("offset", oldOffset, offset);
	}

	public int getOffset() {
		return offset;
	}

	public void setVoffset(int voffset) {
		int oldVoffset = this.voffset;
		this.voffset = voffset;
		changeSupport.firePropertyChange("voffset", oldVoffset, voffset);
	}

	public int getVoffset() {
		return voffset;
	}
	
	public void setReferenceWidth(int referenceWidth) {
		int oldReferenceWidth = this.referenceWidth;
		this.referenceWidth = referenceWidth;
		changeSupport.firePropertyChange("referenceWidth", oldReferenceWidth, referenceWidth);
	}

	public int getReferenceWidth() {
		return this.referenceWidth;
	}

	public boolean isRoundedBorder() {
		return roundedBorder;
	}

	public void setRoundedBorder(boolean roundedBorder) {
		boolean oldRoundedBorder = this.roundedBorder;
		this.roundedBorder = roundedBorder;
		changeSupport.firePropertyChange("roundedBorder", oldRoundedBorder, roundedBorder);
	}

	public Layering getLayering() {
		return layering;
	}

	public void setLayering(Layering layering) {
		Layering oldLayering = this.layering;
		this.layering = layering;
		changeSupport.firePropertyChange("layering", oldLayering, layering);
	}
	
	/**
	 * Removes every $ followed by an identifier, while a $ followed by anything else, such as "$5"
	 * or a trailing "$", is kept. For example, "a $x1 b" becomes "a  b".
	 */
	private String stripUnknownVariables(String s) {
		StringBuilder sb = new StringBuilder();
		char[] chars = s.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			if(chars[i] == '$' && i < chars.length-1 && Character.isJavaIdentifierStart(chars[i+1])) {
				// Skipping starts past the first identifier character. The loop then consumes the
				// rest, and the step back lets the outer loop copy the first character after it.
				i++;
				while(i < chars.length && Character.isJavaIdentifierPart(chars[i]))
					i++;
				i--;
			} else {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}

	@Override
	public JComponent userInterface() {
		if(myUI == null)
			myUI = new MyUI();
		return myUI;
	}
	
	@Unbound
	@Override
	public boolean isEnabled() {
		// An empty text disables the filter, which filter then skips.
		return text.length() > 0;
	}
	
	/**
	 * Rounds the bounds outward to ints, moves the top up by n, and adds 2n to width and height.
	 * For example, 100 by 40 with n 5 gives 110 by 50. The x origin stays, because drawString
	 * centres the box on its width.
	 */
	private static Rectangle grow(Rectangle2D rect, int n) {
		Rectangle r = rect.getBounds();
		r.y -= n;
		r.width += n*2;  // grow with once n before and once n after string bounds
		r.height += n*2;
		return r;
	}

	private class MyUI extends ControlPanel implements HasOSDControls {
		@Text("effects.~")
		JLabel textLabel = new JLabel();
		JTextField text = new JTextField(14);
		@Text("effects.~")
		JLabel sizeLabel = new JLabel();
		/**
		 * Sizes run from 8 to 800 in steps of 4.
		 */
		JSpinner size = new JSpinner(new SpinnerNumberModel(36, 8, 800, 4));
		@Text("effects.~")
		JLabel effectLabel = new JLabel();
		@Text("effects.~")	
		JCheckBox bold = new JCheckBox("<html><b>Bold</b></html>");
		@Text("effects.~")	
		JCheckBox italic = new JCheckBox("<html><i>Italic</i></html>");
		@Text("effects.~")	
		JCheckBox tile = new JCheckBox();
		@Text("effects.~")	
		JLabel rowOffsetPercentLabel = new JLabel();
		@ToolTipText("effects.rowOffsetPercentToolTip")
		JSpinner rowOffsetPercent = new JSpinner(new SpinnerNumberModel(0, 0, 100, 10));
		@Text("effects.~")
		JLabel marginLabel = new JLabel();
		/**
		 * Negative margins are allowed, letting the text reach past the edges.
		 */
		JSpinner margin = new JSpinner(new SpinnerNumberModel(5, -99, 99, 1));	
		@Text("effects.~")
		JLabel angleLabel = new JLabel();
		JSpinner angle = new JSpinner(new SpinnerNumberModel(0, -359, 359, 15));
		@Text("effects.~")
		JLabel alignmentLabel = new JLabel();
		JAlignmentSelector alignmentSel = new JAlignmentSelector(TextFilter.this);
		@Text("effects.~")	
		JLabel colorLabel = new JLabel();
		JAlphaColorSelector color = new JAlphaColorSelector(new JTextField(6));
		@Text("effects.~")
		JLabel shadowColorLabel = new JLabel();
		JAlphaColorSelector shadowColor = new JAlphaColorSelector(new JTextField(6));
		@Text("effects.~")
		@ToolTipText("effects.~ToolTip")
		JLabel shadowDistanceLabel = new JLabel();
		@ToolTipText("effects.~ToolTip")
		JSpinner shadowDistance = new JSpinner(new SpinnerNumberModel(0, -20, 20, 1));
		@Text("effects.~")
		@ToolTipText("effects.~ToolTip")
		JCheckBox roundedBorder = new JCheckBox();
		@ToolTipText("effects.~ToolTip")
		@Text("effects.~")
		JLabel layeringLabel = new JLabel();
		@ToolTipText("effects.~ToolTip")
		JComboBox<Layering> layering = new JComboBox<>(Layering.values());
		@Text("effects.~")
		JLabel strengthPercentLabel = new JLabel();
		/**
		 * The minimum of 1 keeps the text from becoming fully transparent.
		 */
		JSlider strengthPercent = new JNarrowSlider(1, 100, 100);
		@Text("effects.font")
		JLabel faceLabel = new JLabel();
		JFontComboBox face = new JFontComboBox();
		@Text("effects.~")
		Action plain = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				shadowDistance.setValue(0);
				strengthPercent.setValue(100);
			}
		};
		@Text("effects.~")
		Action shadow = new AbstractAction("Shadow") {
			@Override
			public void actionPerformed(ActionEvent e) {
				shadowDistance.setValue(4);
				strengthPercent.setValue(100);
				shadowColor.setColor(Color.black);
			}
		};
		@Text("effects.~")
		Action watermark = new AbstractAction("Watermark") {
			@Override
			public void actionPerformed(ActionEvent e) {
				shadowDistance.setValue(3);
				strengthPercent.setValue(20);
				color.setColor(Color.white);
				shadowColor.setColor(Color.black);
			}
		};
		@Text("effects.~")
		Action background = new AbstractAction("Background") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A negative distance selects the box mode, giving a 5-pixel padded box in black
				// at alpha 50 of 255 behind white text.
				shadowDistance.setValue(-5);
				strengthPercent.setValue(100);
				color.setColor(Color.white);
				shadowColor.setColor(new Color(0,0,0,50));
			}
		};
		
		public MyUI() {
			init();
		}

		private void init() {
			Msg.maintainTranslated(this);
			// Caps the width of the size spinner's text field at 40.
			JTextField tf = ((JSpinner.DefaultEditor) size.getEditor()).getTextField();
			Dimension dim = tf.getMaximumSize();
			dim.width = 40;
			tf.setMaximumSize(dim);
			strengthPercent.setMinorTickSpacing(10);
			strengthPercent.setPaintTicks(true);
			face.setPreferredSize(new Dimension(180, face.getPreferredSize().height));
			
			add(textLabel); add("tab", text);
			
			add("", effectLabel);
			JPanel effectPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
			effectPanel.add(new JButton(plain));
			effectPanel.add(new JButton(shadow));
			effectPanel.add(new JButton(watermark));
			effectPanel.add(new JButton(background));
			add(effectPanel);

			add("br", faceLabel); add("tab", face);
			add(sizeLabel); add("", size);
			add(bold);
			add(italic);
			
			add(angleLabel); add(angle);
			
			add("br", colorLabel); add(color);
			add("tab", shadowColorLabel); add(shadowColor);
			add(shadowDistanceLabel); add(shadowDistance);
			add(roundedBorder);

			add(layeringLabel); add(layering);
			add("br", strengthPercentLabel); add("", strengthPercent);
			
			add(alignmentLabel); add(alignmentSel);
			add(marginLabel); add(margin);

			add(tile);
			add(rowOffsetPercentLabel); add(rowOffsetPercent);
			// The controls are first loaded from the filter's current properties. Later user edits
			// to the listed controls copy the control values back to the filter.
			BeanBinder.getProperties(TextFilter.this, this);
			StateMonitor.monitoring(text, size, bold, italic, tile, rowOffsetPercent, margin, angle, color, face,
					shadowColor, shadowDistance, roundedBorder, layering, strengthPercent).onUserChange((c) -> BeanBinder.setProperties(TextFilter.this, this));
			// The rounded-border box only appears for a negative distance, so the checkbox is
			// enabled only then.
			StateMonitor.monitoring(shadowDistance).onChange((c) -> roundedBorder.setEnabled((int)shadowDistance.getValue() < 0));
			// Tiling forces centre alignment and is the only mode that uses the row offset, so
			// each control is enabled only when it takes effect.
			ComponentUtilities.whenSelectedDisable(tile, alignmentLabel, alignmentSel);
			ComponentUtilities.whenSelectedEnable(tile, rowOffsetPercentLabel, rowOffsetPercent);
		}

		@Override
		public void attachOSDControls(JBackgroundPanel display) {
			alignmentSel.attachOSDControls(display);
		}

		@Override
		public void detachOSDControls(JBackgroundPanel display) {
			alignmentSel.detachOSDControls(display);
		}
	}
}
