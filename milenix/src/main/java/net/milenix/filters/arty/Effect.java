/*
 * Lists the selectable effects, each bound to a filter class and a flag saying whether a soft
 * border goes over the result. getFilter builds a new filter instance by reflection, while
 * toString and getToolTip look up localized text keyed by the constant's name.
 */
package net.milenix.filters.arty;

import net.milenix.filters.arty.effects.CinemaFilter;
import net.milenix.filters.arty.effects.CrossProcessedFilter;
import net.milenix.filters.arty.effects.DaisyFilter;
import net.milenix.filters.arty.effects.DummyFilter;
import net.milenix.filters.arty.effects.LilyFilter;
import net.milenix.filters.arty.effects.PinkFilter;
import net.milenix.filters.arty.effects.RainflowerFilter;
import net.milenix.filters.arty.effects.RedLithoFilter;
import net.milenix.filters.arty.effects.SnowdropFilter;
import net.milenix.filters.arty.effects.SunflowerFilter;
import net.milenix.filters.arty.effects.ThistleFilter;
import net.milenix.filters.arty.effects.TulipFilter;

import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.Msg;

public enum Effect {
	
	/**
	 * ArtyFilter.isEnabled treats none as the disabled state, and the selector shows it with the
	 * unfiltered sample.
	 */
	none(DummyFilter.class,false),
	sunflower(SunflowerFilter.class,false),
	rainflower(RainflowerFilter.class,false),
	lily(LilyFilter.class,true),
	pink(PinkFilter.class,true),
	thistle(ThistleFilter.class,true),
	tulip(TulipFilter.class,true),
	snowdrop(SnowdropFilter.class,false),
	daisy(DaisyFilter.class,false),
	crossprocessed(CrossProcessedFilter.class,false),
	cinema(CinemaFilter.class,false),
    redlitho(RedLithoFilter.class,false);
	
	private Class clazz;
	private boolean border;

	Effect(Class clazz,boolean border) {
		this.clazz = clazz;
		this.border = border;
	}
	
	public JAFilter getFilter() {
		try {
			// Each call makes a new instance through the public no-argument constructor, so every
			// listed class needs one; reflective failures surface as an unchecked
			// RuntimeException.
			return (JAFilter)clazz.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns true if the effect is supposed to be applied on an image with a border
	 */
	public boolean hasBorder() {
		return border;
	}

	@Override
	public String toString() {	
		// The key is built from the constant name, so lily reads "filters.arty.names.lily";
		// renaming a constant also changes its message keys.
		return Msg.getString(this, "filters.arty.names." + name());
	}
	
	public String getToolTip() {
		return Msg.getString(this, "filters.arty.tooltip." + name());
	}

}
