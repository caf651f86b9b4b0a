package com.solberix.dashboard.api.structure.result.preview.table;

/**
 * Host stand-in: the BI platform's VanChartPreviewResult, with only the members the plug-in calls.
 */
public class VanChartPreviewResult {
}
