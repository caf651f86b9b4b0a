package com.solberix.common.api.vo.model;

/**
 * Host stand-in: the BI platform's BIBusinessModelVO, with only the members the plug-in calls.
 */
public class BIBusinessModelVO {
}
