/*
 * Action with no argument or result that may throw checked exceptions.
 */
package net.milenix.util;

@FunctionalInterface
public interface Task {
    void call() throws Exception;
}
