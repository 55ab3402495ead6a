package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Use this annotation on a field to denote its window title.</p>
 *
 * <p>Example:</p>
 *
 * <blockquote><code>
 * @Title("A window")<br>
 * private JFrame frame;<br>
 * </code></blockquote>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Title {
    /**
     * @return Window title text
     */
   public String value() default "";
}
