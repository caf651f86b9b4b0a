package com.fr.decision.base.util;

/**
 * Host stand-in: the BI platform's UUIDUtil, with only the members the plug-in calls.
 */
public class UUIDUtil {
}
