package com.solberix.provider.api.dc;

/**
 * Host stand-in: the BI platform's DcIndexDimensionProvider, with only the members the plug-in calls.
 */
public class DcIndexDimensionProvider {
}
