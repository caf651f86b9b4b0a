package com.fr.data;

/**
 * Host stand-in: the BI platform's NetworkHelper, with only the members the plug-in calls.
 */
public class NetworkHelper {
}
