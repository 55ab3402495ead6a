/*
 * Builds a menu with one checkbox per enabled image filter, which records the filters excluded for
 * the selected album objects. updateMenuState rebuilds the items from the settings panel's enabled
 * filters. It ticks each item unless the object's excluded set names that filter's class, and it
 * unticks and locks the filters that the parent folder excludes. Toggling any item collects the
 * excluded set from all items and writes it to the properties of every selected object.
 */
package se.dradedex.explorer;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

public class JEffectsMenu extends JMenu{
    
    private MileNixContext context;
    /**
     * Client property key under which each item holds its filter's fully qualified class name, the
     * value kept in excluded sets.
     */
    private static final String FILTER_CLASS_NAME = "filterName";
    /**
     * Client property key, set only on items locked by the parent, that holds whether the object
     * itself excludes that filter.
     */
    private static final String OWN_EXCLUDED = "ownExcluded";
    
    /**
     * The key used to store excluded filters in the properties file.
     */
    public static final String EXCLUDED_FILTERS_KEY = "excludedFilters";
    
    public JEffectsMenu(MileNixContext context){
        this.context = context;
    }
    
    /**
     * Update the effects menu to reflect the current album and current selection.
     * @param ao
     */
    public void updateMenuState(AlbumObject ao){
        // Items are rebuilt on every call so the menu follows the currently enabled filters.
        removeAll();
        for(JAFilter filter : context.getFrame().settingsWindow.imageEffectsPanel.getEnabledFilters())
            add(createMenuItem(filter));
        AlbumObjectProperties props = ao.getProperties();
        Set<String> excluded = props.get(EXCLUDED_FILTERS_KEY, new HashSet<String>());
        // ao must have a parent, since its properties are read unconditionally.
        Set<String> parentExcluded = ao.getParent().getProperties().get(EXCLUDED_FILTERS_KEY, new HashSet<String>());
        for(int i = 0; i < getItemCount(); i++){
            JCheckBoxMenuItem item = (JCheckBoxMenuItem) getItem(i);
            // For example, with excluded = {X} the item for class X is unticked and all others are
            // ticked.
            item.setSelected(!excluded.contains(item.getClientProperty(FILTER_CLASS_NAME)));
            if(parentExcluded.contains(item.getClientProperty(FILTER_CLASS_NAME))){
                // Saves the object's own choice before the override below erases it, so a save
                // through the listener does not copy the parent's exclusion into the child.
                item.putClientProperty(OWN_EXCLUDED, !item.isSelected());
                item.setSelected(false);
                item.setEnabled(false);
                item.setToolTipText(Msg.get("ui.excludedByParentFolder"));
                }
            }
        // With no enabled filters the menu is disabled rather than shown empty.
        setEnabled(getItemCount() > 0);
    }
    
    private JMenuItem createMenuItem(final JAFilter filter){
        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(filter.getName());
        menuItem.putClientProperty(FILTER_CLASS_NAME, filter.getClass().getName());
        menuItem.addActionListener(e -> {
            Set<String> excluded = new HashSet<>();
            for(int i = 0; i < getItemCount(); i++){
                JCheckBoxMenuItem item = (JCheckBoxMenuItem) getItem(i);
                // A locked item keeps the object's own setting, not the parent's.
                if(item.isEnabled() ? !item.isSelected() : Boolean.TRUE.equals(item.getClientProperty(OWN_EXCLUDED)))
                    excluded.add((String) item.getClientProperty(FILTER_CLASS_NAME));
                }

            try {
                for(AlbumObject ao : context.getExplorer().explorer.getSelectedAlbumObjects())
                    saveState(excluded, ao);
                }
            catch (FileNotFoundException ex) {
                Debug.showFriendlyErrorDialog(context.getFrame(), ex);
                }
            });
        return menuItem;
    }

    private void saveState(Set<String> state, AlbumObject ao) throws FileNotFoundException {
        AlbumObjectProperties props = ao.getProperties();
        // An empty set removes the key instead of storing an empty set.
        if (state.isEmpty())
            props.remove(EXCLUDED_FILTERS_KEY);
        else
            props.put(EXCLUDED_FILTERS_KEY, state);
        // If a save throws, the listener's loop stops and the later selected objects keep their
        // old state.
        props.save(false);
    }
    
}
