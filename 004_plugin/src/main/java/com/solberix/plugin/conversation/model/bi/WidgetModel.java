/*
 * Runtime-visible type annotation that, like Model, carries an array of string names.
 */
package com.solberix.plugin.conversation.model.bi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WidgetModel {
    String[] value();
}
