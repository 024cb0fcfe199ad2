/*
 * Marks a class at run time, and through @Inherited its subclasses too, as a fast factory that
 * QClassAutoBinder collects.
 */
package com.syvovio.qlib.util.autobind.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在快速工厂类上, 表明该类是一个快速工厂
 */
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface FastFactory
{
    String type() default "";
}
