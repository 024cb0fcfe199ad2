/*
 * Runtime-retained annotation that tags a class with a type and a class type for binding.
 */
package com.syvovio.qlib.testbind;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BindKind {
    String type();
    String classtype();
}
