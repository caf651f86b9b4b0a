package com.solberix.common.api.vo.position;

/**
 * Host stand-in: the BI platform's FinePositionVO, with only the members the plug-in calls.
 */
public class FinePositionVO {
}
