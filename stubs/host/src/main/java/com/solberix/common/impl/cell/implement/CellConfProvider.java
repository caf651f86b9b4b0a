package com.solberix.common.impl.cell.implement;

/**
 * Host stand-in: the BI platform's CellConfProvider, with only the members the plug-in calls.
 */
public class CellConfProvider {
}
