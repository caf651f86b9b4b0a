package com.solberix.dashboard.api.widget.fine.creator;

import com.solberix.dashboard.impl.widget.parameter.Parameters;

/**
 * Host stand-in: the BI platform's UrlParameterProcessor, with only the members the plug-in calls.
 */
public class UrlParameterProcessor implements FineWidgetProcessor {

    private final Parameters parameters;

    public UrlParameterProcessor(Parameters parameters) {
        this.parameters = parameters;
    }
}
