package se.dradedex.util;

import java.io.IOException;

/**
 * Signals that a file could not be written or read because access was refused.
 */
public class PermissionDeniedException extends IOException {

    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
