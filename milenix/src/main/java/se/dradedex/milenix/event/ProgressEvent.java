/*
 * Base progress event carrying a directory, a message and processed and total counts, with an
 * abort flag that a listener sets and the sender can poll.
 */
package se.dradedex.milenix.event;

import java.util.EventObject;

public abstract class ProgressEvent extends EventObject {
  public String directory;
  public String msg;
  public long processed;
  public final long total;
  private boolean abort = false;

  public ProgressEvent(Object source, String directory, String msg, long processed, long total) {
    super(source);
    this.directory = directory;
    this.msg = msg;
    this.processed = processed;
    this.total = total;
  }
  
  public void abortProcessing() {
    abort = true;
  }
  
  public boolean isAborted() {
    return abort;
  }

  /**
   * The total is unknown.
   */
  public boolean isIndeterminate() {
    // A total of 0 or below, such as -1, counts as unknown.
    return total <= 0;
  }
}
