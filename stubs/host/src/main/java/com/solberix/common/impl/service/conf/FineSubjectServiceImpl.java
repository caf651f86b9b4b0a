package com.solberix.common.impl.service.conf;

/**
 * Host stand-in: the BI platform's FineSubjectServiceImpl, with only the members the plug-in calls.
 */
public class FineSubjectServiceImpl {
}
