package com.solberix.dashboard.export.model.provider.strategy;

/**
 * Host stand-in: the BI platform's ExportModelStrategy, with only the members the plug-in calls.
 */
public class ExportModelStrategy {
}
