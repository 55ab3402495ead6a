/*
 * Byte-counted progress event whose total is fixed at construction, while update rewrites the
 * other fields so one instance can be reused.
 */
package se.dradedex.milenix.event;

public class ByteProgressEvent extends ProgressEvent {
  public ByteProgressEvent(Object source, String directory, String msg, long processed, long total) {
    super(source, directory, msg, processed, total);
  }
  
  /**
   * Starts with no directory or message and zero bytes processed.
   */
  public ByteProgressEvent(Object source, long total) {
    super(source, null, null, 0, total);
  }
  
  public void update(String directory, String msg, long processed) {
    this.directory = directory;
    this.msg = msg;
    this.processed = processed;
  }
}
