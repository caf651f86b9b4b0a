package com.solberix.dashboard.api.structure.result.preview;

/**
 * Host stand-in: the BI platform's BIPreviewResult, with only the members the plug-in calls.
 */
public class BIPreviewResult {
}
