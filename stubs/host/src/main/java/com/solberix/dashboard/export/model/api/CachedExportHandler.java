package com.solberix.dashboard.export.model.api;

/**
 * Host stand-in: the BI platform's CachedExportHandler, with only the members the plug-in calls.
 */
public class CachedExportHandler {
}
