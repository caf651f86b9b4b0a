package com.solberix.dashboard.export.model.api;

/**
 * Host stand-in: the BI platform's BIExportStrategyContext, with only the members the plug-in calls.
 */
public class BIExportStrategyContext {
}
