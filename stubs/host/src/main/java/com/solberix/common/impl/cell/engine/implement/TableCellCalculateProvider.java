package com.solberix.common.impl.cell.engine.implement;

/**
 * Host stand-in: the BI platform's TableCellCalculateProvider, with only the members the plug-in calls.
 */
public class TableCellCalculateProvider {
}
