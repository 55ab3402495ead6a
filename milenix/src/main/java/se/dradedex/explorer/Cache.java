package se.dradedex.explorer;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A simple 'cache' which uses a LinkedList of keys to control cache length.
 * Values are held through soft references.
 */
class Cache extends HashMap {
  /** The max amount of elements in the cache */
  private int maxSize;
  /**
   * List of recent keys. The key most recently used or added is first
   * in this list.
   */
  LinkedList recentKeys = new LinkedList();

  /**
   * Creates a cache for the specified number of elements. 
   * @param maxSize the number of elements
   */
  public Cache(int maxSize) {
    super(maxSize);
    this.maxSize = maxSize;
  }

  /**
   * Returns value associated with key or null if no such value exists 
   * or it has been garbage collected. 
   * @param key the key
   * @return the value
   */
  public Object get(Object key) {
    // Tests only the map entry; the value it refers to may already have been collected, which is
    // handled below.
    if (!containsKey(key)) {
      return null;
    }
    
    // Moves the key to the front, marking it as the most recently used.
    recentKeys.remove(key);
    recentKeys.addFirst(key);

    // Every stored value is a SoftReference. A null referent means it was collected, so both the
    // map entry and the list key are dropped.
    Object o = ((Reference) super.get(key)).get();
    if (o == null) {
      recentKeys.remove(key);
      super.remove(key);
    }
    return o;
  }

  /**
   * Stores a value in the cache.
   * @param key the key
   * @param value the value
   */
  public Object put(Object key, Object value) {
    System.gc();

    recentKeys.remove(key);
    recentKeys.addFirst(key);

    // Each put adds at most one key, so removing the single oldest key keeps the cache at maxSize
    // entries.
    if (recentKeys.size() > maxSize) {
      super.remove(recentKeys.removeLast());
    }

    return super.put(key, new SoftReference<Object>(value));
  }
}
