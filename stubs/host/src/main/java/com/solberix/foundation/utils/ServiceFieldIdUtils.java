package com.solberix.foundation.utils;

/**
 * Host stand-in: the BI platform's ServiceFieldIdUtils, with only the members the plug-in calls.
 */
public class ServiceFieldIdUtils {
}
