package com.fr.intelli.record;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's Focus, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Focus {
    String id() default "";

    String text() default "";

    Original source() default Original.PLUGIN;
}
