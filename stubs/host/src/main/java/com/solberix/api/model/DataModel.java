package com.solberix.api.model;

/**
 * Host stand-in: the BI platform's DataModel, with only the members the plug-in calls.
 */
public class DataModel {
}
