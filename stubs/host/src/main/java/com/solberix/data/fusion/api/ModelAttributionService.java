package com.solberix.data.fusion.api;

/**
 * Host stand-in: the BI platform's ModelAttributionService, with only the members the plug-in calls.
 */
public class ModelAttributionService {
}
