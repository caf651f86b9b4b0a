package com.fr.stable.db.data;

/**
 * Host stand-in: the BI platform's BaseDataRecord, with only the members the plug-in calls.
 */
public class BaseDataRecord {
}
