package com.solberix.dashboard.api.structure.result.preview.detail;

/**
 * Host stand-in: the BI platform's DetailPreviewResult, with only the members the plug-in calls.
 */
public class DetailPreviewResult {
}
