/*
 * Signals a group name clash, with a localized message naming the group.
 */
package net.milenix.projectgroups;

import se.dradedex.milenix.Msg;

public class GroupAlreadyExistsException extends Exception {

	public GroupAlreadyExistsException(String name) {
		super(Msg.get("edit.objectAlreadyExists", name));
	}
}
