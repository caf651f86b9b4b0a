package com.fr.stable;

/**
 * Host stand-in: the BI platform's CodeUtils, with only the members the plug-in calls.
 */
public class CodeUtils {
}
