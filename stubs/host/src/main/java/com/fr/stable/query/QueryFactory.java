package com.fr.stable.query;

/**
 * Host stand-in: the BI platform's QueryFactory, with only the members the plug-in calls.
 */
public class QueryFactory {
}
