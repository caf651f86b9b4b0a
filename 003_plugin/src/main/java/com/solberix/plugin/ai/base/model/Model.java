/*
 * Runtime annotation listing the JSON type names under which ModelUtils registers the annotated
 * class.
 */
package com.solberix.plugin.ai.base.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Model {

    String[] value();

}
