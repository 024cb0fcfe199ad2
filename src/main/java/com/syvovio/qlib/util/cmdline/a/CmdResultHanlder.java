/*
 * Runtime-retained annotation for methods only, with a single string attribute that defaults to
 * empty and is read by reflection.
 */
package com.syvovio.qlib.util.cmdline.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All command lines executed result handler
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CmdResultHanlder {
    String cmd() default "";
}
