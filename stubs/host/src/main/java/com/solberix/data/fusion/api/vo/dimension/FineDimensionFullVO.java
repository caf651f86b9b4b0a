package com.solberix.data.fusion.api.vo.dimension;

import com.solberix.data.fusion.api.vo.semantic.SemanticFieldFullVO;

/**
 * Host stand-in: the BI platform's FineDimensionFullVO, with only the members the plug-in calls.
 */
public class FineDimensionFullVO extends SemanticFieldFullVO {
}
