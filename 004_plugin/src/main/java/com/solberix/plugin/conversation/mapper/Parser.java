/*
 * Marks a parser class with the name it is registered under; runtime retention lets the mapper
 * read it through reflection.
 */
package com.solberix.plugin.conversation.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Parser {
    String value();
}
