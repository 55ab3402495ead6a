/*
 * Chains maps for variable lookup. Reads fall through from this scope's own map to its outer
 * scopes, while put, remove and clear change only the innermost map. push wraps a map as a new
 * inner scope, remove(Map) unlinks a scope from the chain, and getNamedScope finds a scope by
 * name. Whole-map views come from flatten, in which inner entries override outer ones.
 */
package se.dradedex.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class Scope implements Map, Serializable {

  protected Scope outer;
  protected Map map;
  protected String name;

  public Scope() {
    map = new PrintSafeHashMap();
  }

  public Scope(Scope outer) {
    this();
    this.outer = outer;
  }

  public Scope(Map map) {
    this.map = map;
  }

  public Scope(Map map, Scope outer) {
    this.map = map;
    this.outer = outer;
  }

  @SuppressWarnings("unchecked")
  public Object get(Object key) {
    // A key mapped to null is treated as absent and looked up outward.
    Object res = map.get(key);
    if ((res == null) && (outer != null)) {
      res = outer.get(key);
    }
    return res;
  }

  @SuppressWarnings("unchecked")
  public Object put(Object key, Object value) {
    return map.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public void putAll(Map more) {
    if (more == null) {
      return;
    }
    map.putAll(more);
  }

  public Object remove(Object key) {
    return map.remove(key);
  }

  public Scope getOuter() {
    return outer;
  }

  public void setOuter(Scope outer) {
    this.outer = outer;
  }

  public Map getMap() {
    return map;
  }

  /**
   * The name given with name(String), or null.
   */
  public String getName() {
    return name;
  }

  /**
   * Names this scope, so it can be found with getNamedScope.
   */
  public Scope name(String name) {
    this.name = name;
    return this;
  }

  /**
   * The innermost scope in the chain from this one outwards that has the given name, or null.
   */
  public Scope getNamedScope(String name) {
    for (Scope scope = this; scope != null; scope = scope.outer) {
      if (name.equals(scope.name)) {
        return scope;
      }
    }
    return null;
  }

  /**
   * Copies from the outermost scope inward, so with outer {a=1, b=2} and own {a=3} the result is
   * {a=3, b=2}.
   */
  protected Map flatten2() {
    if (outer == null) {
      return new PrintSafeHashMap(map);
    }
    Map flatMap = outer.flatten2();
    flatMap.putAll(map);
    return flatMap;
  }

  /**
   * With no outer scope, the live backing map is returned, so changes through keySet, values or
   * entrySet reach it; with a chain, these are views of a fresh copy.
   */
  public Map flatten() {
    if (outer == null) {
      return map;
    }
    return flatten2();
  }

  public Scope push(Map map) {
    if (map == null) {
      return this;
    }
    return new Scope(map, this);
  }

  /**
   * Compares by identity. Given a, b, c with a innermost, a.remove(b) sets a.outer to c and
   * returns a, while a.remove(a) returns b; a map not in the chain leaves the chain as it is.
   */
  public Scope remove(Map map) {
    if (this == map) {
      return outer;
    }
    for (Scope scope = this; scope != null; scope = scope.outer) {
      if (scope.outer == map) {
        scope.outer = scope.outer.outer;
        return scope;
      }
    }
    return this;
  }

  public int size() {
    return outer != null ? outer.size() + map.size() : map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty() && (outer == null || outer.isEmpty());
  }

  public boolean containsKey(Object key) {
    boolean contains = false;
    contains = map.containsKey(key);
    if (!contains && (outer != null)) {
      return outer.containsKey(key);
    }
    return contains;
  }

  public boolean containsValue(Object value) {
    boolean contains = false;
    contains = map.containsValue(value);
    if (!contains && (outer != null)) {
      return outer.containsValue(value);
    }
    return contains;
  }

  public void clear() {
    map.clear();
  }

  public Set keySet() {
    return flatten().keySet();
  }

  public Collection values() {
    return flatten().values();
  }

  public Set entrySet() {
    return flatten().entrySet();
  }

  @Override
  public boolean equals(Object o) {
    return map.equals(o);
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public String toString() {
    return flatten().toString();
  }
}
