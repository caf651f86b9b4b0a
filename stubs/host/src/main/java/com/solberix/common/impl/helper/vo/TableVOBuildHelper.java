package com.solberix.common.impl.helper.vo;

/**
 * Host stand-in: the BI platform's TableVOBuildHelper, with only the members the plug-in calls.
 */
public class TableVOBuildHelper {
}
