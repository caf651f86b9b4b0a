package com.solberix.dashboard.api.service;

/**
 * Host stand-in: the BI platform's WidgetCBBService, with only the members the plug-in calls.
 */
public class WidgetCBBService {
}
