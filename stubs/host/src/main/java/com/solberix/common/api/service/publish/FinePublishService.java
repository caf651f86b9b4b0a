package com.solberix.common.api.service.publish;

/**
 * Host stand-in: the BI platform's FinePublishService, with only the members the plug-in calls.
 */
public class FinePublishService {
}
