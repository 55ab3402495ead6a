/*
 * Converts between text such as 640x480 and java.awt.Dimension, for formatted text fields and an
 * editable combo box. stringToValue turns X, * and comma into x before splitting, and
 * valueToString always writes the lowercase x form, so a round trip through both normalizes input.
 * The nested combo-box editor relies on that round trip, and main opens a small window to exercise
 * it.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class DimensionFormatter extends JFormattedTextField.AbstractFormatter
{
  @Override
  public Object stringToValue(String text) throws ParseException
  {
    try
    {
      text = text.replace('X', 'x');
      text = text.replace('*', 'x');
      text = text.replace(',', 'x');
      // Only the first two tokens are read, so "640*480" and "640x480x3" both give 640x480. "640"
      // fails on the missing second token and " 640x480" fails parsing the space; both are
      // reported as ParseException at offset 0.
      String[] tokens = text.split("x");
      return new Dimension(
          Integer.parseInt(tokens[0]),
          Integer.parseInt(tokens[1]));
    }
    catch (NumberFormatException ex)
    {
      throw new ParseException("Format needs to be widthxheight", 0);
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new ParseException("Format needs to be widthxheight", 0);
    }
  }

  @Override
  public String valueToString(Object value) throws ParseException
  {
    // A value that is not a Dimension throws ClassCastException rather than ParseException; null
    // prints as 0x0.
    Dimension dim = (Dimension) value;
    if (dim == null)
    {
      dim = new Dimension(0, 0);
    }
    return dim.width + "x" + dim.height;
  }


  private static class DimensionComboBoxEditor extends BasicComboBoxEditor
  {
    @Override
    public Object getItem()
    {
      // The editor field is the JFormattedTextField from createEditorComponent, so this cast
      // holds. For example, "300,200" comes back as "300x200", and text that cannot be parsed is
      // returned as the plain editor item.
      JFormattedTextField f = (JFormattedTextField) editor;
      try
      {
        return f.getFormatter().valueToString(f.getFormatter().stringToValue(editor.getText()));
      }
      catch (ParseException ex)
      {
        return super.getItem();
      }
    }

    @Override
    protected JTextField createEditorComponent()
    {
      JFormattedTextField editor = new JFormattedTextField(new DimensionFormatter());
      editor.setColumns(9);
      return editor;
    }
  }




  public static void main(String[] args)
  {
    JFrame f = new JFrame("");
    JFormattedTextField tf = new JFormattedTextField(new DimensionFormatter());
    final JComboBox sizes = new JComboBox(new Object[]{"200x200", "300x300", "400x400"});
    sizes.setEditable(true);
    sizes.setEditor(new DimensionComboBoxEditor());
    sizes.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        System.out.println("ActionEvent: " + e);
      }
    });
    tf.setColumns(10);
    f.getContentPane().setLayout(new FlowLayout());
    f.add(sizes);
    f.add(new JTextField("another"));
    JButton check = new JButton("Check");
    check.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        System.out.println("Selected fruit: " + sizes.getSelectedItem());
        // Commits the editor's current text as the selection so the next click prints it.
        sizes.setSelectedItem(((JTextField) sizes.getEditor().getEditorComponent()).getText());
        System.out.println(((JTextField) sizes.getEditor().getEditorComponent()).getText());
      }
    });
    f.add(check);
    f.pack();
    f.setLocationRelativeTo(null);
    f.setVisible(true);
  }
}
