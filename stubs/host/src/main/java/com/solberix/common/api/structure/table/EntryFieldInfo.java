package com.solberix.common.api.structure.table;

/**
 * Host stand-in: the BI platform's EntryFieldInfo, with only the members the plug-in calls.
 */
public class EntryFieldInfo {
}
