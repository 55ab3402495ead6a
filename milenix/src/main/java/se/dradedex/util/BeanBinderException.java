package se.dradedex.util;

import javax.swing.JComponent;

/**
 * Exception for bean binder
 */
public class BeanBinderException extends RuntimeException {

  private Throwable cause;
  private JComponent component;

  /**
   * Creates the exception
   * @param msg the message
   * @param cause the cause
   * @param component the component that caused the error
   */
  public BeanBinderException(String msg, Throwable cause, JComponent component) {
    // The cause is kept in a private field instead of the superclass cause, which getCause below
    // returns.
    super(msg);
    this.cause = cause;
    this.component = component;
  }

  /**
   * Creates the exception
   * @param cause the underlying cause
   */
  public BeanBinderException(Throwable cause) {
    // No message is set, so getMessage returns null for exceptions built this way.
    this.cause = cause;
  }

  /**
   * Creates the exception
   * @param msg the message
   * @param cause the cause
   */
  public BeanBinderException(String msg, Throwable cause) {
    super(msg);
    this.cause = cause;
  }

  /**
   * Gets the cause for the exception
   */
  @Override
  public Throwable getCause() {
    // Overridden because the constructors never call initCause or pass the cause to super.
    return cause;
  }

  /**
   * Gets the component associated with this exception. This may return null if
   * not associated with a caused from a component.
   * @return null or the caused component
   */
  public JComponent getComponent() {
    return component;
  }
}
