package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Use this annotation on a field to denote an indirect tab title
 * (read from another field value).</p>
 *
 * <p>Example:</p>
 *
 * <blockquote><code>
 * private String tabTitle;<br>
 * @TabTitle("tabTitle")<br>
 * private JPanel tabPanel;<br>
 * </code></blockquote>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TabTitle {
    /**
     * @return Tab title
     */
    String value() default "";
}
