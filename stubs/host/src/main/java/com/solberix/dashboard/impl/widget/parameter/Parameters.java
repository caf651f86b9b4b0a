package com.solberix.dashboard.impl.widget.parameter;

/**
 * Host stand-in: the BI platform's Parameters, with only the members the plug-in calls.
 */
public class Parameters {
}
