package com.solberix.mem.model;

/**
 * Host stand-in: the BI platform's SizeOfEstimator, with only the members the plug-in calls.
 */
public class SizeOfEstimator {
}
