package com.solberix.foundation.session.bi;

/**
 * Host stand-in: the BI platform's BISessionConstants, with only the members the plug-in calls.
 */
public class BISessionConstants {
}
