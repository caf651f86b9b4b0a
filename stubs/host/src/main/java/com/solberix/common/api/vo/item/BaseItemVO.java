package com.solberix.common.api.vo.item;

/**
 * Host stand-in: the BI platform's BaseItemVO, with only the members the plug-in calls.
 */
public class BaseItemVO {
}
