package com.solberix.direct.impl.cell.implement;

/**
 * Host stand-in: the BI platform's DirectTableCellCalculateProvider, with only the members the plug-in calls.
 */
public class DirectTableCellCalculateProvider {
}
