/*
 * A panel laid out by RiverLayout that can carry a curved titled border and passes enable changes
 * on to its children. Every add overload hands the component to transparentize before the normal
 * JPanel add. setTitle builds the border through MileNixBorders using the current useExtraSpace
 * value, and getTitledBorder digs the TitledBorder back out of it.
 */
package se.dradedex.component;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;

public class ControlPanel extends JPanel implements JComponentHolder
{
  private boolean useExtraSpace = true;

  public ControlPanel()
  {
    super(new RiverLayout());
    setBorder(null);
    transparentize(this);
  }

  public ControlPanel(String title)
  {
    this();
    setTitle(title);
  }

  public void setTitle(String title)
  {
    setBorder(createControlPanelBorder(title));
  }

  /**
   * The titled border inside the border that setTitle builds; null when there is no title.
   */
  public TitledBorder getTitledBorder()
  {
    Border border = getBorder();
    // Follows inside borders through any depth of nesting, so Compound(a, Compound(b, titled))
    // yields titled; an innermost border that is not titled gives null.
    while (border instanceof CompoundBorder)
    {
      border = ((CompoundBorder) border).getInsideBorder();
    }
    return border instanceof TitledBorder ? (TitledBorder) border : null;
  }

  private Border createControlPanelBorder(String title)
  {
    // title must not be null; an empty title removes the border instead of drawing an empty one.
    if (title.length() <= 0)
    {
      return null;
    }
    return MileNixBorders.createTitledCurveBorder(title, useExtraSpace);
  }

  @Override
  public void setEnabled(boolean enable)
  {
    // Reaches direct children only. A scroll pane's view is set too, since enabling the pane
    // itself does not reach the component it shows.
    super.setEnabled(enable);
    Component[] comps = getComponents();
    for (Component comp: comps)
    {
      comp.setEnabled(enable);
      if (comp instanceof JScrollPane)
      {
        ((JScrollPane) comp).getViewport().getView().setEnabled(enable);
      }
    }
  }

  /**
   * A non-generic substitute for add
   * @param c the component to add
   * @param o additional information (@see JPanel.add(Component, Object))
   */
  @Override
  public void add(Component c, Object o)
  {
    transparentize(c);
    super.add(c, o);
  }

  @Override
  public Component add(String s, Component c)
  {
    transparentize(c);
    return super.add(s, c);
  }

  @Override
  public void add(Component c, Object o, int i)
  {
    transparentize(c);
    super.add(c, o, i);
  }

  @Override
  public Component add(Component c, int i)
  {
    transparentize(c);
    return super.add(c, i);
  }

  @Override
  public Component add(Component c)
  {
    transparentize(c);
    return super.add(c);
  }

  public void transparentize(Component c)
  {
    if (Platform.isMac() && MileNix.isUsingSystemLAF())
    {
      boolean isJComponent = (c instanceof JComponent);
      boolean isTextComponent = (c instanceof JTextComponent);
    }
  }

  /**
   * Read only when setTitle builds a border, so it takes effect only if called before setTitle.
   */
  public void setUseExtraSpace(boolean extraSpace)
  {
    this.useExtraSpace = extraSpace;
  }

}
