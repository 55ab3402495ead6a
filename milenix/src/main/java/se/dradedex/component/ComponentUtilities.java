/*
 * Keeps the enabled state of components in step with a toggle button's selection, or with whether
 * a combo box shows a given item. The public Enable and Disable overloads all forward to two
 * private helpers with an invert flag. Each helper registers a listener that sets every component
 * to the condition XOR invert. It then calls that listener once, so the components start out in
 * the right state. The listeners are never removed here.
 */
package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ComponentUtilities
{
  public static void whenSelectedEnable(AbstractButton button, JComponent... comps)
  {
    whenSelectedEnable(button, false, comps);
  }
  
  public static void whenSelectedDisable(AbstractButton button, JComponent... comps)
  {
    whenSelectedEnable(button, true, comps);
  }
  
  public static void whenSelectedEnable(AbstractButton button, JComponent comp)
  {
    whenSelectedEnable(button, false, comp);
  }
  
  public static void whenSelectedDisable(AbstractButton button, JComponent comp)
  {
    whenSelectedEnable(button, true, comp);
  }
  
  public static void whenEqualsEnable(final JComboBox cbox, final Object value, JComponent... comps)
  {
    whenEqualsEnable(cbox, value, false, comps);
  }
  
  public static void whenEqualsDisable(final JComboBox cbox, final Object value, JComponent... comps)
  {
    whenEqualsEnable(cbox, value, true, comps);
  }
  
  public static void whenEqualsEnable(final JComboBox cbox, final Object value, JComponent comp)
  {
    whenEqualsEnable(cbox, value, false, comp);
  }
  
  public static void whenEqualsDisable(final JComboBox cbox, final Object value, JComponent comp)
  {
    whenEqualsEnable(cbox, value, true, comp);
  }
 
  private static void whenEqualsEnable(final JComboBox cbox, final Object value, final boolean invert, final JComponent... comps)
  {
    final ItemListener il = new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        for (JComponent comp : comps)
        {
          // value must be non-null, and a null selection counts as unequal. Example for a Disable
          // form: a selection equal to value gives true ^ true, so the components are disabled.
          comp.setEnabled(value.equals(cbox.getSelectedItem()) ^ invert);
        }
      }
    };
    cbox.addItemListener(il);
    // Passing null is safe because the listener never reads its event.
    il.itemStateChanged(null);
  }
  
  private static void whenSelectedEnable(final AbstractButton button, final boolean invert, final JComponent... comps)
  {
    final ChangeListener cl = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        for (JComponent comp : comps)
        {
          // A button's change events fire on any model change, such as rollover or press, not only
          // selection; each call just recomputes the same result.
          comp.setEnabled(button.isSelected() ^ invert);
        }
      }
    };
    button.addChangeListener(cl);
    cl.stateChanged(null);
  }  
}
