package com.fr.stable.query.data;

/**
 * Host stand-in: the BI platform's DataList, with only the members the plug-in calls.
 */
public class DataList<T> {
}
