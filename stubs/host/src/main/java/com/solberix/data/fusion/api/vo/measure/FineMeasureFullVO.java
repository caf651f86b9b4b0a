package com.solberix.data.fusion.api.vo.measure;

/**
 * Host stand-in: the BI platform's FineMeasureFullVO, with only the members the plug-in calls.
 */
public class FineMeasureFullVO {
}
