/*
 * Wraps an action so that each time it runs, it is first recorded as the frame's last tool and
 * then performed as usual.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import se.dradedex.util.AliasAction;

public class ActionTracker extends AliasAction {

	public ActionTracker(Action target) {
		super(target);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		MileNixContext.getInstance().getFrame().actions.setLastTool(target);
		super.actionPerformed(e);
	}
	
	public static ActionTracker track(Action action) {
		return new ActionTracker(action);
	}
	
}
