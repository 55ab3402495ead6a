/*
 * Field annotation kept at runtime with an optional string value, empty by default, for reading by
 * reflection.
 */
package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ActionCommand {
	String value() default "";
}
