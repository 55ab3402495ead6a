/*
 * Applies one chosen artistic effect as an image filter. filter hands the image to a new JAFilter
 * built from the current Effect, and setEffect fires change events that JArtySelector listens to.
 * userInterface lazily builds that selector panel for this filter.
 */
package net.milenix.filters.arty;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import net.milenix.filters.AbstractFilter;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.annotations.Unbound;

public class ArtyFilter extends AbstractFilter {
	
	/**
	 * Effect property
	 */
	public static final String EFFECT_PROPERTY = "effect";

    /**
     * The current effect, Effect.none for no effect
     */
	private Effect effect = Effect.none;

	/**
	 * Created on the first userInterface call and reused afterwards, so every caller gets the same
	 * panel.
	 */
	private JArtySelector ui;

	@Override
	public BufferedImage filter(BufferedImage bi, Map vars) {
		return effect.getFilter().filter(bi, null);
	}

	public Effect getEffect() {
		return effect;
	}

	public void setEffect(Effect effect) {
		Effect oldEffect = this.effect;
		this.effect = effect;
		changeSupport.firePropertyChange(EFFECT_PROPERTY,oldEffect,effect);
		// The enabled state is derived from the effect, so switching between none and any other
		// effect also notifies "enabled" listeners; for example, none to lily fires false to true.
		changeSupport.firePropertyChange("enabled",oldEffect != Effect.none,effect != Effect.none);
	}

	@Override
	@Unbound
	public boolean isEnabled() {
		return effect != Effect.none;
	}

	@Override
	public String getName() {
		return Msg.getString(this,"filters.arty.shortName");
	}

	@Override
	public ImageIcon getIcon() {
		return (ImageIcon) Icons.small("arty");
	}

	@Override
	public String getDescription() {
		return Msg.getString(this,"filters.arty.description");
	}

	@Override
	public JComponent userInterface() {
		if (ui == null)
			ui = new JArtySelector(this);
		return ui;
	}

}
