package se.dradedex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.dradedex.imaging.exif.ImageInfoFormatter;

/**
 * Date manipulation helper functions
 */

public class Dates {

  /** Private constructor */
  private Dates() {} 

  /**
   * Returns the current date.
   */
  public static Date now() {
    return new Date();
  }

  /**
   * Formats a date into local date format.
   * @param date the date
   * @return formatted date as a string
   */
  public static String format(Date date) {
    return format(date, null);
  }

  /**
   * Formats a date into local date format.
   * @param dateString the date as a string exctracted from EXIF data
   * @return formatted date as a string
   */
  public static String format(String dateString) {
    return format(dateString, null);
  }

  /**
   * Formats a date into the format pattern specified. For details see
   * documentation for {@link java.text.SimpleDateFormat#applyPattern(String)}.
   * @param date the date
   * @param pattern the pattern to apply
   * @return formatted date as a string
   */
  public static String format(Date date, String pattern) {
    SimpleDateFormat df;
    if (pattern !=null && pattern.length() > 0) {
      df = new SimpleDateFormat(pattern);
    } else {
      // A null or empty pattern falls back to the default SimpleDateFormat pattern for the default
      // locale.
      df = new SimpleDateFormat();
    }
    // A new formatter is built each call because SimpleDateFormat is not thread-safe.
    return df.format(date);
  }

  /**
   * Formats a date into the format pattern specified. For details see
   * documentation for {@link java.text.SimpleDateFormat#applyPattern(String)}.
   * @param dateString the date as a string exctracted from EXIF data
   * @param pattern the pattern to apply
   * @return formatted date as a string
   */
  public static String format(String dateString, String pattern) {
    // What happens with a null or badly formed string depends on parseExifDate.
    return format(ImageInfoFormatter.parseExifDate(dateString), pattern);
  }

  /**
   * Converts an exif date string into a date.
   * For details see {@link se.dradedex.imaging.exif.ImageInfoFormatter#parseExifDate(String)}.
   * @param dateString the date as a string exctracted from EXIF data
   * @return the parsed date
   */
  public static Date toDate(String dateString) {
    return ImageInfoFormatter.parseExifDate(dateString);
  }

  /**
   * Converts milliseconds in to a date object.
   * @param dateMillis milliseconds
   * @return the corresponding date
   */
  public static Date toDate(long dateMillis) {
    return new Date(dateMillis);
  }

  /**
   * Calculates the difference between two dates in the unit specified.
   * Positive difference means testDate is larger.<br>
   * Valid date units are:
   * <ul>
   * <li>'D' - days
   * </ul>
   * @param unit the unit to calculate date difference in (common dates units)
   * @param testDate the date from which to calculate date difference
   * @param refDate the reference date to calculate date difference to
   * @return testDate minus refDate in number of date units
   * @throws IllegalArgumentException if an invalid date unit is specified
   */
  public static int dateDiff(char unit, Date testDate, Date refDate)
    throws IllegalArgumentException {
    long testDateMillis = testDate.getTime();
    long refDateMillis = refDate.getTime();
    // The unit is uppercased so 'd' and 'D' are both accepted.
    unit = Character.toUpperCase(unit);
    switch (unit) {
      // Integer division truncates toward zero: 36 hours gives 1, minus 36 hours gives -1.
      // Daylight-saving shifts can lose a day, and very large spans overflow the int cast.
      case 'D': return (int) ((testDateMillis - refDateMillis)/1000/60/60/24);
      default: throw new IllegalArgumentException("Invalid date unit specified. " +
                                                  "Currently only 'D' (days) allowed");
    }
  }

  /**
   * Calculates the difference between two dates in the unit specified.
   * Positive difference means testDate is larger.<br>
   * Valid date units are:
   * <ul>
   * <li>'D' - days
   * </ul>
   * @param unit the unit to calculate date difference in (common dates units)
   * @param testDate the date from which to calculate date difference
   * @param refDate the reference date to calculate date difference to
   * @return the difference in the specified unit
   * @throws IllegalArgumentException if an invalid date unit is specified
   */
  public static int dateDiff(char unit, String testDate, Date refDate)
    throws IllegalArgumentException {
    return dateDiff(unit, toDate(testDate), refDate);
  }

  /**
   * Calculates the difference between two dates in the unit specified.
   * Positive difference means testDate is larger.<br>
   * Valid date units are:
   * <ul>
   * <li>'D' - days
   * </ul>
   * @param unit the unit to calculate date difference in (common dates units)
   * @param testDate the date from which to calculate date difference
   * @param refDate the reference date to calculate date difference to
   * @return the difference in the specified unit
   * @throws IllegalArgumentException if an invalid date unit is specified
   */
  public static int dateDiff(char unit, Date testDate, String refDate)
    throws IllegalArgumentException {
    return dateDiff(unit, testDate, toDate(refDate));
  }

  /**
   * Calculates the difference between two dates in the unit specified.
   * Positive difference means testDate is larger.<br>
   * Valid date units are:
   * <ul>
   * <li>'D' - days
   * </ul>
   * @param unit the unit to calculate date difference in (common dates units)
   * @param testDate the date from which to calculate date difference
   * @param refDate the reference date to calculate date difference to
   * @return the difference in the specified unit
   * @throws IllegalArgumentException if an invalid date unit is specified
   */
  public static int dateDiff(char unit, String testDate, String refDate)
    throws IllegalArgumentException {
    return dateDiff(unit, toDate(testDate), toDate(refDate));
  }
}
