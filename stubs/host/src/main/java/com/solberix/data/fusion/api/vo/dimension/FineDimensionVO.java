package com.solberix.data.fusion.api.vo.dimension;

/**
 * Host stand-in: the BI platform's FineDimensionVO, with only the members the plug-in calls.
 */
public class FineDimensionVO {
}
