/*
 * Holds an array of sub-actions under one name and icon. Firing the action itself throws
 * UnsupportedOperationException, so callers read getSubActions and use those.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class CompoundAction extends AbstractAction
{
  private Action[] subActions;
  
  public CompoundAction(String name, Icon icon)
  {
    super(name, icon);
  }

  public CompoundAction(String name)
  {
    super(name);
  }

  public CompoundAction()
  {
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  /**
   * Stores the given array itself, so later changes to it show through getSubActions.
   */
  public void setSubActions(Action[] subActions)
  {
    this.subActions = subActions;
  }

  public Action[] getSubActions()
  {
    return subActions;
  }
}
