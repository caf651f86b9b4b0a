package com.solberix.common.api.vo.table;

/**
 * Host stand-in: the BI platform's AnalysisTableEditInputVO, with only the members the plug-in calls.
 */
public class AnalysisTableEditInputVO {
}
