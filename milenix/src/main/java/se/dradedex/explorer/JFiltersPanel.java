/*
 * Builds a side panel of image-filter buttons, with undo and redo buttons at the bottom, for a
 * JEditPanel. The filter buttons come from the class names listed by FilterPluginList. Each button
 * loads and creates its filter class through Main's class loader once to get its label, icon and
 * tooltip, then again on each click to hand a new instance to the edit panel. Undo and redo work
 * on the edit panel's filter manager, and their enabled state follows isUndoPossible and
 * isRedoPossible.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.JHeadingPanel;
import se.dradedex.component.JSiteButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.FilterPluginList;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Main;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;

/**
 * Shows the available image filters, and undo/redo buttons.
 */
public class JFiltersPanel extends JPanel {
	/**
	 * Name for card layout.  
	 */
	public static final String NAME = "filtersPanel";
	
    /**
     * Horizontal padding in pixels. 
     */
    private static final int FILTERS_LIST_PADDING = 6;
	
    /**
     * Preferred button size.
     */
    private static Dimension buttonSize = new Dimension(96, 34);
	
	/**
	 * A reference to the JEditPanel this panel controls.
	 */
	private final JEditPanel context;
	
	/**
	 * Undo button.
	 */
	private JButton undoButton;
	
	/**
	 * Redo button.
	 */
	private JButton redoButton;
	
	/**
	 * Panel with list of filters.
	 */
	private JFilterListPanel filters;
	
	/**
	 * Panel with undo/redo buttons.
	 */
	private JPanel undoRedoPanel;
	
	/**
	 * Heading panel.
	 */
	private JHeadingPanel headingPanel;
	
	/**
	 * Default constructor.
	 * @param context reference to the JEditPanel this panel controls
	 */
	public JFiltersPanel(JEditPanel context) {
		super(new BorderLayout());
		this.context = context;
		// context is assigned before init because the listeners created there read it.
		init();
	}
	
