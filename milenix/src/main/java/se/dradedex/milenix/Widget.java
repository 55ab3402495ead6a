package se.dradedex.milenix;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/**
 * A widget as described by the Widget API: id, name, description, icon URL and its active state
 * for an album. The widgets of an album are kept in the root folder's properties ("widgets"), so
 * the class is a bean that XMLEncoder can write.
 */
public class Widget implements Serializable {
	private final String id;
	private final String name;
	private final String description;
	private final String icon;
	/**
	 * Null when the widget cannot be turned on or off.
	 */
	private Boolean active;

	@ConstructorProperties({"id", "name", "description", "icon", "active"})
	public Widget(String id, String name, String description, String icon, Boolean active) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.icon = icon;
		this.active = active;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The URL of the widget's icon.
	 */
	public String getIcon() {
		return icon;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
