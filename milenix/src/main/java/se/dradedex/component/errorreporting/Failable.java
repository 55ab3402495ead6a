package se.dradedex.component.errorreporting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Place failable annotation on any JComponent field that should be able
 * to fail. The field will be matched to failure reports with the same key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Failable {
    /**
     * The key matched by ErrorReporter.putFailed. It must be unique within a monitored class, or
     * the ErrorReporter constructor throws.
     */
    String value();
}
