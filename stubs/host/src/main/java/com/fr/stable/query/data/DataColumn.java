package com.fr.stable.query.data;

/**
 * Host stand-in: the BI platform's DataColumn, with only the members the plug-in calls.
 */
public class DataColumn {
}
