package com.solberix.common.api.cell;

/**
 * Host stand-in: the BI platform's SubjectCell, with only the members the plug-in calls.
 */
public class SubjectCell {
}
