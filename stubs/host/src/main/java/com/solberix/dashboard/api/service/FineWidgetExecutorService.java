package com.solberix.dashboard.api.service;

/**
 * Host stand-in: the BI platform's FineWidgetExecutorService, with only the members the plug-in calls.
 */
public class FineWidgetExecutorService {
}
