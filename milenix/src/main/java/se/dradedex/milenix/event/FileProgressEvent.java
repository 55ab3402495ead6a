/*
 * Progress event counting files, passing the file number and file count on as processed and total.
 */
package se.dradedex.milenix.event;

public class FileProgressEvent extends ProgressEvent {

  public FileProgressEvent(Object source, String directory, String msg, int fileNum, int fileSum) {
    super(source, directory, msg, fileNum, fileSum);
  }
}
