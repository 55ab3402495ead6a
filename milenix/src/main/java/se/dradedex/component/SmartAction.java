package se.dradedex.component;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.adapter.JavaBeanBooleanPropertyBuilder;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action with a block state. While blocked, Action.setEnabled() is a no-op, so the current enablement state cannot be
 * overwritten by other code.
 */
public abstract class SmartAction<T extends SmartAction> extends AbstractAction {

	/**
	 * ID for "blocked" property (for {@link #setBlocked}).
	 */
	public final String BLOCKED_KEY = "blocked";

	/**
	 * Enabled state as a JavaFX property.
	 */
	private BooleanProperty enabledProperty;

	/**
	 * Create an empty action.
	 */
	public SmartAction() {
		try {
			// Wraps the bean's enabled property so JavaFX bindings track setEnabled changes.
			enabledProperty = JavaBeanBooleanPropertyBuilder.create().bean(this).name("enabled").build();
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Set action accelerator key.
	 */
	public T accelerator(final KeyStroke ks) {
		putValue("AcceleratorKey", ks);
		return (T) this;
	}

	/**
	 * Set toolTip.
	 */
	public T toolTip(final String toolTip) {
		putValue("ShortDescription", toolTip);
		return (T) this;
	}

	/**
	 * Set enabled.
	 */
	public T enabled(final boolean e) {
		setEnabled(e);
		return (T) this;
	}

	public SmartAction(final String name) {
		super(name);
		try {
			enabledProperty = JavaBeanBooleanPropertyBuilder.create().bean(this).name("enabled").build();
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
		// Re-applies the inherited enabled flag through the override, so the value passes the
		// blocked check.
		setEnabled(enabled);
	}

	public SmartAction(final String name, final Icon icon) {
		super(name, icon);
		try {
			enabledProperty = JavaBeanBooleanPropertyBuilder.create().bean(this).name("enabled").build();
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}

	public BooleanProperty enabledProperty() {
		return enabledProperty;
	}

	/**
	 * Set the blocked state of this action. Note that the blocked state does not necessarily imply the enabled state.
	 */
	public void setBlocked(final boolean blocked) {
		putValue(BLOCKED_KEY, blocked);
	}

	/**
	 * @return Whether this action is blocked.
	 */
	public boolean isBlocked() {
		return Boolean.TRUE.equals(getValue(BLOCKED_KEY));
	}

	@Override
	public void setEnabled(final boolean newValue) {
		// While blocked, enable and disable requests are ignored; unblocking does not re-apply
		// them.
		if (!isBlocked()) {
			super.setEnabled(newValue);
		}
	}

}
