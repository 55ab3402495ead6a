/*
 * Predicate that decides whether a listed RemoteFile is kept.
 */
package net.milenix.remotefs;

/**
 * For filtering {@link RemoteFile}'s in a {@link RemoteFS}
 */

public interface RemoteFileFilter {
    boolean accept(RemoteFile remoteFile);
}
