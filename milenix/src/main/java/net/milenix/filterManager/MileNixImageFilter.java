package net.milenix.filterManager;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.swing.JPanel;

/*
	MileNix filters must implement this when created.
*/
public interface MileNixImageFilter extends Serializable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    
	// Init is run to set up the filter.
	// This can be used to precalculate and save variables.
	public void init();
	
	// Returns the panel holding the filter's controls.
	public JPanel getControls();
	
	/**
	 * Callers pass a copy and use the returned image as the new result.
	 */
	public BufferedImage renderImage(BufferedImage bi);
	
	//Make sure you dispose all images used in the filter!
	public void dispose();
	
	/**
	 * Receives biOut or the prescale cache itself, not a copy, so drawing into it changes the
	 * manager's images.
	 */
	public void setPreviewImage(BufferedImage bi);
	
    public void setFilterManager(FilterManagerInterface filterManagerBridgeObj);
    
    /**
     * A filter true for both flags is handled as prescale only; one false for both is ignored by
     * addFilter.
     */
    public boolean isPrescale();
    
    public boolean isPostscale();
    
    public String getName();
    
    public FilterProperties getProperties();
		
}
