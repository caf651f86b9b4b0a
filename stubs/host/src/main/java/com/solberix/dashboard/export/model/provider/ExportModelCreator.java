package com.solberix.dashboard.export.model.provider;

/**
 * Host stand-in: the BI platform's ExportModelCreator, with only the members the plug-in calls.
 */
public class ExportModelCreator {
}
