package com.fr.record.analyzer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's EnableMetrics, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableMetrics {
}
