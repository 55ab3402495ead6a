package net.milenix.remotefs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking methods that can recover from IO exceptions, such as connection loss, and retry the operation
 * to complete successfully by first reestablishing the connection.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RecoverFromIOException {
}
