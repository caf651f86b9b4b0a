package com.fr.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's Identifier, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Identifier {
}
