package com.solberix.dashboard.api.widget.fine.creator;

/**
 * Host stand-in: the BI platform's FineWidgetProcessor, with only the members the plug-in calls.
 */
public interface FineWidgetProcessor {
}
