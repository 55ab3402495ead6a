/*
 * Wraps an Action and renames its property keys. getValue and property change events are
 * translated through the mapping, while every other call is passed straight to the target.
 */
package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

public class MappedAction implements Action {

  protected Action target;

  /**
   * Maps an outer key to the target key shown under it; a null value hides the key.
   */
  protected Map<String, String> mapping = new HashMap<>();

  protected Map<String, String> reverseMapping = new HashMap<>();

  /**
   * Keeps each wrapper created for a caller's listener, so that removal can find the instance that
   * was actually registered on the target.
   */
  protected Map<PropertyChangeListener, PropertyChangeListener> listenerWrappers = new HashMap<>();

  public MappedAction(final Action target) {
    this.target = target;
  }

  public MappedAction(final Action target, final String from, final String to) {
    this(target);
    map(from, to);
  }

  public MappedAction map(final String from, final String to) {
    mapping.put(from, to);
    if (to != null)
      reverseMapping.put(to, from);
    return this;
  }

  @Override
  public Object getValue(final String key) {
    // A mapped source key is hidden. With nameToToolTip, getValue of "Name" returns null, and
    // getValue of "ShortDescription" returns the target's Name.
    if (mapping.containsKey(key))
      return null;
    return target.getValue(reverseMapping.getOrDefault(key, key));
  }

  @Override
  public void putValue(final String key, final Object value) {
    // Writes are not translated and go to the target under the key given.
    target.putValue(key, value);
  }

  @Override
  public void setEnabled(final boolean b) {
    target.setEnabled(b);
  }

  @Override
  public boolean isEnabled() {
    return target.isEnabled();
  }

  @Override
  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    // Event names are renamed through the mapping; a change to a key mapped to null is reported
    // with a null property name.
    PropertyChangeListener mapper = evt -> listener.propertyChange(new PropertyChangeEvent(evt.getSource(), mapping.getOrDefault(evt.getPropertyName(), evt.getPropertyName()), evt.getOldValue(), evt.getNewValue()));
    target.addPropertyChangeListener(mapper);
    listenerWrappers.put(listener, mapper);
  }

  @Override
  public void removePropertyChangeListener(final PropertyChangeListener listener) {
    target.removePropertyChangeListener(listenerWrappers.get(listener));
    listenerWrappers.remove(listener);
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    target.actionPerformed(e);
  }

  public static MappedAction nameToToolTip(final Action a) {
    return new MappedAction(a, "Name", "ShortDescription");
  }

  public static MappedAction noIcon(final Action a) {
    return new MappedAction(a, "SmallIcon", null);
  }
}
