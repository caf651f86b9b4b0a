package com.solberix.data.fusion.api.vo.dimension;

/**
 * Host stand-in: the BI platform's FineDimensionDetailVO, with only the members the plug-in calls.
 */
public class FineDimensionDetailVO {
}
