package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.FileNameDocument;

/**
 * Implements the file name editing component in the MileNix explorer user
 * interface.
 */
class FileNameEditor extends MileNixObject.LabelEditor {
  /** The editors album object */
  private AlbumObject ao;
  /** Indicates whether an edit is in progress */
  private boolean editing;
  /** The label for non-editable file names */
  private JLabel label = new JLabel();
  /** The text field for editable file names */
  private JTextField nameField = new JTextField();

  /**
   * Creates a FileNameEditor for the specified MileNixObject.
   * @param jao the MileNixObject that this editor edits the file name of
   */
  public FileNameEditor(MileNixObject jao) {
    super(jao);
    this.ao = jao.ao;
    init();
  }

  private void init() {
    this.refresh();

    label.setFont(labelFont);
    label.setOpaque(true);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    // Width comes from the icon bounds and height from the label's font.
    int labelW = jao.context.iconBounds.width;
    int labelH = label.getPreferredSize().height;
    label.setPreferredSize(new Dimension(labelW, labelH));

    // The document is installed before the text is set below, so the initial name is entered into
    // this document.
    nameField.setDocument(new FileNameDocument());
    nameField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        setEditing(false);
      }
    });
    nameField.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent ke) {
        if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
          // Restores the current name first, so ending the edit finds no change and does not
          // rename.
          nameField.setText(ao.getName());
          setEditing(false);
        }
      }
    });
    nameField.setFont(label.getFont());
    nameField.setText(label.getText());
    int nameFieldW = jao.context.iconBounds.width;
    int nameFieldH = nameField.getPreferredSize().height;
    nameField.setPreferredSize(new Dimension(nameFieldW, nameFieldH));

    setLayout(new FlowLayout(FlowLayout.CENTER, 0, 3));
    setOpaque(false);
    
    add(label);
    nameField.setVisible(false);
    add(nameField);

    // Sizing the editor to the larger of the label and the field keeps its size the same when it
    // switches between them.
    int maxWidth 
      = Math.max(label.getPreferredSize().width, 
        nameField.getPreferredSize().width);
    int maxHeight 
      = Math.max(label.getPreferredSize().height, 
        nameField.getPreferredSize().height);
    this.setPreferredSize(new Dimension(maxWidth, maxHeight + 3));
  }

  /**
   * Sets the state of this object to edit or not.
   * @param editing if true this object enters the state of editing a
   * file name
   */
  void setEditing(boolean editing) {
    // Repeated calls are ignored, so a name is committed only once per edit.
    if (this.editing == editing) {
      return;
    }
    this.editing = editing;
    if (nameField.hasFocus()) {
      jao.requestFocusInWindow();
    }
    nameField.setVisible(editing);
    label.setVisible(!editing);
    if (editing) {
      nameField.setText(ao.getName()); 
      // Selects the whole name, so typing replaces it.
      nameField.setSelectionStart(0);
      nameField.setSelectionEnd(ao.getName().length());
      validate();
      nameField.requestFocusInWindow();
    } else {
      String newName = nameField.getText();
      if (!newName.equals(ao.getName())) {
        setFileName(newName);
      }
      // After a failed rename this shows the name still stored, so the label falls back to the old
      // one.
      refresh();
      validate();
      repaint();
    }
  }

  /**
   * Refreshes the label with the current file name.
   */
  void refresh() {
    label.setText(ao.getName());
  }

  boolean isEditing() {
    return editing;
  }

  void setSelected(boolean selected) {
    if (selected) {
      label.setForeground(SystemColor.textHighlightText);
      label.setBackground(SystemColor.textHighlight);
    } else {
      label.setForeground(SystemColor.textText);
      label.setBackground(SystemColor.text);
    }
}

  /**
   * Sets the file name of the album object.
   * @param name the new name of the file.
   */
  private void setFileName(String name) {
    // setName reports failure by returning false rather than throwing. The only feedback is a
    // beep.
    if (!ao.setName(name)) {
      // Operation failed 
      Toolkit.getDefaultToolkit().beep();
    }
  }

}
