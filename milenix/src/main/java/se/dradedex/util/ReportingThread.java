/*
 * Runs runWithTry inside run and keeps any Throwable it throws, so another thread can check
 * finishedNormally or getThrowable after the thread ends.
 */
package se.dradedex.util;

public class ReportingThread extends Thread {

  protected Throwable throwable;
  private boolean done;

  public boolean isDone() {
    return done;
  }

  public void setDone() {
    done = true;
  }

  public ReportingThread(String name) {
    super(name);
  }

  public Throwable getThrowable() {
    return throwable;
  }

  protected void setThrowable(Throwable t) {
    this.throwable = t;
  }

  public boolean finishedNormally() {
    return throwable == null;
  }

  @Override
  public void run() {
    try {
      runWithTry();
    } catch (Throwable t) {
      setThrowable(t);
    }
  }

  /**
   * Reached only by subclasses that override neither method.
   */
  protected void runWithTry() throws Throwable {
    throw new UnsupportedOperationException("Neither run() or runWithTry() implemented");
  }
}
