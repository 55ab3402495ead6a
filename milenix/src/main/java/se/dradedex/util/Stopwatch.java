package se.dradedex.util;

/**
 * A stop watch for timing code performance.
 */
public class Stopwatch {

  /**
   * millis accumulates the finished intervals, and startTime marks the start of the current
   * interval only while running.
   */
  private long startTime = 0;
  private long millis = 0;
  private boolean running = false;
  private String label = "";
  private static Stopwatch stopwatch;

  public Stopwatch() {
  }

  public Stopwatch(String label) {
    this.label = label + ": ";
  }

  /**
   * Effectively starts or resumes time measurement
   *
   * Additional calls to start() have no effect
   */
  public synchronized Stopwatch start() {

    if (!isRunning()) {

      startTime = System.currentTimeMillis();
      running = true;
    }
    return this;
  }

  /**
   * Stops time measurement
   *
   * Can be used to choose which pieces of code to analyze
   *
   * Additional calls to stop() have no effect
   */
  public synchronized void stop() {

    if (isRunning()) {

      millis += System.currentTimeMillis() - startTime;
      running = false;
    }
  }

  /**
   * Resets the measured time to zero
   */
  public synchronized void reset() {
    // A running watch keeps running and counts from now.
    startTime = System.currentTimeMillis();
    millis = 0;
  }

  /**
   * Returns the so far measured time in milliseconds
   *
   * Can be invoked in between start() and stop()
   *
   * @return the measured time in milliseconds
   */
  public synchronized long getMillis() {

    if (isRunning()) {

      return System.currentTimeMillis() - startTime +
          millis;
    }
    return millis;
  }

  /**
   * Returns the so far measured time in seconds
   *
   * @return the measured time in seconds
   */
  public synchronized double getSecs() {
    return getMillis() / 1000.0;
  }

  /**
   * Sets the measured time, as for a total of other watches
   *
   * @param millis the time in milliseconds
   */
  public synchronized void setMillis(long millis) {
    this.millis = millis;
    if (isRunning()) {
      startTime = System.currentTimeMillis();
    }
  }

  public static String trace() {
    // The shared watch is created by the first call and never reset, so every line shows the time
    // since that first trace.
    if (stopwatch == null) {
      stopwatch = new Stopwatch();
      stopwatch.start();
    }

    StackTraceElement[] elem = Thread.currentThread().getStackTrace();
    // Go back two steps
    StackTraceElement last = elem[2];
    String s = " at " + last.getClassName() + "." + last.getMethodName() + "(" + last.getFileName() + ":" + last.getLineNumber() + ") " + stopwatch;
    System.out.println(s);
    return s;
  }

  @Override
  public synchronized String toString() {
    // For example, 125500 ms gives "2m 5.5s". Under one minute the minutes part is left out.
    float secs = getMillis() / 1000f;
    int mins = (int) secs / 60;

    secs = secs - (60 * mins);
    return label + (mins > 0 ? mins + "m " : "") + secs + "s";
  }

  public void print() {
    System.out.println(this);
  }

  /**
   * Tells if time measurement is currently running
   *
   * @return true if time measurement is running,
   * false else
   */
  public synchronized boolean isRunning() {
    return running;
  }
}
