package com.solberix.common.exception.conf.dashboard.check;

/**
 * Host stand-in: the BI platform's FineDetailTableNoCommonTableException, with only the members the plug-in calls.
 */
public class FineDetailTableNoCommonTableException extends RuntimeException {
}
