package se.dradedex.milenix;

/**
 * Thrown when the user (or a limit) aborts a running operation. It is unchecked, so it passes
 * through listeners and scripts up to the code that started the operation. A <code>null</code>
 * message means an interactive abort, which callers report without a dialog.
 */
public class OperationAbortedException extends RuntimeException {

  public OperationAbortedException() {
  }

  public OperationAbortedException(String message) {
    super(message);
  }
}
