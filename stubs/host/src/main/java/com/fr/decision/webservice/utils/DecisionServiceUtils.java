package com.fr.decision.webservice.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's DecisionServiceUtils, with only the members the plug-in calls.
 */
public class DecisionServiceUtils {

    /**
     * The user name of the request's login, or null when it has none.
     */
    public static String getUserNameFromRequest(HttpServletRequest request) {
        return request == null ? null : request.getRemoteUser();
    }
}
