package se.dradedex.util.httpClient;

import se.dradedex.util.Debug;

/**
 * Trace output of the HTTP client; shown in debug mode only.
 */
public class Log
{

    /**
     * The text carries its own line breaks.
     */
    public static void DEBUG(String s)
    {
        Debug.log(s.endsWith("\n") ? s.substring(0, s.length() - 1) : s);
    }
}
