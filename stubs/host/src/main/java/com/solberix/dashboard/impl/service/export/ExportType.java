package com.solberix.dashboard.impl.service.export;

/**
 * Host stand-in: the BI platform's ExportType, with only the members the plug-in calls.
 */
public enum ExportType {
    WIDGET_EXCEL, GLOBAL_EXCEL
}
