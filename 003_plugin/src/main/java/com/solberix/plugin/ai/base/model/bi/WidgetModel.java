/*
 * Runtime annotation for types, carrying a required array of string names and nothing else.
 */
package com.solberix.plugin.ai.base.model.bi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface WidgetModel {

    String[] value();

}
