package com.serotonin.m2m2.web.dwr.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in core: who may call a DWR method; a method without it can't be called. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DwrPermission {
    boolean anonymous() default false;

    boolean user() default false;

    boolean admin() default false;
}
