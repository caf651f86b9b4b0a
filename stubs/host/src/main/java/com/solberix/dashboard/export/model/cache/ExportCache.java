package com.solberix.dashboard.export.model.cache;

/**
 * Host stand-in: the BI platform's ExportCache, with only the members the plug-in calls.
 */
public class ExportCache {
}
