/*
 * Wraps a script failure together with the File it came from, and builds its message from the
 * innermost cause of the chain. The static of() also recovers a location from a trailing " @ line
 * X, column Y." in that message. The parsed line is used only when the caller passes -1 as the
 * line number.
 */
package se.dradedex.util;

import java.io.File;
import java.util.Scanner;

public class ScriptException extends javax.script.ScriptException implements ContextualException {

	/**
	 * Kept so getFile() can return the whole File, since the superclass stores only its name.
	 */
	private File file;

	public ScriptException(String message, File file, int lineNumber, int columnNumber) {
		super(message, file.getName(), lineNumber, columnNumber);
		this.file = file;
	}

	public ScriptException(String message, File file, int lineNumber) {
		super(message, file.getName(), lineNumber);
		this.file = file;
	}

	public ScriptException(Throwable cause, File file, int lineNumber) {
		super(getDetailedMessageFromCause(cause), file.getName(), lineNumber);
		// The message comes from the root cause, but the recorded cause is the given throwable's
		// own cause, so the outermost wrapper is left out of the chain.
		initCause(cause.getCause());
		this.file = file;
	}
	
	@Override
	public File getFile() {
		return file;
	}

	public static ScriptException of(Throwable cause, File file, int lineNumber) {
		String msg = getDetailedMessageFromCause(cause);
		int line = -1;
		int column = -1;

		// Split off a trailing " @ line X, column Y." location and parse it
		int atIndex = msg.indexOf(" @ line ");

		if (atIndex != -1) {
			String locPart = msg.substring(atIndex);

			msg = msg.substring(0, atIndex);

			// Spaces, commas and periods are all delimiters, so the token after "line" or "column"
			// is the bare number; scanning stops once the column has been read.
			Scanner sc = new Scanner(locPart).useDelimiter(" |,|\\.");

			while (sc.hasNext()) {
				String token = sc.next();
				if (token.equals("line")) {
					line = sc.nextInt();
				} else if (token.equals("column")) {
					column = sc.nextInt();
					break;
				}
			}
		}

		ScriptException result = new ScriptException(msg, file, lineNumber != -1 ? lineNumber : line, column);
		// Unlike the constructor, this keeps the full original throwable as the cause.
		result.initCause(cause);

		return result;
	}

	private static Throwable getRootCause(Throwable t) {
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}

	private static String getDetailedMessageFromCause(Throwable cause) {
		cause = getRootCause(cause);
		String msg;
		if (cause instanceof javax.script.ScriptException) {
			msg = cause.toString();
			javax.script.ScriptException scriptEx = (javax.script.ScriptException) cause;
			int locationIndex = msg.indexOf(" in " + scriptEx.getFileName());
			if (locationIndex != -1) {
				msg = msg.substring(0, locationIndex);
			}
		} else {
			msg = cause.toString();
		}
		return msg;
	}
}
