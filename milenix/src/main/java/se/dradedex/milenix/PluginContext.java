package se.dradedex.milenix;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import se.dradedex.util.Platform;

/**
 * The context for a plug-in to work in.
 * @see MileNixPlugin
 */
public class PluginContext {
		
	private MileNixContext context;
	private int addedToolsMenuItems = 0;
	private int addedContextMenuItems = 0;
	
	/**
	 * A null context is rejected here rather than failing later in a menu call.
	 */
	PluginContext(MileNixContext context) {
		if(context == null) {
			throw new IllegalArgumentException("Passing null MileNixContext to PluginContext");
		}
		this.context = context;
	}
	
	/**
	 * Adds the Jmenuitem conteining a function of a plugin to the Tools Menue 
	 * @param item The JMenuItem. A separator is added as well.
	 */
	public void addToolsMenuItem(JMenuItem item) {
		// Assumes the Tools menu is the fifth menu in the menu bar. Reordering the menus breaks
		// this.
		JMenu toolsMenu = context.getFrame().getJMenuBar().getMenu(4);
		int macAdjust = Platform.isMac() ? 0 : 2; // On Macs there is no separator + options item so we need compensate
		
		// The separator goes in once, before the first plugin item. Off the Mac, items are
		// inserted above the last two entries. With 10 items, the insertion point is index 8.
		if(addedToolsMenuItems++ == 0) {
			toolsMenu.add(new JSeparator(), toolsMenu.getItemCount()-macAdjust);
		}
		toolsMenu.add(item, toolsMenu.getItemCount()-macAdjust);
	}
	
	
	/**
	 * Adds the Jmenuitem conteining a function of a plugin to the context popupmenu for the selected folder or images
	 * @param item The JMenuItem. A separator is added as well.
	 */
	public void addContextMenuItem(JMenuItem item) {
		// The first 4 popup entries stay fixed. The separator goes at index 4 and the n-th plugin
		// item at 4+n after the increment, so the first item lands at 5 and the second at 6.
		final int icons = 4;
		JPopupMenu componentPopup = context.getExplorer().getComponentPopupMenu();
		if(addedContextMenuItems++ == 0) {
			componentPopup.add(new JSeparator(),null, icons);
		}
		componentPopup.add(item,null, icons+addedContextMenuItems);
	}
	
	/**
	 * Adds the Jmenuitem conteining a function of the plugin to the Import menu in the menubar. 
	 * @param item The JMenuItem.
	 */
	public void addImportMenuItem(JMenuItem item) {
		JMenu importMenu = context.getFrame().frameMenus.importMenu;
		// Import items are always appended at the end.
		importMenu.add(item, importMenu.getItemCount());
	}
	
	/**
	 * Returns the panel used to edit properties.
	 * @return the EditPanel
	 */
	public EditPanel getEditPanel() {
		return getMileNixContext().getExplorer().editor;
	}
	
	/**
	 * Returns the selected part of the folder structure.
	 * @return an array containing the selected AlbumObjects.
	 */
	public AlbumObject[] getSelectedAlbumObjects() {
		return context.getExplorer().explorer.getSelectedAlbumObjects();
	}
	
	/**
	 * Returns the AlbumObject for the root of the whole project tree.
	 * @return the AlbumObject of the root of the project tree.
	 */
	public AlbumObject getRootFolder() {
		return context.getExplorer().getRootFolder();
	}
	
	/**
	 * Returns the AlbumObject for the currently visible part of the project tree.
	 * @return the AlbumObject of the currently visible part of the project tree.
	 */
	public AlbumObject getCurrentFolder() {
		return context.getExplorer().getCurrentFolder();
	}

	/**
	 * Returns the MileNixContext which is necessary to get hold on the engine etc.
	 * @return MileNixContext
	 */
	public MileNixContext getMileNixContext() {
		return context;
	}
}
