package se.dradedex.util.httpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class HttpResponse
{

    private int statusCode;
    private String reason;
    private Hashtable headers;
    private ByteArrayOutputStream rawContent = new ByteArrayOutputStream();

    public HttpResponse(int statusCode, String reason, Hashtable headers, InputStream input) throws IOException
    {
        this.statusCode = statusCode;
        this.reason = reason;
        this.headers = headers;

        String contentLength = getHeader("Content-Length");
        String transferEncoding = getHeader("Transfer-Encoding");
        // A chunked body is read chunk by chunk until a zero-size chunk; trailers after it are not
        // read.
        if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked"))
        {
            DataInputStream data = new DataInputStream(input);
            int d, bytesLeft = getChunkSize(data);
            while (bytesLeft > 0)
            {
                // The post-decrement reads one byte beyond the chunk, which the extra readLine
                // call in getChunkSize then handles.
                while ((d = data.read()) > -1 && (bytesLeft-- != 0))
                {
                    rawContent.write(d);
                }
                bytesLeft = getChunkSize(data);
            }
        }
        else
        {
            // Without Content-Length, bytesLeft starts at -1 and never reaches 0, so reading runs
            // until end of stream.
            int bytesLeft = contentLength != null ? Integer.parseInt(contentLength) : -1;
            // Non-chunked bodies are read only for status 200; other statuses leave the content
            // empty.
            if (statusCode == 200)
            {
                int d;
                while ((d = input.read()) > -1 && (bytesLeft-- != 0))
                {
                    rawContent.write(d);
                }
            }
        }
        rawContent.close();
    }

    private int getChunkSize(DataInputStream input) throws IOException
    {
        // A null line at end of stream is reported as an I/O error.
        String chunkSizeLine = input.readLine();
//skip the rest of the line ending after the previous chunk
        if (chunkSizeLine != null && chunkSizeLine.equals(""))
            chunkSizeLine = input.readLine();
        if (chunkSizeLine == null)
            throw new IOException("Connection closed while reading chunk size");
        // Only the first token is kept, so chunk extensions after the size are ignored; the size
        // is hexadecimal, e.g. "1a" is 26.
        StringTokenizer tokens = new StringTokenizer(chunkSizeLine);
        String chunkSize = tokens.nextToken();
        chunkSize = chunkSize.trim();
        return Integer.parseInt(chunkSize, 16);
    }

    /**
     * Returns the status code of the response.
     * @return the response code
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Returns the part of the status line following the status code.
     * @return the reason phrase
     */
    public String getReasonLine()
    {
        return reason;
    }

    /**
     * Returns a <code>Hashtable</code> of headers, where each value is accessible
     * by the upper-cased header name, paired with its corresponding value.
     * @return a hash table of headers
     */
    public Hashtable getHeaders()
    {
        return headers;
    }

    /**
     * Returns the specified header.
     * @param key the name of the header
     * @return the header, or <code>null</code> if the header does not exist
     */
    public String getHeader(String key)
    {
        return (String) headers.get(key.toUpperCase());
    }

    /**
     * Returns the received content as an input stream. The content is not
     * decoded according to any response headers; it is the caller's
     * responsibility to decorate the input stream accordingly.
     * @return the received content
     */
    public InputStream getInputStream() throws IOException
    {
        return new ByteArrayInputStream(rawContent.toByteArray());
    }

    /**
     * Returns the received content as a UTF-8 decoded <code>String</code>.
     * @return the received content
     */
    public String getContentAsString() throws UnsupportedEncodingException
    {
        return rawContent.toString("UTF-8");
    }
}
