package com.solberix.dashboard.api.structure.result.preview.control.time;

/**
 * Host stand-in: the BI platform's YearMonthControlPreviewResult, with only the members the plug-in calls.
 */
public class YearMonthControlPreviewResult {
}
