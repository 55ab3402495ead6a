/*
 * Runtime field annotation carrying a string value, empty by default, and an override flag that
 * defaults to false.
 */
package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Shortcut {
	String value() default "";
	boolean override() default false;
}
