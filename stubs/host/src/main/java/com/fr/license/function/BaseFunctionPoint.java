package com.fr.license.function;

/**
 * Host stand-in: the BI platform's BaseFunctionPoint, with only the members the plug-in calls.
 */
public class BaseFunctionPoint {
}
