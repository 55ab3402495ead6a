/*
 * Settings panel that chooses how the current root folder's structure is shown: mirror the
 * existing folders, flat, alphabetical or calendar. The chosen option is saved as a Transformer
 * under the "transformer" property of the root folder. Radio-button changes go through a
 * StateMonitor to updateExample, which redraws the example tree and, except for calendar, saves at
 * once; calendar saves when the date groups panel reports new patterns. A "rootFolder" listener
 * loads the stored transformer back into the controls, and the updatingUI flag stops those updates
 * from being written back.
 */
package se.dradedex.milenix.structure;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.JSettingsWindow;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JStructurePanel extends ControlPanel {

  private final JSettingsWindow parent;
  @Icon( "16x16/lightbulb.svg" )
  @Text( "structure.info" )
  JLabel structureInfoLabel = new WrappableJLabel();
  @Text( "structure.mirrorExisting" )
  @ToolTipText( "structure.mirrorExistingToolTip" )
  private JRadioButton mirrorExisting = new JRadioButton("", true);
  @Text( "structure.flat" )
  @ToolTipText( "structure.flatToolTip" )
  private JRadioButton flat = new JRadioButton();
  @Text( "structure.alphabetical" )
  @ToolTipText( "structure.alphabeticalToolTip" )
  private JRadioButton alphabetical = new JRadioButton();
  @Text( "structure.calendar" )
  @ToolTipText( "structure.calendarToolTip" )
  private JRadioButton calendar = new JRadioButton();

  private JLabel description = new JLabel();
  /**
   * Radio group holding the four structure options; the instance initializer below adds each of
   * them.
   */
  private ButtonGroup structure = new ButtonGroup();

  {
    structure.add( mirrorExisting );
    structure.add( flat );
    structure.add( alphabetical );
    structure.add( calendar );
  }

  @Text( "ui.example" )
  private JLabel exampleLabel = new JLabel();
  /**
   * Set while controls are being loaded from a root folder, so saveStateIfChanged ignores the
   * change events that this causes.
   */
  private boolean updatingUI = false;

  /**
   * Set only by the "rootFolder" listener; while it is null nothing is saved.
   */
  private AlbumObject rootFolder; // currently selected root folder

  /** Sample tree that refreshes its content when the language changes. */
  private class MultilingualTree extends JTree implements Multilingual {

    @Override
    public Dimension getPreferredSize() {
      return new Dimension( 130, 200 );
    }

    @Override
    public void languageUpdated() {
      updateExample();
    }

    private MultilingualTree() {
      setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
    }

  }
  private MultilingualTree tree = new MultilingualTree();
  private JDateGroupsPanel groupsPanel = new JDateGroupsPanel( tree );

  /**
   * Update the example tree with the treenode names provided.
   * 
   * @param nodeNames The names of the nodes to be displayed in the example tree.
   */
  private void populateTreeWith( String[] nodeNames ) {
    // The root is a DummyNode and each name becomes one of its direct children.
    DefaultMutableTreeNode root = new DummyNode();

    for ( String s : nodeNames ) {
      DummyNode node = new DummyNode( s );
      root.add( node );
    }
    tree.setModel( new DefaultTreeModel( root ) );

    // Expand all the rows.
    for ( int i = 0; i < tree.getRowCount(); i++ )
      tree.expandRow( i );
  }

  private void updateExample() {
    // Show the example tree depending on the selected structure transformer
    // option.
    if ( calendar.isSelected() ) {
      // In calendar mode the date groups panel draws the preview, and saving happens through its
      // "patternGroups" listener.
      groupsPanel.updateSample();
    }
    else {
      if ( flat.isSelected() ) {
        // The flat example is a root with no children.
        DefaultMutableTreeNode root = new DummyNode();

        tree.setModel( new DefaultTreeModel( root ) );
      }
      else if ( alphabetical.isSelected() ) {
        populateTreeWith( new String[] { "A", "B", "C" } );
      }
      else {
        populateTreeWith( new String[] { "Nature", "Street", "Macro", "Sports" } );
      }

      // If the calendar panel is not in use save the state immediately.
      saveStateIfChanged();
    }
  }

  /**
   * Returns null when no button in the group is selected.
   */
  private AbstractButton getSelectedButton( ButtonGroup bg ) {
    for ( Enumeration<AbstractButton> e = bg.getElements(); e.hasMoreElements(); ) {
      AbstractButton b = e.nextElement();
      if ( b.isSelected() )
        return b;
    }
    return null;
  }

  public JStructurePanel( JSettingsWindow parent ) {
    this.parent = parent;
    init();
  }

  private void init() {

    Msg.maintainTranslated( this );

    JPanel mainPanel = new JPanel();

    Border title = new TitledBorder( Msg.get( "structure.title" ) );
    Border inner = BorderFactory.createEmptyBorder( 8, 8, 8, 8 );
    mainPanel.setBorder( BorderFactory.createCompoundBorder( title, inner ) );

    // A pattern change revalidates the panel and saves, and the save returns early unless calendar
    // is the selected option.
    groupsPanel.addPropertyChangeListener( "patternGroups", evt -> {
      validate();
      saveStateIfChanged();
    } );

    // Listen to change in structure button selections and update state.
    new StateMonitor() {
      @Override
      public void onChange() {
        // Shows the selected button's tooltip as the description text.
        AbstractButton sel = getSelectedButton( structure );
        if ( sel != null )
          description.setText( sel.getToolTipText() );

        updateExample();
      }
    }.add( mirrorExisting ).add( flat ).add( alphabetical ).add( calendar ).done();

    mainPanel.setLayout( new BorderLayout() );

    ControlPanel eastPanel = new ControlPanel();
    eastPanel.add( exampleLabel );
    eastPanel.add( "br hfill vfill", new JScrollPane( tree ) );

    mainPanel.add( eastPanel, BorderLayout.EAST );

    Box centerPanel = Box.createVerticalBox();

    Box buttons = Box.createHorizontalBox();

    buttons.setAlignmentX( 0f ); // left align boxes
    buttons.add( mirrorExisting );
    buttons.add( flat );
    buttons.add( alphabetical );
    buttons.add( calendar );

    centerPanel.add( buttons );

    centerPanel.add( Box.createVerticalStrut( 8 ) );
    centerPanel.add( description );

    centerPanel.add( Box.createVerticalStrut( 20 ) );
    centerPanel.add( groupsPanel );
    centerPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 5 ) );

    mainPanel.add( centerPanel, BorderLayout.CENTER );

    add( "br", structureInfoLabel );

    add( "p hfill vfill", mainPanel );

    ComponentUtilities.whenSelectedEnable( calendar, groupsPanel );

    // Update from data if root folder changes.
    parent.parent.addPropertyChangeListener( "rootFolder", evt -> {
      updatingUI = true; // Do this to prevent listeners on the controls to write meta info when updating the UI.

      rootFolder = (AlbumObject) evt.getNewValue();
      if ( rootFolder != null ) {
        // A transformer of a type not listed below leaves the current selection as it was.
        Transformer transformer = (Transformer) rootFolder.getProperties().get( "transformer" );
        if ( transformer == null ) {
          mirrorExisting.setSelected( true );
        }
        else if ( transformer instanceof FlattenTransformer ) {
          flat.setSelected( true );
        }
        else if ( transformer instanceof AlphabeticalTransformer ) {
          alphabetical.setSelected( true );
        }
        else if ( transformer instanceof CalendarTransformer ) {
          calendar.setSelected( true );
          CalendarTransformer calTrans = (CalendarTransformer) transformer;
          // Calendar is the only option that carries more state, its pattern groups, which are
          // copied into the groups panel.
          groupsPanel.setPatternGroups( calTrans.getPatternGroups() );
        }
      }
      else {
        mirrorExisting.setSelected( true );
      }

      updatingUI = false;
    } );

  }

  /**
   * Builds the transformer for the selected option and stores the properties only when it differs
   * from the saved one by equals.
   */
  public void saveStateIfChanged() {
    if ( ! updatingUI && rootFolder != null ) { // Only write meta info if initialized with a folder and not updating the UI.
      AlbumObjectProperties props = rootFolder.getProperties();
      Transformer oldTransformer = (Transformer) props.get( "transformer" ); // Could be null
      if ( mirrorExisting.isSelected() ) {
        // Mirroring means having no transformer, so a missing property means there is nothing to
        // write.
        if ( oldTransformer == null )
          return;
        props.remove( "transformer" );
      }
      else {
        if ( flat.isSelected() ) {
          Transformer newTransformer = new FlattenTransformer();
          if ( newTransformer.equals( oldTransformer ) ) // Verify that the transformer has changed
            return;
          props.put( "transformer", newTransformer );
        }
        else if ( alphabetical.isSelected() ) {
          Transformer newTransformer = new AlphabeticalTransformer();
          if ( newTransformer.equals( oldTransformer ) ) // Verify that the transformer has changed
            return;
          props.put( "transformer", newTransformer );
        }
        else {
          // Any option other than mirror, flat or alphabetical is treated as calendar, using the
          // panel's current patterns.
          CalendarTransformer calTrans = new CalendarTransformer();
          calTrans.setPatternGroups( groupsPanel.getPatternGroups() );
          if ( calTrans.equals( oldTransformer ) ) // Verify that the transformer has changed
            return;
          props.put( "transformer", calTrans );
        }
      }
      try {
        // Storing the properties is the only step that can fail here; an error is shown in a
        // dialog and the in-memory properties keep the new value.
        props.store( true );
      }
      catch ( IOException ex ) {
        Debug.showFriendlyErrorDialog( this, ex );
      }
    }
  }

}
