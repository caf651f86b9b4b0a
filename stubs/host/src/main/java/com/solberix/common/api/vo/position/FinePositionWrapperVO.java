package com.solberix.common.api.vo.position;

/**
 * Host stand-in: the BI platform's FinePositionWrapperVO, with only the members the plug-in calls.
 */
public class FinePositionWrapperVO {
}
