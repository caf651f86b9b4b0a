package com.fr.decision.webservice.interceptor.handler.redirect;

/**
 * Host stand-in: the BI platform's RequestInterceptorActionFactory, with only the members the plug-in calls.
 */
public class RequestInterceptorActionFactory {
}
