package com.solberix.dashboard.api;

/**
 * Host stand-in: the BI platform's FineReportEntryType, with only the members the plug-in calls.
 */
public enum FineReportEntryType {
    VIEW,
    EDIT,
    MOUNT
}
