package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Use this annotation on a field to denote that it is bound between
 * GUI and program.</p>
 *
 * <p>Example:</p>
 *
 * <blockquote><code>
 * @Bound<br>
 * private JRadioButton radioButtonCoffee;<br>
 * @Bound<br>
 * private float paidAmount;<br>
 * </code></blockquote>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Bound {
    /** The name of the bound property, when it differs from the field's (or for a class) */
    String value() default "";
}
