package com.solberix.direct.impl.cell;

/**
 * Host stand-in: the BI platform's TableDataCellImpl, with only the members the plug-in calls.
 */
public class TableDataCellImpl {
}
