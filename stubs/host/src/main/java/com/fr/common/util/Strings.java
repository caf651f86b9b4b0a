package com.fr.common.util;

/**
 * Host stand-in: the BI platform's Strings, with only the members the plug-in calls.
 */
public class Strings {
}
