package com.solberix.foundation.session.bi;

/**
 * Host stand-in: the BI platform's BISessionConstants, with only the members the plug-in calls.
 */
public class BISessionConstants {

    /**
     * The session cache key of the user authority helper.
     */
    public static final String AUTHORITY_CACHEKEY = "bi.user.authority";
}
