package com.solberix.data.fusion.api.vo.caliber;

/**
 * Host stand-in: the BI platform's ModelCaliberFullVO, with only the members the plug-in calls.
 */
public class ModelCaliberFullVO {
}
