package com.serotonin.m2m2.web.mvc.rest.v1.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in core: a model written to and read from CSV by its CSVColumnGetter and CSVColumnSetter members. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CSVEntity {
    /** The columns are those of a subclass too. */
    boolean derived() default false;

    String typeName() default "";
}
