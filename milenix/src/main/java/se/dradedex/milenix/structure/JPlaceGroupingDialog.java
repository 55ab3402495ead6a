/*
 * Lets the user file selected album objects into nested folders built from each object's
 * geographic place, one folder level per non-empty pattern from groupsPanel. Pressing OK starts a
 * SwingWorker that records an undo edit, then group() reads metadata, sorts the objects by camera
 * date and passes each to processObject, which finds or creates the folder path and moves the
 * object there. A shared ProgressMonitor and the processed counter track both passes, and
 * cancelling or hiding the dialog aborts the run. The patterns entered are kept in a static field
 * and restored the next time the dialog is built.
 */
package se.dradedex.milenix.structure;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.PlaceService;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Text;

public class JPlaceGroupingDialog extends JOrganizeDialog {

  /**
   * Shared by every instance: written when a dialog is hidden and read by okAction's initializer,
   * so it stays null until the first dialog has been hidden.
   */
  private static List<String> patternGroups;

  /**
   * Counts objects for which geolocService returned no place; done() reports it to the user if it
   * is non-zero.
   */
  int skipped = 0;
  protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

  @Text( "ui.example" )
  private final JLabel exampleLabel = new JLabel();

  @Override
  public void setVisible( boolean visible ) {
    super.setVisible( visible );
    if ( ! visible ) {
      // just remember the patterns entered so they get preset the next time it's shown
      patternGroups = groupsPanel.getPatternGroups();
    }
  }

  /**
   * Does nothing when objects is null, so no monitor is shown at all.
   */
  public void group( List<AlbumObject> objects, AlbumObject dest ) throws IOException, PermissionException, InterruptedException {
    if ( objects != null ) {
      ArrayList<AlbumObject> list = new ArrayList<AlbumObject>();
      processed = 0;
      monitor = new ProgressMonitor( this, Msg.get( "engine.readingMetadataInfo" ), null, 1, counters.getFileCount() );
      // The first pass runs under a metadata-reading monitor; toList fills list and is given a
      // callback that reads each object's metadata.
      toList( objects, list, ao -> ao.getMetadata() );

      // Process files in chronological order according to date taken.
      list.sort( ( o1, o2 ) -> {
        long d1 = getCameraDate( o1 );
        long d2 = getCameraDate( o2 );
        if ( d1 == d2 )
          return 0;
        return d1 > d2 ? 1 : -1;
      } );

      // The counter and monitor are reset so the grouping pass reports its own progress from the
      // start.
      processed = 0;
      monitor = new ProgressMonitor( this, Msg.get( "ui.grouping" ), null, 1, counters.getFileCount() );
      for ( AlbumObject ao : list )
        processObject( ao, dest );
    }
  }

  /**
   * A camera date of 0 is treated as missing, and the file's last-modified time is used in its
   * place.
   */
  private static long getCameraDate( AlbumObject ao ) {
    long cameraDate = ao.getCameraDate();
    return cameraDate != 0 ? cameraDate : ao.getLastModified();
  }

  private void processObject( AlbumObject ao, AlbumObject parent ) throws IOException, PermissionException {
    // dest keeps the top-level target while parent walks down one folder per pattern.
    AlbumObject dest = parent;
    PlaceService.Place place = geolocService.getPlace( ao );
    // Objects without a place return early, so they neither advance the progress nor reach the
    // cancel check.
    if ( place == null ) {
      skipped++;
      return;
    }

    for ( String pattern : groupsPanel.getPatternGroups() ) {
      if ( pattern.length() > 0 ) {
        PlaceFormat formatter = new PlaceFormat( pattern );
        String part = formatter.format( place );
        AlbumObject folder = parent.getChild( part );
        if ( folder == null ) {
          // Only folders created directly under the top level use insertIndex. It is incremented
          // each time, so with insertIndex 4 the first new folder goes to 4 and the next to 5,
          // keeping them in creation order.
          if (parent == dest)
            folder = parent.createFolder(insertIndex++, part);
          else
            folder = parent.createFolder(part);
        }
        parent = folder;
      }
    }

    // An object whose file already sits in the target folder is left alone but still counts as
    // processed.
    if ( ! ao.getFile().getParentFile().equals( parent.getFile() ) ) {

      AlbumObject oldParent = ao.getParent();
      AlbumObject existing = parent.getChild( ao.getName() );
      // A same-named duplicate in the target is deleted rather than moved; otherwise getUniqueName
      // avoids overwriting a different file that has the same name.
      if ( existing != null && isDuplicate( existing, ao ) ) {
        System.out.println( Msg.get( "edit.deletingDuplicateFile", ao ) );
        ao.delete();
      }
      else
        move( ao, parent, parent.getUniqueName( ao.getName() ) );

      // oldParent was read before the move, so it names the folder the object just left.
      if ( deleteEmptyFolders.isSelected() && oldParent.getChildren().isEmpty() ) {
        try {
          treeDeleteEmpty( oldParent, dest );
        }
        catch ( IOException | PermissionException ex ) {
          System.err.println( ex.getMessage() );
        }
      }

    }
    monitor.setProgress( ++processed );
    monitor.setNote( ao.getName() );
    // check to see if the user pressed cancel or closed the window
    if ( monitor.isCanceled() || ! isVisible() )
      throw new OperationAbortedException();
  }

