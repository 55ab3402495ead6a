/*
 * Unchecked exception thrown by the HTTP reader when a status line or header line is malformed or
 * the response ends too early.
 */
package se.dradedex.util.httpClient;

public class ModuleException extends RuntimeException
{

    public ModuleException()
    {
        super();
    }

    public ModuleException(String s)
    {
        super(s);
    }
}
