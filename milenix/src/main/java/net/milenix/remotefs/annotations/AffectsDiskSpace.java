package net.milenix.remotefs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking methods that affect the disk usage of a file system. These methods, if they change data,
 * can/will cause the file size usage to change, which should invalidate any caching of disk usage information, if
 * implemented.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AffectsDiskSpace {
}
