package com.solberix.data.fusion.api.vo.semantic;

/**
 * Host stand-in: the BI platform's SemanticFieldFullVO, with only the members the plug-in calls.
 */
public class SemanticFieldFullVO {
}
