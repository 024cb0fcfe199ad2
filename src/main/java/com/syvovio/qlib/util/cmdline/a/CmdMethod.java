/*
 * Runtime-retained annotation for methods only, read by reflection; each of its three string
 * attributes defaults to the empty string.
 */
package com.syvovio.qlib.util.cmdline.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Command Line Method Annotation Defined
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CmdMethod {
    String cmd() default "";

    String disc() default "";

    String paraCheck() default "";
}
