package com.solberix.dashboard.impl.helper;

/**
 * Host stand-in: the BI platform's FineExportUtils, with only the members the plug-in calls.
 */
public class FineExportUtils {
}
