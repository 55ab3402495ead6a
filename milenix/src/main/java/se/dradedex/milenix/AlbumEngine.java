package se.dradedex.milenix;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import se.dradedex.tags.ElementException;

public interface AlbumEngine {
	/**
	 * Adds a listener for album engine state changes.
	 * 
	 * @param l
	 *            The listener
	 */
	public void addAlbumBeanListener(AlbumBeanListener l);
	
	/**
	 * Removes a listener for album engine state changes.
	 * 
	 * @param l
	 *            The listener
	 */
	public void removeAlbumBeanListener(AlbumBeanListener l);

	/**
	 * Sets the current skin. The skin determines the general look of the
	 * generated pages, i e the elements they contain and their position.
	 * 
	 * @param skin
	 *            The new skin
	 */
	public void setSkin(String skin);

	/**
	 * Gets the current skin.
	 * 
	 * @see #setSkin
	 * @return The current skin
	 */
	public String getSkin();

	/**
	 * Sets the current style. The style determines the details of the design.<br>
	 * 
	 * @see #getStyle
	 * @param style
	 *            The new style
	 */
	public void setStyle(String style);

	/**
	 * Gets the current style.
	 * @see #setStyle
	 * @return The current style
	 */
	public String getStyle();

	/**
	 * Sets skin specific variables
	 * @param skinVariables The variables.
	 */
	public void setSkinVariables(Map skinVariables);
	
	/**
	 * @return Skin specific variables
	 * @see #setSkinVariables
	 */
	public Map getSkinVariables();

	/**
	 * Sets user specific variables
	 * @param userVariables The variables.
	 */
	public void setUserVariables(Map userVariables);
	
	/**
	 * @return User specific variables
	 * @see #setUserVariables
	 */
	public Map getUserVariables();
	
	/**
	 * Sets bean properties from a property set.
	 * 
	 * @param prop
	 *            The properties
	 */
	public void setProperties(Properties prop);

	/**
	 * Sets the current base directory for the program.
	 * 
	 * @see #getDirectory
	 * @param directory
	 *            The new base directory
	 */
	public void setDirectory(String directory);

	/**
	 * Gets the current base directory for the program.
	 * 
	 * @see #setDirectory
	 * @see #setOutputDirectory
	 * @return The current base directory
	 */
	public String getDirectory();

	/**
	 * Sets the current output directory.
	 * 
	 * @param directory
	 *            The new output directory
	 */
	public void setOutputDirectory(String directory);

	/**
	 * Gets the current output directory.
	 * 
	 * @see #getDirectory
	 * @see #setOutputDirectory
	 * @return the current output directory
	 */
	public String getOutputDirectory();

	/**
	 * Sets append images mode.
	 * @param b True to enable append images mode
	 */
	public void setAppendImages(boolean b);
	
	/**
	 * Gets append images mode status.
	 * @see #setAppendImages
	 * @return true If append images mode is enabled
	 */
	public boolean isAppendImages();

	/**
	 * Sets recursion limit
	 * @param limit The recursion limit
	 */
	public void setLimit(int limit);
	
	/**
	 * Makes the album.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IOException
	 * @throws OperationAbortedException If operation cancelled by user.
	 * @throws ElementException
	 */
	public MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException;
	
	/**
	 * Makes the album, like {@link #makeAlbum}.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IOException
	 * @throws OperationAbortedException If operation cancelled by user.
	 * @throws ElementException
	 */
	public void smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException;
}
