/*
 * Structure event for moving objects, described by the object's name for one item or by the item
 * count otherwise.
 */
package se.dradedex.explorer.event;

import java.util.List;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.Msg;

public class MoveEvent extends StructureEvent {

	public MoveEvent(Object source, List<MileNixObject> objects) {
		super(source, objects,
			(objects.size() == 1)
				? Msg.get("edit.moveOf", objects.get(0).ao.getName())
				: Msg.get("edit.moveOfNItems", objects.size()));
	}

}
