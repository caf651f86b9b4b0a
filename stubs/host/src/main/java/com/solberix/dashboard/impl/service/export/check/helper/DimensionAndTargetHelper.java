package com.solberix.dashboard.impl.service.export.check.helper;

/**
 * Host stand-in: the BI platform's DimensionAndTargetHelper, with only the members the plug-in calls.
 */
public class DimensionAndTargetHelper {
}
