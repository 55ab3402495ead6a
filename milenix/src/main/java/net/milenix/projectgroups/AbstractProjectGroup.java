/*
 * Stores the parent group for subclasses; it stays null until setParentGroup or a subclass assigns
 * it.
 */
package net.milenix.projectgroups;

public abstract class AbstractProjectGroup implements ProjectGroup {

	protected ProjectGroup parent;
	
	@Override
	public ProjectGroup getParentGroup() {
		return parent;
	}

	@Override
	public void setParentGroup(ProjectGroup parent) {
		this.parent = parent;
	}

}
