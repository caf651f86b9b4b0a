package com.solberix.common.api.vo.subject;

/**
 * Host stand-in: the BI platform's FineSubjectVO, with only the members the plug-in calls.
 */
public class FineSubjectVO {
}
