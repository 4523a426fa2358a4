/*
 * Field annotation kept at runtime, so reflection can read it; it marks a field readable and
 * writable, and both flags default to true.
 */
package com.renrilin.advantage.mode;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldFlags {
    public abstract boolean writable() default true;
    public abstract boolean readable() default true;
}
