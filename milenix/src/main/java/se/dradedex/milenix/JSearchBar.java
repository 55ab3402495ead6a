/*
 * Shows a modal panel with a rounded, icon-decorated text field that drives a SearchSupport. Each
 * time the panel is shown, it rebuilds the provider list from the frame's settings windows,
 * project targets and, if the config allows, album objects, and then gives the field focus. Losing
 * focus or pressing Escape closes the panel. Accepting a list item also closes it first, and the
 * selection is then handled on a later turn of the event loop.
 */
package se.dradedex.milenix;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.UsageCounters;

import se.dradedex.component.JIconTextField;
import se.dradedex.component.JModalPanel;
import se.dradedex.component.search.AlbumObjectTarget;
import se.dradedex.component.search.ProjectTarget;
import se.dradedex.component.search.SearchSupport;
import se.dradedex.component.search.Target;
import se.dradedex.component.search.UITarget;
import se.dradedex.util.LambdaAction;

/**
 * A search bar that pops up when the user activates the global search function.
 *
 */
public class JSearchBar extends JModalPanel<MileNixFrame>
{
    /**
     * The field paints its own rounded background and outline, because the normal border painting
     * is switched off below.
     */
    private JIconTextField searchField =
        new JIconTextField(16)
        {
            // Used as both arc width and arc height for the fill and for the outline.
            int radius = 32;
            
            {
                // Non-opaque so the corners outside the rounded shape show the parent; the empty
                // border still gives 14 px of padding around the icon and text.
                setOpaque(false);
                setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
            }
            @Override
            protected void paintComponent(Graphics g)
            {
                // Work on a copy so the antialiasing hint and translations do not carry over to
                // super.paintComponent, which receives the untouched g.
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
                
                g2.setColor(getBackground());
                // The fill is shifted by one pixel and shrunk by two so it stays inside the
                // bounds. The outline is then drawn at a net offset of half a pixel with the same
                // size.
                g2.translate(1, 1);
                g2.fillRoundRect(0, 0, getWidth() - 2, getHeight() - 2, radius, radius);
                g2.translate(-.5, -.5);
                g2.setColor(MileNixColor.imageBorder);
                g2.drawRoundRect(0, 0, getWidth() - 2, getHeight() - 2, radius, radius);
                
                g2.dispose();
                
                // Text and icon are painted last, on top of the rounded background.
                super.paintComponent(g);
            }
            
            
            // Painting nothing keeps the empty border's insets while the visible outline comes
            // from paintComponent.
            @Override
            protected void paintBorder(Graphics g)
            {
            }
        };
    
    
    /**
     * Created once in the constructor; only its providers change between showings.
     */
    private SearchSupport searchSupport;
    
    public JSearchBar(final MileNixFrame window)
    {
        super(window);
        
        searchField.setIcon(Icons.toolbar("btn-view"));
        searchField.setFont(searchField.getFont().deriveFont(20f));
        // Clicking anywhere else dismisses the bar.
        searchField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                close();
            }
        });        
        
        // Escape is bound through the field's own input and action maps, so it works while the
        // field has focus.
        searchField.getInputMap()
            .put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
                "closeSearchBar");
        searchField.getActionMap()
            .put("closeSearchBar", new LambdaAction<>(() -> close()));
        
        
        searchSupport = new SearchSupport(searchField)
            {
                @Override
                protected void acceptedListItem(InputEvent ie, Target selected)
                {
                    // Only accepted items increase the usage counter. The super call inside the
                    // lambda still runs SearchSupport's own handling.
                    JSearchBar.this.close();
                    // Run later, after the search bar is closed
                    SwingUtilities.invokeLater(() ->
                    {
                        UsageCounters.increase("searchSupport");
                        super.acceptedListItem(ie, selected);
                    });
                }
            };
        
        add(searchField);
        
        validate();
    }

    @Override
    public void setVisible(boolean flag)
    {
        super.setVisible(flag);
        
        if (flag)
        {
            // A fresh empty list drops the providers of the previous showing, so they are not
            // added twice when the bar is reopened.
            searchSupport.setProviders(new ArrayList<>());
            searchSupport.addProvider(new UITarget.Provider(window.mainSettingsPanel));
            searchSupport.addProvider(new UITarget.Provider(window.settingsWindow));
            searchSupport.addProvider(new UITarget.Provider(window.preferencesWindow));
            searchSupport.addProvider(new UITarget.Provider(window.shareWindow));
            searchSupport.addProvider(new UITarget.Provider(window.publishWizard));
            
            searchSupport.addProvider(new ProjectTarget.Provider());
            // Album objects are searchable only while the config enables their indexing.
            if (Config.getConfig().isIndexAlbumObjects())
            {
                searchSupport.addProvider(new AlbumObjectTarget.Provider());
           }
            
            // Focus lets typing start at once; the focus listener above then closes the bar when
            // focus leaves.
            searchField.requestFocusInWindow();
        }
    }

}
