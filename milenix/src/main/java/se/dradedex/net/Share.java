package se.dradedex.net;

/**
 * Represents a Share to the HTTP server.
 */
public class Share implements Comparable {
  /**
   * The path in local file system.
   */
  public String localPath;

  /**
   * The URI which the share is visible through.
   */
  public String uri;

  /**
   * Indicates whether this share is active, i.e., whether it is visible on the HTTP server.
   */
  public boolean active;

  /**
   * Indicates whether this share is password protected.
   */
  public boolean passwordProtect;

  /**
   * The user name to use when password protection is in effect.
   */
  public String userName;

  /**
   * The password to use when password protection is in effect.
   */
  public String password;

  /**
   * Constructs an instance.
   * @param localPath The local path
   * @param uri The uri
   * @param active Whether the share is active
   */
  public Share(String localPath, String uri, boolean active) {
    this.localPath = localPath;
    this.uri = uri;
    this.active = active;
  }

  /**
   * Returns the uri of the share.
   * @return The uri
   */
  public String toString() {
    return uri;
  }

  /**
   * Whether this equals the other share, i.e., whether either uri or local path match.
   * @param oo The other
   * @return true if uri or local path match
   */
  public boolean equals(Object oo) {
    // Throws ClassCastException for non-Share arguments. Two shares count as equal when either
    // their URI or their local path matches.
    Share o = (Share)oo;
    return uri.equals(o.uri) || localPath.equals(o.localPath);
  }
  
  public int hashCode() {
    // Shares may be equal by URI or by path alone, so all shares share one hash code.
    return 0;
  }

  /**
   * Compares by uri.
   * @param o The other Share.
   * @return Lexicographically comparison of the uris.
   */
  public int compareTo(Object o) {
    // Ordering by URI is not aligned with equals, which also matches on path.
    return uri.compareTo(((Share)o).uri);
  }
}
