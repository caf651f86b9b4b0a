package com.fr.stable;

/**
 * Host stand-in: the BI platform's AssistUtils, with only the members the plug-in calls.
 */
public class AssistUtils {
}
