/*
 * Sends WebDAV requests over a Commons HttpClient using Jackrabbit method classes. connect turns
 * the server string into a host configuration, a pooled connection manager and a client holding
 * credentials, and keeps the URL path as rootDirectory. Each file operation joins rootDirectory
 * with its argument, percent-encodes the result with urlEncode and runs one method. It then checks
 * the status, wraps IOException and DavException in RuntimeException and releases the connection
 * in a finally block. Nothing works before connect, since client is null until then. Status limits
 * differ: createDirectory and deleteFile fail only on 500 or above, the other operations on 300 or
 * above.
 */
package info.cqs.remotefs.webdav;

import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

import se.dradedex.util.IO;

public class WebDavClient {
    
    /**
     * Null until connect runs; disconnect does not clear it.
     */
    HttpClient client;
    /**
     * Path part of the server URL, prefixed to every request path; empty when the server string
     * has no path.
     */
    String rootDirectory;

    public void connect(String homeUri, String username, String password) {
        try {

            // The scheme is added here, so the server string must not carry one; "host:8080/dav"
            // yields host "host", port 8080 and path "/dav".
            URL url = new URL("http://" + homeUri);
            HostConfiguration hostConfig = createHostConfiguration(url.getHost());
            // url.getPort() is -1 when the server string names no port.
            hostConfig.setHost(url.getHost(), url.getPort());
            rootDirectory = url.getPath();
            HttpConnectionManager connectionManager = createConnectionManager(hostConfig);
            client = createHttpClient(connectionManager, hostConfig, username, password);

        } catch(MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return client != null;
    }

    public void createDirectory(String name) {
        String totalPath = IO.combinePaths(rootDirectory, name);
        MkColMethod m = new MkColMethod(urlEncode(totalPath));
        
        try {
            int status = client.executeMethod(m);
            // Statuses below 500, including 405 for a collection that already exists, pass
            // silently.
            if(status >= 500) throw new RuntimeException(m.getResponseBodyAsString());
        } catch(IOException e) {
            throw new RuntimeException(e);
        } finally {
            m.releaseConnection();
        }
    }

    public RemoteFile[] listFiles(String directory) {
        ArrayList<RemoteFile> files = new ArrayList<RemoteFile>();

        PropFindMethod m = null;
 
        try {
            String totalPath = IO.combinePaths(rootDirectory, directory);
            totalPath = IO.combinePaths(totalPath, "/");
            
            // Depth 1 asks for the collection and its direct members only, with just the
            // properties from getPropsNameSet.
            m = new PropFindMethod(urlEncode(totalPath), getPropsNameSet(), 1);
            int status = client.executeMethod(m);
            if(status >= 300) {
                System.out.println("Failing listing " + totalPath);
                throw new RuntimeException(m.getResponseBodyAsString());
            }

            MultiStatusResponse[] responses = m.getResponseBodyAsMultiStatus().getResponses();
            files = new ArrayList<RemoteFile>(responses.length);
            // Starts at 1 to skip the first response, taken to be the listed collection itself.
            for(int i = 1; i < responses.length; i++) {
                // A failure on one entry, such as a missing content length, is logged and skipped
                // so the rest of the listing is kept.
                try {
                    RemoteFile f = convertResponseToRemoteFile(responses[i]);
                    if(f != null) files.add(f);
                } catch(Exception e) {
                    System.err.println("Failed on resource: " + responses[i] + "Exception: " + e);
                }
            }

        } catch(IOException e) {
            throw new RuntimeException(e);
        } catch(DavException e) {
            throw new RuntimeException(e);
        } finally {
            if(m != null) m.releaseConnection();
        }

        // Failures throw before this point; a collection with no members gives an empty array.
        return files.toArray(new RemoteFile[0]);
    }
    
    /**
     * convertResponseToRemoteFile reads only content length and last-modified from these; the
     * folder test uses the href instead.
     */
    private static DavPropertyNameSet getPropsNameSet() {
        DavPropertyNameSet nameSet = new DavPropertyNameSet();
        nameSet.add(DavPropertyName.ISCOLLECTION);
        nameSet.add(DavPropertyName.GETCONTENTTYPE);
        nameSet.add(DavPropertyName.GETLASTMODIFIED);
        nameSet.add(DavPropertyName.GETCONTENTLENGTH);
        nameSet.add(DavPropertyName.RESOURCETYPE);
        return nameSet;
    }

    void deleteFile(String name) {
        String totalPath = IO.combinePaths(rootDirectory, name);
        DeleteMethod m = new DeleteMethod(urlEncode(totalPath));
        try {
            int status = client.executeMethod(m);
            // Statuses from 300 to 499, such as 404 for a missing file, are not treated as
            // failures here.
            if(status >= 500) {
                throw new RuntimeException(m.getResponseBodyAsString());
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        } finally {
            m.releaseConnection();
        }
    }

    void deleteDirectory(String name) {
        String totalPath = IO.combinePaths(rootDirectory, name);
        totalPath = IO.combinePaths(totalPath, "/");
        System.out.println("deleting directory " + totalPath);
        DeleteMethod m = new DeleteMethod(urlEncode(totalPath));
        try {
            int status = client.executeMethod(m);
            if(status >= 300) {
                throw new RuntimeException(m.getResponseBodyAsString());
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        } finally {
            m.releaseConnection();
        }
    }

    void move(String from, String to) {
        // MOVE gets full URLs for both ends: host URL, then root directory, then the given path.
        String hosturl = client.getHostConfiguration().getHostURL();
        String totalFrom = IO.combinePaths(rootDirectory, from);
        String totalTo = IO.combinePaths(rootDirectory, to);
        totalFrom = IO.combinePaths(hosturl, totalFrom);
        totalTo = IO.combinePaths(hosturl, totalTo);
        System.out.println("Moving " + from + " to " + to);
        // Overwrite is false, so an existing target makes the server refuse and the status check
        // throws.
        MoveMethod m = new MoveMethod(urlEncode(totalFrom), urlEncode(totalTo), false);
        try {
            int status = client.executeMethod(m);
            if(status >= 300) {
                throw new RuntimeException(m.getResponseBodyAsString());
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        } finally {
            m.releaseConnection();
        }
    }

    void putFile(File file, String path) {
        String totalPath = IO.combinePaths(rootDirectory, path);
        
        PutMethod m = new PutMethod(urlEncode(totalPath));
        // Every upload is labelled text/plain, whatever the file holds.
        String contentType = "text/plain";
        RequestEntity fileEntity = new FileRequestEntity(file, contentType);
        m.setRequestEntity(fileEntity);

        try {
            int status = client.executeMethod(m);
            if(status >= 300) {
                throw new RuntimeException(m.getResponseBodyAsString());
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        } finally {
            m.releaseConnection();
        }
    }

    private RemoteFile convertResponseToRemoteFile(MultiStatusResponse response) {
        // Only properties returned with status 200 are read; one the server reported as missing is
        // absent from this set.
        DavPropertySet props = response.getProperties(HttpStatus.SC_OK);
        String name = response.getHref();

        // decode it so we can do manipulation of it.
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch(UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        // A trailing slash marks a collection: "/dav/docs/" loses the slash and keeps the part
        // after the last remaining one, giving "docs" with size 0 and no date.
        if(isDavFolderName(name)) {
            name = name.substring(0, name.length() - 1);
            int i = name.lastIndexOf("/");
            if(i > 0) {
                name = name.substring(i+1);
            }
            return new WebDavFile(name, 0, null, true, false);
        }
        int i = name.lastIndexOf("/");
        // The check is i > 0, so a name whose only slash is the first character, like "/x", is
        // kept whole.
        if(i > 0) {
            name = name.substring(i+1);
        }
        // If either property is missing, the lookup fails here, and listFiles logs and skips the
        // entry.
        long size = Long.parseLong(props.get(DavPropertyName.GETCONTENTLENGTH).getValue().toString());
        // Parsed with the deprecated Date(String) constructor.
        Date date = new Date(props.get(DavPropertyName.GETLASTMODIFIED).getValue().toString());
        return new WebDavFile(name, size, date, false, false);
    }

    private static HostConfiguration createHostConfiguration(String hostUri) {
        HostConfiguration hostConfig = new HostConfiguration();
        hostConfig.setHost(hostUri);
        return hostConfig;
    }

    private static HttpConnectionManager createConnectionManager(HostConfiguration hostConfig) {
        // Pooled and usable from several threads, capped at 5 connections to the configured host.
        HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        int maxHostConnections = 5;
        params.setMaxConnectionsPerHost(hostConfig, maxHostConnections);
        connectionManager.setParams(params);
        return connectionManager;
    }

    private static HttpClient createHttpClient(HttpConnectionManager connectionManager,
                                               HostConfiguration hostConfig,
                                               String username, String password) {
        HttpClient client = new HttpClient(connectionManager);
        client.setHostConfiguration(hostConfig);
        Credentials credentials = new UsernamePasswordCredentials(username, password);
        // The credentials are given only to the configured server, not to any host that asks
        client.getState().setCredentials(new AuthScope(hostConfig.getHost(), hostConfig.getPort()), credentials);
        return client;
    }

    private boolean isDavFolderName(String name) {
        return name.endsWith("/");
    }
    
    private static String urlEncode(String s) {
        StringBuilder sb = new StringBuilder();
        
        try {
            // get bytes as UTF-8 and convert to 8859_1 (1:1 mapping)
            byte[] bytes = s.getBytes("UTF-8");
            s = new String(bytes, "8859_1");
        } catch(UnsupportedEncodingException ex) {}

        char[] chars = s.toCharArray();
        
        for(int i = 0; i < chars.length; i++) {
            // Escapes non-ASCII bytes, space, '#', '%', apostrophe and '?'; '/' and other ASCII
            // characters pass through, so path separators stay intact. Example: "a b" becomes
            // "a%20b", and 'é', whose UTF-8 bytes are C3 A9, becomes "%C3%A9".
            if(chars[i] > 127 || chars[i] == 32 || chars[i] == '#' || chars[i] == '%' || chars[i] == '\'' || chars[i] == '?') {
                sb.append('%');
                sb.append(hexDigits[(chars[i] & 0xF0) >> 4]);
                sb.append(hexDigits[chars[i] & 0x0F]);
            } else {
                sb.append(chars[i]);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Uppercase hex digits indexed by a 4-bit value.
     */
    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
