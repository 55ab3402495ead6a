/*
 * Reports whether the class has a frame among the current thread's top maxDepth stack frames.
 */
package net.milenix.util;

public class StackInspector {
	public static boolean isClassInStack(final Class clazz, final int maxDepth) {
       return StackWalker.getInstance().walk(frames ->
          frames.limit(maxDepth).anyMatch(f -> f.getClassName().equals(clazz.getName())));
    }
}
