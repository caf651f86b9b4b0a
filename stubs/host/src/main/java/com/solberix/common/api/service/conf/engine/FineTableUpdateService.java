package com.solberix.common.api.service.conf.engine;

/**
 * Host stand-in: the BI platform's FineTableUpdateService, with only the members the plug-in calls.
 */
public class FineTableUpdateService {
}
