/*
 * A text field for comma-separated tags that shows a separate warning label while the tag count
 * exceeds maxTags. A document listener recomputes the label's visibility on every insert, removal
 * or attribute change. The label is only exposed through getWarningIcon, so the caller places it.
 * init also sets the hint text and tool tip and attaches a TagAutoCompleter to the field.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/** A special variant of JBackgroundTextField with some extra stuff
 * for taking care of album tags
 */
@SuppressWarnings("serial")
public class MileNixTagsField extends JBackgroundTextField
{
  /**
   * Both constructors overwrite this, so the one-argument form ends up with 3, not 4.
   */
  private int maxTags = 4;
  private JLabel warningIcon = new JLabel(Icons.getIcon("warning"));

  public MileNixTagsField(int chars)
  {
    this(chars, 3);
  }

  public MileNixTagsField(int chars, int maxTags)
  {
    super(chars);
    this.maxTags = maxTags;
    init();
  }

  public JLabel getWarningIcon()
  {
    return warningIcon;
  }

  private void init()
  {
    warningIcon.setToolTipText(Msg.get("edit.tooManyAlbumTags", maxTags));
    // Set from the current text before the listener exists, so the initial state matches too.
    warningIcon.setVisible(getTagCount() > maxTags);
    getDocument().addDocumentListener(new DocumentListener()
    {

      @Override
      public void insertUpdate(DocumentEvent e)
      {
        processChange();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        processChange();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        processChange();
      }

      void processChange()
      {
        warningIcon.setVisible(getTagCount() > maxTags);
      }
    });

    setBackgroundText(Msg.get("edit.albumTagsSample"));
    setToolTipText(Msg.get("edit.albumTagsToolTip"));
    new TagAutoCompleter(MileNixTagsField.this);
    addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
      }
    });
  }

  public int getTagCount()
  {
    // Counts the pieces between commas: "a, b, c" gives 3 and an empty field gives 1. Trailing
    // empty pieces are dropped, so "a,b," gives 2.
    return getText().trim().split(",").length;
  }
}
