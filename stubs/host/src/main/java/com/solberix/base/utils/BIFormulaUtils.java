package com.solberix.base.utils;

/**
 * Host stand-in: the BI platform's BIFormulaUtils, with only the members the plug-in calls.
 */
public class BIFormulaUtils {
}
