package com.solberix.widget.direct.impl.provider;

/**
 * Host stand-in: the BI platform's DirectWidgetEngineProvider, with only the members the plug-in calls.
 */
public class DirectWidgetEngineProvider {
}
