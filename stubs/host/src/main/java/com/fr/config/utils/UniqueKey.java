package com.fr.config.utils;

/**
 * Host stand-in: the BI platform's UniqueKey, with only the members the plug-in calls.
 */
public class UniqueKey {
}
