package com.solberix.data.fusion.api.vo.caliber.measure;

/**
 * Host stand-in: the BI platform's MeasureCaliberFullVO, with only the members the plug-in calls.
 */
public class MeasureCaliberFullVO {
}
