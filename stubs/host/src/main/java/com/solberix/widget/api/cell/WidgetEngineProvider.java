package com.solberix.widget.api.cell;

/**
 * Host stand-in: the BI platform's WidgetEngineProvider, with only the members the plug-in calls.
 */
public interface WidgetEngineProvider {
}
