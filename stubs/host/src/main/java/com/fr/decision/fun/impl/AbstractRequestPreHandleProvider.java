package com.fr.decision.fun.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


/**
 * Host stand-in: the BI platform's AbstractRequestPreHandleProvider, with only the members the plug-in calls.
 */
public abstract class AbstractRequestPreHandleProvider {

    /**
     * Whether preHandle runs for this request.
     */
    public abstract boolean accept(HttpServletRequest request);

    /**
     * Runs before the request is handled; false stops the request.
     */
    public abstract boolean preHandle(HttpServletRequest request, HttpServletResponse response);
}
