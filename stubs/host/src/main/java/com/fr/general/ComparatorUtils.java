package com.fr.general;

/**
 * Host stand-in: the BI platform's ComparatorUtils, with only the members the plug-in calls.
 */
public class ComparatorUtils {
}
