package com.fr.stable.db.accessor;

/**
 * Host stand-in: the BI platform's DBAccessor, with only the members the plug-in calls.
 */
public class DBAccessor {
}
