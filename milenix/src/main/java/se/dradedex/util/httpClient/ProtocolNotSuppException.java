package se.dradedex.util.httpClient;

import java.io.IOException;

/**
 * Thrown when a connection is asked for a protocol other than plain http.
 */
public class ProtocolNotSuppException extends IOException
{

    public ProtocolNotSuppException(String proto)
    {
        super("Protocol not supported: " + proto);
    }
}
