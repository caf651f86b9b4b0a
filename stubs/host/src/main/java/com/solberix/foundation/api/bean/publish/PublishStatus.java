package com.solberix.foundation.api.bean.publish;

/**
 * Host stand-in: the BI platform's PublishStatus, with only the members the plug-in calls.
 */
public enum PublishStatus {
    NORMAL,
    PUBLISH
}
