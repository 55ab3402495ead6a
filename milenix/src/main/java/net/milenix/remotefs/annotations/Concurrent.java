package net.milenix.remotefs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking methods that are thread safe. A method should be marked as Concurrent if it can safely be used
 * by multiple threads in parallel with no risk of leaving the remote file system in an invalid state. See usages of
 * the annotation for real usage.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Concurrent {
}
