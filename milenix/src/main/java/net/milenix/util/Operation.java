/*
 * Per-item action for Work.forEach that, unlike Consumer, may throw checked exceptions.
 */
package net.milenix.util;

@FunctionalInterface
public interface Operation<T> {
    void accept(T item) throws Exception;
}
