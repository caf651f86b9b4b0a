package com.fr.decision.webservice.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's VisitRefer, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface VisitRefer {
    String[] refer() default {};

    VisitReferStrategy strategy() default VisitReferStrategy.AND;

    boolean required() default true;
}
