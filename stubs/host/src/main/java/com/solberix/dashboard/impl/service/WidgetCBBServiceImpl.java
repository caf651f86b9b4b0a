package com.solberix.dashboard.impl.service;

/**
 * Host stand-in: the BI platform's WidgetCBBServiceImpl, with only the members the plug-in calls.
 */
public class WidgetCBBServiceImpl {
}