	/**
	 * Initializes the panel.
	 */
	private void init() {
		setBorder(BorderFactory.createEmptyBorder(0, FILTERS_LIST_PADDING, 0, FILTERS_LIST_PADDING));
		
		headingPanel = new JHeadingPanel(Msg.get("edit.filtersHeading"));
		add(headingPanel, BorderLayout.NORTH);
		
		filters = new JFilterListPanel();
		// Buttons never scroll sideways; only vertical scrolling appears when the list is taller
		// than the panel.
		JScrollPane filtersScroll = new JScrollPane(filters, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		filtersScroll.setBorder(null);
		add(filtersScroll, BorderLayout.CENTER);
		
		undoRedoPanel = new JPanel(new RiverLayout());
		
		undoButton = new JButton(Msg.get("edit.undo"), Icons.getIcon("small.undo"));
		undoButton.setToolTipText(Msg.get("edit.undoToolTip"));
		undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing when the filter manager has no filters in its list. Otherwise it
				// hands the image to the filter before undoing, saves the changed filter list, and
				// redraws the image. It then passes true to re-check both buttons, so each
				// reflects only whether a further step is possible.
				if(context.filterManager.hasFiltersInList()) {
					try {
						context.setImageInFilter();
						context.filterManager.undo();
						context.saveFilters();
						context.updateImage(false);
						setUndoRedoEnabled(true);
						context.requestFocusInWindow();
					} catch(IOException ex) {
                        // An IOException from any step skips the remaining steps and shows an
                        // error dialog.
                        Debug.showErrorDialog(JFiltersPanel.this, ex);
                    }
				}
			}
		});
		
		redoButton = new JButton(Msg.get("edit.redo"), Icons.getIcon("small.redo"));
		redoButton.setToolTipText(Msg.get("edit.redoToolTip"));
		redoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same sequence as undo, with redo in place of undo.
				if(context.filterManager.hasFiltersInList()) {
					try {
						context.setImageInFilter();
						context.filterManager.redo();
						context.saveFilters();
						context.updateImage(false);
						setUndoRedoEnabled(true);
						context.requestFocusInWindow();
					} catch(IOException ex) {
                        Debug.showErrorDialog(JFiltersPanel.this, ex);
                    }
				}
			}
		});
		
		undoRedoPanel.add("br center", undoButton);
		undoRedoPanel.add(redoButton);
		add(undoRedoPanel, BorderLayout.SOUTH);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Disabling always disables both buttons, but enabling turns each on only if the filter
		// manager reports that step as possible.
		setUndoRedoEnabled(enabled);
		
		// Only the direct children of the list panel, the filter buttons, are changed.
		for(Component component : filters.getComponents()) {
			component.setEnabled(enabled);
		}
	}

	void setUndoRedoEnabled(boolean isImage) {
		// For example, with isImage true, undo possible and redo not, undo is enabled and redo
		// disabled. With isImage false, both are disabled whatever the manager reports.
		undoButton.setEnabled(isImage && context.filterManager.isUndoPossible());
		redoButton.setEnabled(isImage && context.filterManager.isRedoPossible());
	}
	
    private class JFilterListPanel extends JPanel {
        public JFilterListPanel() {
        	List<String> filters = FilterPluginList.getInstance().getFilterClasses();
            setLayout(new RiverLayout(0, 1));
            // leftmost flips on every name, even when that button fails to build, so constraints
            // alternate by list position. For names A, B and C, A gets "br", B "tab" and C "br".
            boolean leftmost = true;
            for(String filterName : filters) {
                try {
                    add(leftmost ? "br" : "tab", new FilterButton(this, filterName));
				} catch (InstantiationException ex) {
                    // A failed filter shows a dialog, and the loop goes on with the next name.
                    Debug.showErrorDialog(this, ex);
				} catch (IllegalAccessException ex) {
                    Debug.showErrorDialog(this, ex);
				} catch (ClassNotFoundException ex) {
                    Debug.showErrorDialog(this, ex);
				}
                leftmost = !leftmost;
            }
        }
    }
    
    private class FilterButton extends JSiteButton {
        private final String filterName;
        
        public FilterButton(JFilterListPanel filtersList, String filterName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
            this.filterName = filterName;
            // This instance is used only to read the button's text, icon and tooltip.
            MileNixImageFilter filter = getFilter();
            if(Platform.isMac()) {
                // On Mac the font is one point smaller.
                setFont(getFont().deriveFont(getFont().getSize2D() - 1f));
            }
            setText(filter.getProperties().getShortName());
            setIcon(filter.getProperties().getIcon());
            setBorderPainted(false);
            setBackground(MileNixColor.darken(SystemColor.control, 18));
            setFocusable(false);
            // The tooltip falls back to the short name when the description is null or empty.
            if(filter.getProperties().getDescription() != null && !filter.getProperties().getDescription().equals("")) {
                setToolTipText(filter.getProperties().getDescription());
            } else {
                setToolTipText(filter.getProperties().getShortName());
            }
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
					try {
						// Every click creates a new filter instance, so no filter object is shared
						// between uses. A class that fails to load or instantiate shows a dialog
						// instead.
						context.useFilter(getFilter());
					} catch (InstantiationException ex) {
                        Debug.showErrorDialog(FilterButton.this, ex);
					} catch (IllegalAccessException ex) {
                        Debug.showErrorDialog(FilterButton.this, ex);
					} catch (ClassNotFoundException ex) {
                        Debug.showErrorDialog(FilterButton.this, ex);
					}
                }
            });
        }
        
        /**
         * Loads the named class with the class loader from Main and creates it with its
         * no-argument constructor; a class that is not a MileNixImageFilter fails with
         * ClassCastException.
         */
        public MileNixImageFilter getFilter() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
            // Load class through MileNix's class loader
            ClassLoader cl = Main.getMileNixClassLoader();
            return (MileNixImageFilter)cl.loadClass(filterName).newInstance();
        }
    }
}
