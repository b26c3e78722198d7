/*
 * Stand-in for ActiveAndroid's @Column (ActiveAndroid is served by no registry): a field stored
 * in its own column, optionally indexed.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * No default, unlike ActiveAndroid.
     */
    String name();

    boolean index() default false;
}
