package com.solberix.common.api.datasource.model;

/**
 * Host stand-in: the BI platform's BasicTableInfoWrapper, with only the members the plug-in calls.
 */
public class BasicTableInfoWrapper {
}
