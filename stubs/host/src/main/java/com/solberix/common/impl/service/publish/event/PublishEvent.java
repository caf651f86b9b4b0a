package com.solberix.common.impl.service.publish.event;

/**
 * Host stand-in: the BI platform's PublishEvent, with only the members the plug-in calls.
 */
public class PublishEvent {
}
