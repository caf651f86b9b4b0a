package com.fr.decision.webservice.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's FinePathVariable, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FinePathVariable {
    String value() default "";
}
