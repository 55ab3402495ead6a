package se.dradedex.util;

import java.util.Map;

/**
 * Defines an interface for components that can import variables.
 */
public interface ManagesImport {
  
  /**
   * Imports a set of variables from a map of key-value pairs.
   * @param variables A map where keys are variable names and values are the corresponding data to import.
   */
  void importVariables(Map<String, Object> variables);
}
