package com.fr.decision.webservice.interceptor.handler.redirect;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's RequestInterceptorActionFactory, with only the members the plug-in calls.
 */
public class RequestInterceptorActionFactory {

    private static final RequestInterceptorAction ACTION = new RequestInterceptorAction();

    public static RequestInterceptorAction getRequestInterceptorAction(HttpServletRequest request) {
        return ACTION;
    }
}
