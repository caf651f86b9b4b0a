package com.solberix.common.api.cell.engine;

/**
 * Host stand-in: the BI platform's TableDataCell, with only the members the plug-in calls.
 */
public interface TableDataCell {

}
