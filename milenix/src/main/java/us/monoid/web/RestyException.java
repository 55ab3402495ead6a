package us.monoid.web;

import java.io.IOException;

/**
 * An exception thrown on errors during resty operations such as fetching a Resource or at activities.
 */
public class RestyException
  extends IOException
{
  /**
   * May be null when built that way; toString would then throw.
   */
  private AbstractResource errorResource;


  public RestyException ( String msg, Throwable th, AbstractResource aResource ) {
    // The cause is kept so the original IOException stays reachable from getCause.
    super( msg, th );
    errorResource = aResource;
  }


  /**
   * Get the {@link AbstractResource} describing the error
   * @return an {@link AbstractResource}
   */
  public AbstractResource getErrorResource () {
    return this.errorResource;
  }


  /**
   * Returns the error resource also in the string representation.
   * @return the {@link AbstractResource} of the error.
   */
  @Override
  public String toString () {
    // Appends the server's response body so logs show why the request failed.
    return super.toString() + "\n" +
      "Response from server:\n" + errorResource.toString();
  }
}
