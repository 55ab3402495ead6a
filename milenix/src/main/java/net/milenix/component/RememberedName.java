package net.milenix.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the key can be read by reflection from the annotated descriptor type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
/**
 * Any MileNixNameDialog-associated descriptor can be annotated with
 * RememberedName. Use type "String" as key!
 */
public @interface RememberedName {
	String value();
}
