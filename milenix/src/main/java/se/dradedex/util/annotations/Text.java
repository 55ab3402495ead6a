package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Use this annotation on a field to denote its (label) text.</p>
 *
 * <p>Examples:</p>
 *
 * <blockquote><code>
 * @Text("Perform action")<br>
 * private JButton btnPerformAction;<br>
 * @Text<br>
 * private JButton btnPerformAction;<br>
 * @Text(value = "Your email address:" postfix = "@users.sourceforge.net")<br>
 * private JLabel lblAddress;<br>
 * </code></blockquote>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Text {
    /**
     * @return Label text
     */
    String value() default "";
    
    /**
     * @return String to denote modifiable trailing part of the text
     */
    String postfix() default "";
}
