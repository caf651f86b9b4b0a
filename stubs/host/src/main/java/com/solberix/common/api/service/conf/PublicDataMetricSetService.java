package com.solberix.common.api.service.conf;

/**
 * Host stand-in: the BI platform's PublicDataMetricSetService, with only the members the plug-in calls.
 */
public class PublicDataMetricSetService {
}
