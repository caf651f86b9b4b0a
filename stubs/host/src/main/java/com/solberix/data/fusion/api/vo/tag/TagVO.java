package com.solberix.data.fusion.api.vo.tag;

/**
 * Host stand-in: the BI platform's TagVO, with only the members the plug-in calls.
 */
public class TagVO {
}
