package com.solberix.dashboard.api.widget;

/**
 * Host stand-in: the BI platform's FineWidget, with only the members the plug-in calls.
 */
public class FineWidget {
}
