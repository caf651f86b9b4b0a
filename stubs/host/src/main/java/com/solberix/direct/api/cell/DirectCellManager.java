package com.solberix.direct.api.cell;

/**
 * Host stand-in: the BI platform's DirectCellManager, with only the members the plug-in calls.
 */
public class DirectCellManager {
}
