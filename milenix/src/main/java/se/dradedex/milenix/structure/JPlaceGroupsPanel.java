/*
 * Builds the editor for place-grouping patterns, with country, region and place rows each holding
 * a combo box and a pattern field, plus six preset buttons. The combo boxes and fields come from
 * AbstractGroupsPanel as groups and patterns. Each preset fills in all three rows through
 * setOptions. createSampleModel turns the current patterns into a preview tree over a fixed set of
 * sample places, which the superclass shows in the tree passed to the constructor.
 */
package se.dradedex.milenix.structure;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PlaceService;
import se.dradedex.util.annotations.Text;

public class JPlaceGroupsPanel extends AbstractGroupsPanel {

  @SuppressWarnings( "serial" )
  private final JPanel presetsPanel = new JRespectingPanel( new MigLayout( "insets 0, wrap2", "[fill][fill]" ) );
  /**
   * Created on the first call to createSampleModel and reused after that.
   */
  private List<PlaceService.Place> samples;
  @Text( "effects.presets" )
  JLabel presetsLabel = new JRespectingLabel();

  public JPlaceGroupsPanel( JTree samplesTree ) {
    super( samplesTree, 

        new JRespectingComboBox<>( CountryOptions.values() ),
        new JRespectingComboBox<>( RegionOptions.values() ),
        new JRespectingComboBox<>( PlaceOptions.values() ) );
    init();
  }

  private void init() {
    Msg.setTexts( this );

    // Each row fills four cells: 3 + 1, then strut + 2 + 1, then strut spanning 2 + 1 + 1, so each
    // lower row is indented further.
    setLayout( new MigLayout( "insets 5, wrap 4", "[][][][]" ) );

    setBorder( new TitledBorder( Msg.get( "ui.groups" ) ) );

    add( groups[0], "span 3, growx" );
    add( patterns[0] );

    add( Box.createHorizontalStrut( 16 ) );

    add( groups[1], "growx, span 2" );
    add( patterns[1] );

    add( Box.createHorizontalStrut( 32 ), "span 2" );

    add( groups[2], "growx" );
    add( patterns[2] );

    // Presets label and buttons
    presetsLabel.setFont( presetsLabel.getFont().deriveFont( Font.BOLD ) );
    // The label sits alone on its row, and the presets panel below it spans all four columns.
    add( presetsLabel, "wrap 4" );
    presetsPanel.add( new JButton( placeAndRegionPreset ) );
    presetsPanel.add( new JButton( countriesPreset ) );
    presetsPanel.add( new JButton( regionPlacePreset ) );
    presetsPanel.add( new JButton( regionsPreset ) );
    presetsPanel.add( new JButton( countryRegionPlacePreset ) );
    presetsPanel.add( new JButton( placesPreset ) );
    add( presetsPanel, "growx, growy, span 4" );
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void setPresetsEnabledState() {
    // All six preset actions follow the enabled state of presetsPanel.
    countryRegionPlacePreset.setEnabled( presetsPanel.isEnabled() );
    regionPlacePreset.setEnabled( presetsPanel.isEnabled() );
    placeAndRegionPreset.setEnabled( presetsPanel.isEnabled() );
    regionsPreset.setEnabled( presetsPanel.isEnabled() );
    countriesPreset.setEnabled( presetsPanel.isEnabled() );
    placesPreset.setEnabled( presetsPanel.isEnabled() );
  }

  @Override
  protected TreeNodeImpl createSampleModel( List<String> patternGroups ) {
    // The root's label is empty and each sample place adds one path beneath it.
    TreeNodeImpl root = new TreeNodeImpl( "" );
  
    if (samples == null)
      samples = generateSamples();

    for ( PlaceService.Place place : samples ) {
      TreeNodeImpl parent = root;
      // Matching labels reuse the existing child, so if a pattern gives both London samples the
      // same text they share one node and deeper levels branch under it.
      for ( String pattern : patternGroups ) {
        if ( pattern.length() > 0 ) {
          try {
            PlaceFormat formatter = new PlaceFormat( pattern );
            String placePart = formatter.format( place );
            TreeNodeImpl node = parent.getChild( placePart );
            if ( node == null ) {
              node = new TreeNodeImpl( placePart );
              parent.addChild( node );
            }
            parent = node;
          }
          catch ( IllegalArgumentException e ) {
            // invalid pattern, skip it
          }
        }
      }
    }
    return root;
  }

  /**
   * Fixed sample places with two per city for two of the cities, so the preview shows shared
   * parent nodes.
   */
  private List<PlaceService.Place> generateSamples() {
    List<PlaceService.Place> samples = new ArrayList<>();
    samples.add( new PlaceService.Place( "Kensington", "London", "GB" ) );
    samples.add( new PlaceService.Place( "Picadilly", "London", "GB" ) );
    samples.add( new PlaceService.Place( "Central Park", "New York", "US" ) );
    samples.add( new PlaceService.Place( "Bronx", "New York", "US" ) );
    samples.add( new PlaceService.Place( "Brandenburger Tor", "Berlin", "DE" ) );
    return samples;
  }

  @Text( "preset.countryRegionPlace" )
  private Action countryRegionPlacePreset = new AbstractAction() {
    @Override
    public void actionPerformed( ActionEvent e ) {
      setOptions( CountryOptions.LONG_COUNTRY, RegionOptions.REGION, PlaceOptions.PLACE );
    }
  };

  @Text( "preset.regionPlace" )
  private Action regionPlacePreset = new AbstractAction() {
    @Override
    public void actionPerformed( ActionEvent e ) {
      setOptions( CountryOptions.NONE, RegionOptions.REGION, PlaceOptions.PLACE );
    }
  };

  @Text( "preset.place-region" )
  private Action placeAndRegionPreset = new AbstractAction() {
    @Override
    public void actionPerformed( ActionEvent e ) {
      // Uses only the custom region row, placing place and region text in one folder level.
      setOptions( CountryOptions.NONE, RegionOptions.CUSTOM, PlaceOptions.NONE );
      patterns[1].setText( "ppp, rrr" );
    }
  };

  @Text( "preset.countries" )
  private Action countriesPreset = new AbstractAction() {
    @Override
    public void actionPerformed( ActionEvent e ) {
      setOptions( CountryOptions.LONG_COUNTRY, RegionOptions.NONE, PlaceOptions.NONE );
    }
  };

  @Text( "preset.regions" )
  private Action regionsPreset = new AbstractAction() {
    @Override
    public void actionPerformed( ActionEvent e ) {
      setOptions( CountryOptions.NONE, RegionOptions.REGION, PlaceOptions.NONE );
    }
  };

  @Text( "preset.places" )
  private Action placesPreset = new AbstractAction() {
    @Override
    public void actionPerformed( ActionEvent e ) {
      setOptions( CountryOptions.NONE, RegionOptions.NONE, PlaceOptions.PLACE );
    }
  };

}
