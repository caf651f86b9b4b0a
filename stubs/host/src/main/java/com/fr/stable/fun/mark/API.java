package com.fr.stable.fun.mark;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's API, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface API {
    int level() default 0;
}
