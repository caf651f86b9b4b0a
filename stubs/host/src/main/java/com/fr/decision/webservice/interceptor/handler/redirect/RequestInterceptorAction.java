package com.fr.decision.webservice.interceptor.handler.redirect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Host stand-in: what the platform does with a request whose login is missing or invalid. The
 * stand-in has no login page to send the browser to, so it answers 401.
 */
public class RequestInterceptorAction {

    public void dealLoginInvalidStatus(HttpServletRequest request, HttpServletResponse response, Exception cause) throws Exception {
        if (!response.isCommitted()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "login required");
        }
    }
}
