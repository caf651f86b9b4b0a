package com.solberix.common.api.service.simple;

/**
 * Host stand-in: the BI platform's FineSubjectSimpleSessionService, with only the members the plug-in calls.
 */
public class FineSubjectSimpleSessionService {
}
