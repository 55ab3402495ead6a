/*
 * Marker annotation with no elements, placed only on methods and kept at runtime so reflection can
 * find it.
 */
package info.cqs.remotefs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AffectsDiskSpace {

}
