/*
 * Thrown when a group directory cannot be removed; carries a localized message.
 */
package net.milenix.projectgroups;

import se.dradedex.milenix.Msg;

public class GroupNotEmptyException extends Exception {

	public GroupNotEmptyException() {
		super(Msg.get("ui.groupNotEmpty"));
	}
}
