/*
 * Extends JsonObject with helpers that skip empty values and string arrays.
 */
package se.dradedex.util;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;

import java.util.HashMap;

public class MyJSONObject extends JsonObject {

  public Object putNotEmpty(final String key, final Object value) {
    // Null, empty maps, empty strings, numbers equal to zero such as 0 or 0.0, and empty arrays
    // are not stored. In that case the value itself is returned.
    if (value == null)
      return value;
    if (value instanceof HashMap && ((HashMap)value).isEmpty())
      return value;
    if (value instanceof String) {
      if (value.toString().length() == 0)
        return value;
    } else if (value instanceof Number) {
      if (((Number)value).doubleValue() == 0.0D)
        return value;
    } else if (value instanceof JsonArray && ((JsonArray)value).isEmpty()) {
      return value;
    } 
    return super.put(key, value);
  }
  
  public Object put(final String key, final String [] arr) {
    JsonArray ja = new JsonArray();
    // Empty strings are dropped, and the key is set only if at least one string remains.
    for (String s : arr) {
      if (s.length() > 0)
        ja.add(s);
    }
    if (ja.size() > 0)
      put(key, ja);
    return arr;
  }

  public String toJSONString() {
    return toJson();
  }
}
