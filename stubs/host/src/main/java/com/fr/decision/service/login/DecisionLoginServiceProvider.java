package com.fr.decision.service.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Host stand-in: the BI platform's DecisionLoginServiceProvider, with only the members the plug-in calls.
 */
public class DecisionLoginServiceProvider {

    /**
     * The stand-in has no login page of its own: a request is logged in when the servlet
     * container authenticated its user.
     */
    public boolean isLogged(HttpServletRequest request) {
        return request != null && request.getRemoteUser() != null;
    }

    /**
     * The request's user name; throws when the request carries no login.
     */
    public String getUserNameFromRequest(HttpServletRequest request) {
        String userName = request == null ? null : request.getRemoteUser();
        if (userName == null) {
            throw new IllegalStateException("request is not logged in");
        }
        return userName;
    }

    public String getUserNameFromRequestCookie(HttpServletRequest request) {
        return getUserNameFromRequest(request);
    }

    /**
     * Ends the request's login: the container logout and the HTTP session.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.logout();
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
