package com.solberix.provider.api.dc;

/**
 * Host stand-in: the BI platform's DcIndexDimensionProviderFactory, with only the members the plug-in calls.
 */
public class DcIndexDimensionProviderFactory {
}
