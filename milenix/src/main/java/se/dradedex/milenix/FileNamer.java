package se.dradedex.milenix;

/**
 * A FileNamer suggests a name for a file to be added to an album.
 */
public interface FileNamer {
  /**
   * The context tracks names already handed out in the target folder.
   */
  String createName(AlbumObject file, FileNamerContext ctx);
}
