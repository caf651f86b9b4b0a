/*
 * Lists condition classes that must all match before the annotated class is created.
 */
package com.solberix.plugin.conversation.context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Conditional {
    Class<? extends Condition>[] value();
}
