package com.solberix.common.api.structure.table.datasource;

/**
 * Host stand-in: the BI platform's DataSourceInfo, with only the members the plug-in calls.
 */
public class DataSourceInfo {
}
