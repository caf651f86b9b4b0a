package com.solberix.common.impl.cell.user.adapter;

/**
 * Host stand-in: the BI platform's NodeConfigAdapter, with only the members the plug-in calls.
 */
public class NodeConfigAdapter {
}
