package com.serotonin.m2m2.web.mvc.rest.v1.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in core: marks a model setter as the CSV column of the given header, at the given place. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CSVColumnSetter {
    int order();

    String header();
}
