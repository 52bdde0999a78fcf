/*
 * Declares an annotation with a required int priority for types, methods and constructors, kept in
 * class files but not readable at run time.
 */
package com.a.a.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(value={ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Tagged {
    int priority();
}
