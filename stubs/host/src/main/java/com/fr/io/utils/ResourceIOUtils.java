package com.fr.io.utils;

/**
 * Host stand-in: the BI platform's ResourceIOUtils, with only the members the plug-in calls.
 */
public class ResourceIOUtils {
}
