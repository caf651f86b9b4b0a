package com.solberix.common.api.structure.subject;

/**
 * Host stand-in: the BI platform's SubjectPublishRecordInfo, with only the members the plug-in calls.
 */
public class SubjectPublishRecordInfo {
}
