package com.solberix.foundation.session.api.aspect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's Session, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Session {
    Class<?> construct();
}
