/*
 * A modal dialog that asks for a new album's name and parent location. OK makes the folder if it
 * is missing, closes the dialog, makes that folder the window's current project and saves the
 * project file inside it. Any files given earlier through setFiles are then handed to the explorer
 * with the chosen add behavior. Labels and actions get their texts from @Text keys, and the
 * constructor registers the dialog with Msg.maintainTranslated.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.dradedex.component.RiverLayout;
import se.dradedex.util.annotations.Text;

/**
 * Asks for the name and location of a new album project, creates its folder and makes it the
 * current project. Files given with {@link #setFiles} (dropped or received) are then added to the
 * new album.
 */
public class JNewProjectDialog extends JDialog {

  private final MileNixFrame window;
  private List<File> files = new ArrayList<File>();
  /**
   * Starts as the configured add behavior; setFiles replaces it together with the files.
   */
  private int dropAction = Config.getConfig().getFileAddBehavior().getAction();

  @Text(value = "newproject.albumName", postfix = ":")
  JLabel albumNameLabel = new JLabel();
  JTextField albumName = new JTextField(Msg.get("newproject.defaultName"), 24);
  @Text(value = "ui.location", postfix = ":")
  JLabel locationLabel = new JLabel();
  JTextField location = new JTextField(Config.getConfig().getMyAlbumsLocation(), 24);

  @Text(value = "newproject.browse", postfix = "...")
  Action browseAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      // The chooser opens at the typed location and accepts only directories; the chosen one's
      // absolute path replaces the field.
      JFileChooser chooser = new JFileChooser(location.getText());
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (chooser.showOpenDialog(JNewProjectDialog.this) == JFileChooser.APPROVE_OPTION)
        location.setText(chooser.getSelectedFile().getAbsolutePath());
    }
  };

  @Text("ok")
  Action okAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      String name = albumName.getText().trim();
      // A blank name does nothing and leaves the dialog open.
      if (name.length() == 0)
        return;
      File dir = new File(location.getText().trim(), name);
      // An existing directory is accepted as it is, and mkdirs also creates missing parents of the
      // location; only a failed creation keeps the dialog open and shows an error.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        JOptionPane.showMessageDialog(JNewProjectDialog.this, Msg.get("newproject.cantCreateFolder", dir.getAbsolutePath()), getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }
      setVisible(false);
      dispose();
      // The project is set up and saved before files are added, so the files go into the new
      // album.
      window.initProject(dir);
      window.saveProject(new File(dir, MileNixFrame.PROJECT_FILE_NAME));
      if (files.size() > 0)
        window.albumExplorer.explorer.handleFileAdd(files, dropAction);
    }
  };

  @Text("cancel")
  Action cancelAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      setVisible(false);
      dispose();
    }
  };

  public JNewProjectDialog(MileNixFrame window) {
    super(window, true);
    this.window = window;
    Msg.maintainTranslated(this);
    setTitle(Msg.get("ui.newProjectMenu"));

    JPanel panel = new JPanel(new RiverLayout());
    panel.add("p", albumNameLabel);
    panel.add("tab hfill", albumName);
    panel.add("br", locationLabel);
    panel.add("tab hfill", location);
    panel.add(new JButton(browseAction));
    JButton okButton = new JButton(okAction);
    panel.add("p right", okButton);
    panel.add(new JButton(cancelAction));
    setContentPane(panel);
    getRootPane().setDefaultButton(okButton);
    // Escape cancels, and Enter presses the default OK button.
    getRootPane().registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    albumName.selectAll();
    pack();
  }

  /**
   * Suggests a name for the new album.
   */
  public void setAlbumName(String name) {
    // A null suggestion keeps the default name.
    if (name != null)
      albumName.setText(name);
  }

  /**
   * Sets the files to add to the new album.
   *
   * @param files the files
   * @param dropAction how to add them: DnDConstants.ACTION_COPY, ACTION_MOVE or ACTION_LINK
   */
  public void setFiles(List<File> files, int dropAction) {
    // The list is copied, so later changes to the caller's list do not change what is added.
    this.files = new ArrayList<File>(files);
    this.dropAction = dropAction;
  }
}
