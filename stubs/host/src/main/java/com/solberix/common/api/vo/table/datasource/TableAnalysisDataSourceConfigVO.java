package com.solberix.common.api.vo.table.datasource;

/**
 * Host stand-in: the BI platform's TableAnalysisDataSourceConfigVO, with only the members the plug-in calls.
 */
public class TableAnalysisDataSourceConfigVO {
}
