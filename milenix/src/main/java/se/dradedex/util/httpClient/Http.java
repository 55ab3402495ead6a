/*
 * Opens plain HTTP sockets and parses a response from a raw input stream. The parser reads the
 * status line and the headers line by line, and then hands the same stream to HttpResponse to
 * consume the body.
 */
package se.dradedex.util.httpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Http
{

    /**
     * Interim status code; responses with this code are skipped.
     */
    private static final int HTTP_CONTINUE = 100;
    /** Create a socket connection of the given protocol to the given host on
     * the given port.
     * @param proto the protocol
     * @param host the host
     * @param port the port
     * @return the open socket connection
     */
    public static Socket makeSocket(String proto, String host, int port)
            throws ProtocolNotSuppException, IOException
    {

        if (proto.equalsIgnoreCase("http"))
            return new Socket(host, port);
        else
            throw new ProtocolNotSuppException(proto);
    }

    /**
     * Any 100 response is discarded and parsing starts again from the same stream until a final
     * status arrives.
     */
    public static HttpResponse readResponse(InputStream input)
            throws IOException, ModuleException
    {
        HttpResponse result;

        while (true)
        {
            result = readHeaders(input);
            if (result.getStatusCode() != HTTP_CONTINUE)
                return result;
        }
    }

    /**
     * Returns null at end of stream and "" for a blank line. A leading carriage return is skipped
     * so that a bare CRLF counts as blank. Otherwise bytes are collected up to the newline, and
     * the newline itself is dropped.
     */
    private static String readLine(InputStream input) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int i = input.read();
        if (i == '\r')
            i = input.read();

        if (i == -1)
            return null;
        if (i == '\n')
            return "";
        do
        {

            out.write(i);

        } while ((i = input.read()) > -1 && i != '\n');

        return out.toString();
    }

    /**
     * The first line must be a status line. Header lines follow until a blank line, and only that
     * blank line produces a result.
     */
    private static HttpResponse readHeaders(InputStream input) throws IOException, ModuleException
    {
        HttpResponse result = null;
        Hashtable headers = new Hashtable();
        int responseCode = -1;
        String received = "";
        String reason = null;

        String line = null;
        while ((line = readLine(input)) != null)
        {
            Log.DEBUG("received => " + line + "\n");
            received += line + "\n";
            if (responseCode == -1)
            {
                StringTokenizer st = new StringTokenizer(line);
                // Skips the protocol token. The second token must parse as the code, and the rest
                // of the line up to the newline becomes the reason.
                st.nextToken();
                try
                {
                    responseCode = Integer.parseInt(st.nextToken());
                    reason = st.nextToken("\n");
                }
                catch (NumberFormatException e)
                {
                    throw new ModuleException("status line => " + line);
                }
            }
            else
            {
                if (line.equals(""))
                {
                    result = new HttpResponse(responseCode, reason, headers, input);
                    break;
                }
                // A header line without a colon is rejected as malformed.
                int colonIndex = line.indexOf(':');
                if (colonIndex < 0)
                    throw new ModuleException("header line => " + line);
                // Names are upper-cased and values trimmed. A repeated header name overwrites the
                // earlier value.
                headers.put(line.substring(0, colonIndex).toUpperCase(),
                        line.substring(colonIndex + 1,
                        line.length()).trim());
            }
        }
        // Reached when the stream ends before the blank line that closes the headers.
        if (result == null)
        {
            System.err.println("INSUFFICIENT DATA RECEIVED");
            System.err.print("|" + received + "|");
            throw new ModuleException("insufficient data received");
        }

        Log.DEBUG("read entire answer\n");
        return result;
    }
}
