package com.solberix.common.impl.service.publish.event;

import com.fr.event.Event;

/**
 * Host stand-in: the BI platform's PublishEvent, with only the members the plug-in calls.
 */
public enum PublishEvent implements Event<String> {
    DIMENSION_PUBLISH,
    INDEX_PUBLISH,
    DIMENSION_UN_PUBLISH,
    INDEX_UN_PUBLISH
}
