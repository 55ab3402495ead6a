/*
 * Keeps a stack of file names per script engine, stored as an engine-scope attribute, so nested
 * evaluations can restore ScriptEngine.FILENAME when they finish. Callers push on entry and pop on
 * exit in matching order. A null file pushes a placeholder that keeps pushes and pops balanced but
 * is never made the current name.
 */
package se.dradedex.util;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

public class ScriptExceptions {
	private static final String FILENAME_STACK = "javax.script.filename.stack";
	private static final String NAME_UNKNOWN = "<NAME_UNKNOWN>";

	private ScriptExceptions() {
	}

	public static void pushFileName(String fileName, ScriptEngine scriptEngine) {
		getStack(scriptEngine).push(fileName);

		// When the placeholder is pushed, FILENAME keeps the enclosing script's name.
		if (!NAME_UNKNOWN.equals(fileName)) {
			scriptEngine.getContext().setAttribute(ScriptEngine.FILENAME, fileName, ScriptContext.ENGINE_SCOPE);
		}
	}

	public static String getCurrentFileName(ScriptEngine scriptEngine) {
		return (String)scriptEngine.getContext().getAttribute(ScriptEngine.FILENAME, ScriptContext.ENGINE_SCOPE);
	}

	public static void pushFileName(File file, ScriptEngine scriptEngine) {
		pushFileName(file != null ? file.getAbsolutePath() : NAME_UNKNOWN, scriptEngine);
	}

	public static void popFileName(ScriptEngine scriptEngine) {
		Deque<String> stack = getStack(scriptEngine);
		if (!stack.isEmpty()) {
			stack.pop();
			String current = null;
			// ArrayDeque iterates from the most recent push, so this finds the nearest enclosing
			// file with a known name.
			for (String name : stack) {
				if (!NAME_UNKNOWN.equals(name)) {
					current = name;
					break;
				}
			}
			if (current != null) {
				scriptEngine.getContext().setAttribute(ScriptEngine.FILENAME, current, ScriptContext.ENGINE_SCOPE);
			} else {
				// With no known names left, the attribute is removed rather than left pointing at
				// a finished script.
				scriptEngine.getContext().removeAttribute(ScriptEngine.FILENAME, ScriptContext.ENGINE_SCOPE);
			}
		}
	}

	@SuppressWarnings({"unchecked"})
	private static Deque<String> getStack(ScriptEngine scriptEngine) {
		// The stack is created lazily and lives in the engine's current context, so a different
		// context starts with an empty stack.
		Deque<String> stack = (Deque<String>)scriptEngine.getContext().getAttribute(FILENAME_STACK, ScriptContext.ENGINE_SCOPE);
		if (stack == null) {
			stack = new ArrayDeque<>();
			scriptEngine.getContext().setAttribute(FILENAME_STACK, stack, ScriptContext.ENGINE_SCOPE);
		}
		return stack;
	}
}
