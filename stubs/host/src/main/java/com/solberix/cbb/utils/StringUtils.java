package com.solberix.cbb.utils;

/**
 * Host stand-in: the BI platform's StringUtils, with only the members the plug-in calls.
 */
public class StringUtils extends com.fr.third.org.apache.commons.lang3.StringUtils {
}
