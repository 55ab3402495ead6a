package se.dradedex.net;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Allows an alias if it resolves to the same file.
 *
 * <p>
 * Uses org.eclipse.jetty.util.resource.PathResource#getAliasPath()
 * and org.eclipse.jetty.util.resource.PathResource#getPath()
 * to see if they both point to the same actual file.
 */
class SameFileAliasChecker implements ContextHandler.AliasCheck {

  /**
   * Logs whether an alias was allowed or ignored.
   */
  private static final Logger LOG = Log.getLogger(SameFileAliasChecker.class);

  @Override
  public boolean check(String uri, Resource resource) {
    // Only path-backed resources can be compared on the file system, so all others are refused.
    if (!(resource instanceof PathResource)) {
      return false;
    }

    try {
      PathResource pathResource = (PathResource) resource;
      Path path = pathResource.getPath();
      Path alias = pathResource.getAliasPath();

      // serve aliases, if they point to the same file when resolved
      if (Files.isSameFile(path, alias)) {
        if (LOG.isDebugEnabled())
          LOG.debug("Allow alias to same file {} --> {}", path, alias);

        return true;
      }
      return false;
    } catch (IOException e) {
      // An I/O failure, such as a missing target, refuses the alias.
      LOG.ignore(e);
      return false;
    }
  }

}
