package com.solberix.common.api.vo;

/**
 * Host stand-in: the BI platform's EngineCellTagVO, with only the members the plug-in calls.
 */
public class EngineCellTagVO {
}
