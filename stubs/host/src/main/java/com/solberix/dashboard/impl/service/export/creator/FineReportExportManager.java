package com.solberix.dashboard.impl.service.export.creator;

/**
 * Host stand-in: the BI platform's FineReportExportManager, with only the members the plug-in calls.
 */
public class FineReportExportManager {
}
