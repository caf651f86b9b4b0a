package com.solberix.widget.direct.impl.provider;

import com.solberix.widget.api.cell.WidgetEngineProvider;

/**
 * Host stand-in: the BI platform's DirectWidgetEngineProvider, with only the members the plug-in calls.
 */
public class DirectWidgetEngineProvider implements WidgetEngineProvider {
}
