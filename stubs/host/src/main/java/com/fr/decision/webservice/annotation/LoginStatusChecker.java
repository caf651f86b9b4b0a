package com.fr.decision.webservice.annotation;

import com.fr.decision.webservice.v10.login.TokenResource;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's LoginStatusChecker, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LoginStatusChecker {

    /**
     * Whether the request must carry a valid login.
     */
    boolean required() default true;

    /**
     * Where the login token is read from.
     */
    TokenResource tokenResource() default TokenResource.HEADER;
}
