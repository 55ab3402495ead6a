/*
 * Holds one shared, lazily created list of filter plugin class names, kept in the order they were
 * added. sort moves a fixed set of known names to the front.
 */
package se.dradedex.milenix;

import java.util.LinkedList;
import java.util.List;

/**
 * List of filter plugin classnames.
 */
public class FilterPluginList {
  private static FilterPluginList instance;
  private List<String> filterClasses = new LinkedList<String>();

  private FilterPluginList() {
  }

  public void addFilterClass(String className) {
    filterClasses.add(className);
  }

  public List<String> getFilterClasses() {
    return filterClasses;
  }

  public static FilterPluginList getInstance() {
    if (instance == null)
      instance = new FilterPluginList();
    return instance;
  }

  /**
   * Sort the filter plugins by putting
   * the essential ones first in the list.
   */
  public void sort() {
    LinkedList<String> sorted = new LinkedList<String>();

    move("net.milenix.filters.CroppingFilterPlugin", sorted);
    move("net.milenix.filters.RedEyeFilterPlugin", sorted);
    move("net.milenix.filters.ColorAdjustmentFilterPlugin", sorted);
    move("net.milenix.filters.GammaFilterPlugin", sorted);
    move("net.milenix.filters.StraightenFilterPlugin", sorted);
    move("net.milenix.filters.GrayScaleFilterPlugin", sorted);
    move("net.milenix.filters.SepiaFilterPlugin", sorted);
    move("net.milenix.filters.SharpenFilterPlugin", sorted);

    // Names outside the fixed set keep their relative order after the moved ones. A fixed name
    // that is not in the list is skipped.
    sorted.addAll(filterClasses);
    // Replacing the field means a list fetched earlier through getFilterClasses no longer sees
    // later additions.
    filterClasses = sorted;
  }

  /**
   * remove drops only the first occurrence, so a duplicated class name leaves its other copy in
   * its old place.
   */
  private void move(String name, LinkedList<String> to) {
    if (filterClasses.remove(name))
      to.add(name);
  }
}
