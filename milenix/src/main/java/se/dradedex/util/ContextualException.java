/*
 * Describes an error tied to a file position, by line and column.
 */
package se.dradedex.util;

import java.io.File;

public interface ContextualException {

    File getFile();

    int getLineNumber();

    int getColumnNumber();

    String getMessage();

    Throwable getCause();
}
