package com.solberix.data.fusion.api.vo.caliber.dimension;

import com.solberix.data.fusion.api.vo.caliber.ModelCaliberFullVO;

/**
 * Host stand-in: the BI platform's FineDimensionCaliberFullVO, with only the members the plug-in calls.
 */
public class FineDimensionCaliberFullVO extends ModelCaliberFullVO {
}
