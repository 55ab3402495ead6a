/*
 * Lays out a container that must hold exactly one child, placing that child at its preferred size
 * centered inside the container's insets. The preferred and minimum layout sizes are simply the
 * child's own. Any child count other than one raises AWTError from every sizing and layout call.
 */
package se.dradedex.component;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class CenterLayout implements LayoutManager
{
  @Override
  public void addLayoutComponent(String name, Component comp)
  {
  }

  @Override
  public void removeLayoutComponent(Component comp)
  {
  }

  @Override
  public Dimension preferredLayoutSize(Container target)
  {
    Component content = checkTarget(target);
    return content.getPreferredSize();
  }

  @Override
  public Dimension minimumLayoutSize(Container target)
  {
    Component content = checkTarget(target);
    return content.getMinimumSize();
  }

  @Override
  public void layoutContainer(Container target)
  {
    Component content = checkTarget(target);
    Dimension alloc = target.getSize();
    Insets in = target.getInsets();
    alloc.width  -= in.left + in.right;
    alloc.height -= in.top  + in.bottom;

    int width = content.getPreferredSize().width;
    int height = content.getPreferredSize().height;

    // Example: a 300x200 container with 10-pixel insets leaves 280x180, so a 100x50 child gets x =
    // 90, y = 65 and bounds (100, 75, 100, 50). A child wider than the space is clamped to x = 0
    // and given the full available width.
    int x = (alloc.width - width)/2;
    if (x < 0)
    {
      x = 0;
      width = alloc.width;
    }
    int y = (alloc.height - height)/2;
    if (y < 0)
    {
      y = 0;
      height = alloc.height;
    }

    content.setBounds(x + in.left, y + in.top, width, height);
  }

  private Component checkTarget(Container target)
  {
    if (target.getComponentCount() != 1)
    {
      throw new AWTError("CenterLayout must have exactly one component");
    }
    return target.getComponent(0);
  }
}
