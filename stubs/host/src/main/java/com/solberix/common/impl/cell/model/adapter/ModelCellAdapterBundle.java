package com.solberix.common.impl.cell.model.adapter;

/**
 * Host stand-in: the BI platform's ModelCellAdapterBundle, with only the members the plug-in calls.
 */
public class ModelCellAdapterBundle {
}
