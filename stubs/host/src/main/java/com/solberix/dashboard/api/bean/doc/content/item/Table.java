package com.solberix.dashboard.api.bean.doc.content.item;

/**
 * Host stand-in: the BI platform's Table, with only the members the plug-in calls.
 */
public class Table {
}