  /** Sample tree that refreshes its content when the language changes. */
  private class MultilingualTree extends JTree implements Multilingual {

    @Override
    public Dimension getPreferredSize() {
      return new Dimension( 130, 200 );
    }

    @Override
    public void languageUpdated() {
      groupsPanel.updateSample();
    }

    private MultilingualTree() {
      setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
    }

  }
  /**
   * Declared before groupsPanel, which needs the tree, and both come before okAction, whose
   * initializer uses groupsPanel.
   */
  private MultilingualTree tree = new MultilingualTree();
  private JPlaceGroupsPanel groupsPanel = new JPlaceGroupsPanel( tree );

  private PlaceService geolocService = PlaceService.getInstance();

  public JPlaceGroupingDialog( MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest,
      int insertIndex ) {
    super( window, Msg.get( "edit.groupByPlace" ), selectedObjects, dest, insertIndex );
    init();
  }

  @Override
  protected void init() {
    groupsPanel.addPropertyChangeListener( "patternGroups", evt -> validate() );

    Msg.maintainTranslated( this );

    Box topContent = Box.createHorizontalBox();
    topContent.add( groupsPanel );

    ControlPanel eastPanel = new ControlPanel();
    eastPanel.add( exampleLabel );
    eastPanel.add( "br hfill vfill", new JScrollPane( tree ) );

    topContent.add( eastPanel );

    Box content = Box.createVerticalBox();
    groupsPanel.setAlignmentY( 0.5f ); // Center vertically
    content.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );
    content.add( topContent );
    content.add( deleteEmptyFolders );
    add( content );

    // The superclass init runs only after this dialog's content has been added.
    super.init();
  }

  @Override
  protected Action getOkAction() {
    return okAction;
  }

  private final Action okAction = new AbstractAction( Msg.get( "edit.processNObjects", "-----" ) ) {

    {
      // Restores the patterns from the last use of the dialog; the action starts disabled.
      if ( patternGroups != null )
        groupsPanel.setPatternGroups( patternGroups );
      setEnabled( false );
    }

    @Override
    public void setEnabled( boolean enabled ) {
      super.setEnabled( enabled );
      // The label shows the real file count only once the action is enabled; until then it keeps
      // the placeholder.
      if (enabled)
        putValue( Action.NAME, Msg.get( "edit.processNObjects", counters.getFileCount() ) );
    }

    /**
     * This method is executed on the EDT so it needs to be wrapped in a worker if
     * it can take time.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
      Tracer.getInstance().trace( "Group by place" );
      // it shouldn't be possible to press 'OK' again if clicked once
      setEnabled( false );
      SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

        @Override
        protected Void doInBackground() throws Exception {
          // The edit is registered before any file is touched, so every change made by group()
          // belongs to it.
          UndoHandler.getInstance().undoableEditHappened( this, groupEdit );
          group( selectedObjects, destinationFolder );
          return null;
        }

        @Override
        protected void done() {
          // done() closes the edit and refreshes the view before calling get(), so this cleanup
          // also runs after a failure or a cancel.
          groupEdit.end();
          UndoHandler.getInstance().update();
          window.albumExplorer.redraw();
          try {
            logSave( destinationFolder );
            organizingDone();
            get(); // Will trigger an exception if there was one
            setVisible( false );
            if ( skipped > 0 )
              JOptionPane.showMessageDialog( window, Msg.get( "ui.missingLocationMessage", skipped ),
                  Msg.get( "edit.groupByPlace" ), JOptionPane.INFORMATION_MESSAGE );
          }
          catch ( InterruptedException e ) {
            // Will not happen since we are done
          }
          catch ( ExecutionException ex ) {
            Throwable cause = ex.getCause();
            // A cancel surfaces as OperationAbortedException and is dropped without an error
            // dialog.
            if (!(cause instanceof OperationAbortedException))
              Debug.showErrorDialog( JPlaceGroupingDialog.this, cause );
          }
          // Reached on success, error and cancel alike, so OK becomes usable again.
          setEnabled( true );
        }

      };
      worker.execute();
    }
  };

}
