package net.milenix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Maintains internal MileNix usage statistics.
 */
public class UsageCounters {
  /** Preferences object. */
  private final static Preferences prefs = Preferences.userNodeForPackage(UsageCounters.class).node("usageCounters");

  /**
   * Returns the value of the specified counter
   * @param key Counter name
   * @return the value of the counter; 0 if not set
   */
  public static int get(String key) {
    // Counters live in the per-user preferences node "usageCounters" under this package's node.
    return prefs.getInt(key, 0);
  }

  /**
   * Increases the value of the specified counter
   * @param key Counter name
   * @return the new value of the counter
   */
  public static int increase(String key) {
    int newValue = prefs.getInt(key, 0) + 1;
    prefs.putInt(key, newValue);
    return newValue;
  }
  
  /**
   * Resets (removes key from preference storage).
   * @param key Counter name
   */
  public static void reset(String key) {
    // After removal, get returns 0 again.
    prefs.remove(key);
  }
  
  /**
   * Returns a list of all keys in the storage
   * @return the keys; empty if the storage can't be read
   */
  public static List<String> keys() {
    try {
      // A storage read failure is swallowed, and an empty list is returned instead.
      return Arrays.asList(prefs.keys());
    } catch (BackingStoreException ex) {
      
    }
    return new ArrayList<>();
  }
  
  /**
   * Prints all pairs of key=value to the std out (for debugging)
   */
  public static void print() {
    for (String key: keys()) {
      System.out.println(key + "=" + get(key));
    }
  }
}
