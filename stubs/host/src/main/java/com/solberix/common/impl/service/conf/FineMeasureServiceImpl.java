package com.solberix.common.impl.service.conf;

/**
 * Host stand-in: the BI platform's FineMeasureServiceImpl, with only the members the plug-in calls.
 */
public class FineMeasureServiceImpl {
}
