package com.solberix.common.api.structure.subject;

/**
 * Host stand-in: the BI platform's SubjectSubItemOrderInfo, with only the members the plug-in calls.
 */
public class SubjectSubItemOrderInfo {
}
