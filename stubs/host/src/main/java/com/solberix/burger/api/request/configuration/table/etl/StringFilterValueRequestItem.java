package com.solberix.burger.api.request.configuration.table.etl;

/**
 * Host stand-in: the BI platform's StringFilterValueRequestItem, with only the members the plug-in calls.
 */
public class StringFilterValueRequestItem {
}
