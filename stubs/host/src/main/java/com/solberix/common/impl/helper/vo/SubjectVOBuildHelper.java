package com.solberix.common.impl.helper.vo;

/**
 * Host stand-in: the BI platform's SubjectVOBuildHelper, with only the members the plug-in calls.
 */
public class SubjectVOBuildHelper {
}
