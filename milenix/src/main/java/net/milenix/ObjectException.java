/*
 * Unchecked exception that carries the object it concerns alongside a cause; toString puts that
 * object before the cause's message.
 */
package net.milenix;

public class ObjectException extends RuntimeException {
  private Object object;
  
  public ObjectException(Object o, String message, Throwable cause) {
    super(message, cause);
    object = o;
  }
  
  public ObjectException(Object o, Throwable cause) {
    super(cause);
    object = o;
  }
  
  public Object getObject() {
    return object;
  }
  
  @Override
  public String toString() {
    return "For object: " + object + ": " + getCause().getMessage();
  }
}
