/*
 * Copies titles, comments and keywords from a JSON data file back onto an existing album tree. It
 * reads data1.json under the given base URL and walks its "objects" array. Each entry is matched
 * by name to a child of dest, and any non-null comment, title or keywords are set on that child.
 * Folder entries recurse with the base URL extended by the entry's path, so the remote tree is
 * followed only where a local child of the same name exists.
 */
package se.dradedex.milenix;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import se.dradedex.util.IO;

class JSONImporter {
  
  public static void importFromURL(URL url, AlbumObject dest) throws IOException, JsonException {
    // Only the first data page is read, so entries on data2.json and later pages of a paged folder
    // are never seen.
    URL dataURL = new URL(IO.combinePaths(url.toExternalForm(), "data1.json"));
    URLConnection conn = dataURL.openConnection();
    JsonObject rootObject;
    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
      rootObject = (JsonObject)Jsoner.deserialize(reader);
    }
    // The root must be an object holding an "objects" array; any other shape fails on these casts
    // or in the loop.
    JsonArray folders = (JsonArray)rootObject.get("objects");
    for (Object ch: folders) {
      JsonObject child = (JsonObject)ch;
      // Entries without a local child of the same name are skipped, along with anything below
      // them.
      AlbumObject matchingChild = dest.getChild((String)child.get("name"));
      if (matchingChild != null) {
        String comment = (String)child.get("comment");
        if (comment != null) {
          matchingChild.setComment(comment);
          System.out.println("Setting comment for " + matchingChild);
        }
        String title = (String)child.get("title");
        if (title != null) {
          matchingChild.setTitle(title);
          System.out.println("Setting title for " + matchingChild);
        }
        String keywords = (String)child.get("keywords");
        if (keywords != null) {
          matchingChild.setKeywords(keywords);
          System.out.println("Setting keywords for " + matchingChild);
        }
        if ("folder".equals(child.get("category"))) {
          // Recursion reads the child folder's own data1.json, with that child as the new
          // destination.
          importFromURL(new URL(url.toExternalForm() + "/" + child.get("path")), matchingChild);
        }
      }
    }
  }
  
}
