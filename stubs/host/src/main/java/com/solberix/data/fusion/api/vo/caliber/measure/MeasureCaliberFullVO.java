package com.solberix.data.fusion.api.vo.caliber.measure;

import com.solberix.data.fusion.api.vo.caliber.ModelCaliberFullVO;

/**
 * Host stand-in: the BI platform's MeasureCaliberFullVO, with only the members the plug-in calls.
 */
public class MeasureCaliberFullVO extends ModelCaliberFullVO {
}
