package com.fr.platform.scaffold.utils;

/**
 * Host stand-in: the BI platform's NetworkUtil, with only the members the plug-in calls.
 */
public class NetworkUtil {
}
