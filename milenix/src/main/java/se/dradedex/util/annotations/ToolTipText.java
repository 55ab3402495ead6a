package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Use this annotation on a field to denote its tool tip text.</p>
 *
 * <p>Example:</p>
 *
 * <blockquote><code>
 * @ToolTipText("Select to perform action")<br>
 * private JButton btnPerformAction;<br>
 * </code></blockquote>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ToolTipText {
    /**
     * @return Tool tip text
     */
    String value() default "";
}
