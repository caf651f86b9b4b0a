package com.solberix.data.fusion.api.cell;

/**
 * Host stand-in: the BI platform's ModelCellManager, with only the members the plug-in calls.
 */
public class ModelCellManager {
}
