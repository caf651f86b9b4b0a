package com.fr.web.utils;

/**
 * Host stand-in: the BI platform's WebUtils, with only the members the plug-in calls.
 */
public class WebUtils {
}
