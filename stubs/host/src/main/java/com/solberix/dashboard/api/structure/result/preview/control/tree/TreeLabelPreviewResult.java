package com.solberix.dashboard.api.structure.result.preview.control.tree;

/**
 * Host stand-in: the BI platform's TreeLabelPreviewResult, with only the members the plug-in calls.
 */
public class TreeLabelPreviewResult {
}
