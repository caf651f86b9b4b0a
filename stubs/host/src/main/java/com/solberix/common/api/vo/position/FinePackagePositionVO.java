package com.solberix.common.api.vo.position;

/**
 * Host stand-in: the BI platform's FinePackagePositionVO, with only the members the plug-in calls.
 */
public class FinePackagePositionVO {
}
