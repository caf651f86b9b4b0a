/*
 * Annotation kept at runtime, so reflection can read its single required string value from
 * annotated types.
 */
package com.solberix.plugin.ai.base.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Parser {
    String value();
}
