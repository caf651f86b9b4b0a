package com.solberix.provider.api.dc.structure;

/**
 * Host stand-in: the BI platform's DimensionDataInfo, with only the members the plug-in calls.
 */
public class DimensionDataInfo {
}
