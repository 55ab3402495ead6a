package se.dradedex.util.httpClient;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HttpConnection performs POST requests. It is not a general-used Http client.
 * A HttpConnection is tied to a specific URL, so that the same connection can
 * be used for several post operations to the same URL. A charset given in the
 * content type is used to encode the request. This class automatically adds
 * mandatory headers, namely the Accept, Content-Type, User-Agent, Host,
 * Content-Length, Connection and Cache-Control headers, if not specified.
 */
public class HttpConnection
{

    /**
     * Shared by all connections; 0 means reads wait without a time limit.
     */
    private static int timeout = 0;
    private String proto;
    private String host;
    private String uri;
    private int port;
    private String encoding;
    private Socket sock;
    /**
     * Multipart separator; it must not occur inside any part's content.
     */
    private static final String BOUNDARY = "apUi_uktvQrrc98UaPoWFRip8crrAIXHDOvs";

    public HttpConnection(String urlString)
    {
        try
        {
            init(new URL(urlString));
        }
        catch (MalformedURLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public HttpConnection(URL url)
    {
        init(url);
    }

    private void init(URL url)
    {
        proto = url.getProtocol();
        host = url.getHost();
        port = url.getPort();
        if (port == -1)
            port = proto.equalsIgnoreCase("https") ? 443 : 80;
        uri = url.getFile();
    }

    /**
     * Posts some data to the uri.
     * @param contentType the content type of the data
     * @param data the data to be sent
     * @return the response from which it also is possible to fetch additional
     * headers and a status code
     * @param headers a hash map of extra headers
     */
    public HttpResponse Post(String contentType, String data, Map headers)
            throws IOException, ModuleException
    {
        // The charset is taken as the text after the '=' that follows "charset", up to the next ';'.
        if (contentType.indexOf("charset") != -1)
        {
            int start = contentType.indexOf('=', contentType.indexOf("charset")) + 1;
            int end = contentType.indexOf(';', start);
            encoding = (end == -1 ? contentType.substring(start) : contentType.substring(start, end)).trim();
        }

        // Content-Length is the count of bytes in the encoding used to send the data.
        String head = buildHead(uri, headers, contentType,
                encoding == null ? data.getBytes().length : data.getBytes(encoding).length);
        String request = head + "\r\n" + data;

        Log.DEBUG("request is:\n" + request);

        sock = Http.makeSocket(proto, host, port);
        try
        {
            sock.setSoTimeout(timeout);

            Log.DEBUG("made socket\n");

            // When no charset is given, the writer uses the platform default encoding.
            sendRequest(sock, request, encoding);

            Log.DEBUG("request sent\n");

            return Http.readResponse(sock.getInputStream());
        }
        finally
        {
            // The socket is closed after the whole response body has been read into memory, or on failure.
            sock.close();
        }
    }

    /**
     * Writes "--BOUNDARY" with CRLF; the final one adds a trailing "--" to close the multipart
     * body.
     */
    private static void writeBoundary(ByteArrayOutputStream bos, boolean last)
            throws IOException
    {
        bos.write('-');
        bos.write('-');
        bos.write(BOUNDARY.getBytes());
        if (last)
        {
            bos.write('-');
            bos.write('-');
        }
        bos.write('\r');
        bos.write('\n');
    }

    /**
     * Each part is preceded by a boundary and followed by CRLF; an empty list yields just the
     * closing boundary.
     */
    private byte[] toByteArray(List<Part> parts) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (Part part : parts)
        {
            writeBoundary(bos, false);
            bos.write(part.getContent());
            bos.write('\r');
            bos.write('\n');
        }
        writeBoundary(bos, true);

        return bos.toByteArray();
    }

    /**
     * Posts the given parts to the uri as multipart form data.
     * @param parts the parts to be sent
     * @return the response from which it also is possible to fetch additional
     * headers and a status code
     */
    public HttpResponse Post(List<Part> parts)
            throws IOException, ModuleException
    {
        byte[] content = toByteArray(parts);
        String head = buildHead(uri, new HashMap(), "multipart/form-data; boundary=" + BOUNDARY, content.length);

        sock = Http.makeSocket(proto, host, port);
        try
        {
            sock.setSoTimeout(timeout);

            BufferedOutputStream out = new BufferedOutputStream(sock.getOutputStream());
            // Headers are written as bytes in the platform default charset, then CRLF ends the head
            // before the binary body.
            out.write(head.getBytes());
            out.write('\r');
            out.write('\n');
            out.write(content);
            out.flush();

            return Http.readResponse(sock.getInputStream());
        }
        finally
        {
            sock.close();
        }
    }

    public HttpResponse Post(Map data, Map headers)
            throws IOException, ModuleException
    {
        return Post("application/x-www-form-urlencoded",
                encodeFormData(data),
                headers);
    }

    /**
     * Posts some data to the uri.
     * @param data the data to be sent
     * @return the response from which it also is possible to fetch additional
     * headers and a status code
     */
    public HttpResponse Post(Map data) throws IOException, ModuleException
    {
        return Post(data, new HashMap());
    }

    /**
     * Tries to abort the current connection.
     * @return <code>true</code> if that was successful or if no connection has
     * been made; <code>false</code> otherwise
     */
    public boolean abortConnection()
    {
        // Closing the socket from another thread makes a blocked read or write in Post fail with
        // an exception.
        if (sock != null)
        {
            try
            {
                sock.close();
                return true;
            }
            catch (IOException ex)
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    private void sendRequest(Socket sock, String request, String encoding)
            throws IOException
    {

        BufferedWriter out;

        if (encoding == null)
            out = new BufferedWriter(
                    new OutputStreamWriter(
                    sock.getOutputStream()));
        else
            out = new BufferedWriter(
                    new OutputStreamWriter(
                    sock.getOutputStream(), encoding));
        out.write(request);
        out.flush();
    }

    /**
     * Caller-supplied headers win; mandatory ones are added only when missing. The map passed in
     * is modified.
     */
    private String buildHead(String uri, Map headers, String contentType, int contentLength)
    {
        String result = "POST " + uri + " HTTP/1.1\r\n";
        String[] mandatory =
        {
            "Accept", "*/*",
            "Content-Type", contentType,
            "User-Agent", "Mozilla/4.0 (compatible; MileNix)",
            "Host", host,
            "Content-Length", String.valueOf(contentLength),
            "Connection", "Close",
            "Cache-Control", "no-cache"
        };

        for (int i = 0; i < mandatory.length; i += 2)
        {
            headers = mandatoryHeader(headers, mandatory[i], mandatory[i + 1]);
        }

        Iterator it = headers.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            result += e.getKey() + ": " + e.getValue() + "\r\n";
        }

        return result;
    }

    static Map mandatoryHeader(Map headers, String name, String value)
    {
        // The lookup is case-sensitive, so "content-type" in the map would not stop a second
        // Content-Type header.
        if (headers.containsKey(name))
            return headers;
        else
        {
            headers.put(name, value);
            return headers;
        }
    }

    static String encodeFormData(Map data)
    {
        try
        {
            String result = "";
            Iterator it = data.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                // Pairs are joined with '&' in the map's iteration order, e.g. {a=1, b=x y} gives
                // "a=1&b=x+y".
                if (!result.equals(""))
                    result += "&";

                result += URLEncoder.encode(e.getKey().toString(), "UTF-8") + "=" +
                        URLEncoder.encode(e.getValue().toString(), "UTF-8");
            }
            return result;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void setDefaultTimeout(int timeout)
    {
        HttpConnection.timeout = timeout;
    }

    public static void setDefaultAllowUserInteraction(boolean dummy)
    {   // no-op
    }

}
