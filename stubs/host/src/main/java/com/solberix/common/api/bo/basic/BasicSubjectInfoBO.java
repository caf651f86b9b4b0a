package com.solberix.common.api.bo.basic;

/**
 * Host stand-in: the BI platform's BasicSubjectInfoBO, with only the members the plug-in calls.
 */
public class BasicSubjectInfoBO {
}
