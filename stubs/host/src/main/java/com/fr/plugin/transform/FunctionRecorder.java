package com.fr.plugin.transform;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Host stand-in: the BI platform's FunctionRecorder, with only the members the plug-in calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FunctionRecorder {
}
